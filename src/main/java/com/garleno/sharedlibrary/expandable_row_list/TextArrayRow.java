/*
 * An expandable row holding a series of text views, laid out side by side or stacked depending on
 * the horizontal flag. Callers fill it in a pass: setText for each index in rising order, then
 * doneSettingText, which hides every view past the last index set. Views are created on demand and
 * reused across passes, so a pass with fewer entries hides the extra views rather than removing
 * them.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TextArrayRow extends Row {

    private LinearLayout text_contents;
    private ArrayList<TextView> text_views = new ArrayList<>();
    /**
     * In a horizontal row, widths are shared by weight, so a half_width view gets half the share
     * of the others. For example, two full views and one half view split the width 40%, 40% and
     * 20%.
     */
    private static final LinearLayout.LayoutParams even_width_params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
    private static final LinearLayout.LayoutParams half_width_params = new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,0.5f);
    private boolean horizontal;
    /**
     * Index used by the latest setText call in the current pass; -1 means none yet.
     */
    private int last_set_text_index=-1;

    TextArrayRow(Context context, ExpandableRowListView list, String title_text, boolean horizontal)
    {
        super(context,list, Row.EXPANDABLE,title_text);
        text_contents = new LinearLayout(context);
        text_contents.setLayoutParams(expandWide);
        this.horizontal = horizontal;
        if(horizontal)
        {
            text_contents.setOrientation(LinearLayout.HORIZONTAL);
        }
        else
        {
            text_contents.setOrientation(LinearLayout.VERTICAL);
        }
        contents.addView(text_contents);
    }

    public void setText(int index, String text, float text_size, int text_color, int pad_left, int pad_top, int pad_right, int pad_bottom, boolean align_text_end, boolean half_width)
    {
        // Grows the list up to index, with new views hidden, so setText(3, ...) on an empty row
        // makes four views and shows only the fourth. The width weight is chosen only when a view
        // is created, so a later half_width value does not change an existing view.
        while(index>=text_views.size())
        {
            TextView new_text_view = new TextView(context);
            if(horizontal)
            {
                if(half_width)
                {
                    new_text_view.setLayoutParams(half_width_params);
                }
                else
                {
                    new_text_view.setLayoutParams(even_width_params);
                }
            }
            else
            {
                new_text_view.setLayoutParams(expandWide);
            }
            new_text_view.setVisibility(View.GONE);
            text_contents.addView(new_text_view);
            text_views.add(new_text_view);
        }
        TextView text_view = text_views.get(index);
        text_view.setTextColor(text_color);
        text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, text_size);
        text_view.setText(text);
        text_view.setPadding(pad_left, pad_top, pad_right, pad_bottom);
        text_view.setVisibility(View.VISIBLE);
        if(align_text_end)
        {
            text_view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
        }
        else
        {
            text_view.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
        }
        last_set_text_index=index;
    }

    /**
     * Depends on the last index set, not the highest one. If one pass set 0 to 4 and the next set
     * only 0 to 2, views 3 and 4 are hidden. With no setText since the last reset, every view is
     * hidden.
     */
    public void doneSettingText()
    {
        for(int i=last_set_text_index+1;i<text_views.size();i++)
        {
            text_views.get(i).setVisibility(View.GONE);
        }
        last_set_text_index=-1;
    }
}
