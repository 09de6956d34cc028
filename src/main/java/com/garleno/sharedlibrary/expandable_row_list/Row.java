/*
 * Builds one row of an expandable list from the row layout and appends it to the list's container
 * as soon as it is constructed. The integer type decides, through changeType, which of the
 * chevron, arrow, checkbox, minimize bar and contents area are shown. onClick reacts by type:
 * expandable rows open or close through the list, and checkbox rows flip their box. Extra text,
 * checkboxes and buttons go into the contents area, which is visible only while an expandable row
 * is open. Subclasses override expand and minimize to refresh their own contents.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

import java.util.ArrayList;

public class Row {
    /**
     * These are the row kinds passed to the constructor and changeType. A value outside 0 to 4 is
     * stored, but every view keeps its current visibility.
     */
    public static final int DISPLAY=0;
    public static final int LINK=1;
    public static final int EXPANDABLE=2;
    public static final int CHECKBOX=3;
    public static final int SPACE=4;

    public final ExpandableRowListView list;
    public Context context;
    public int type;
    /**
     * Holds every TextView created by addText, in insertion order; checkboxes and buttons added to
     * contents are not recorded here.
     */
    public ArrayList<TextView> addedText = new ArrayList<>();

    public RelativeLayout mainView;
    private RelativeLayout chevron;
    private RelativeLayout arrow;
    private RelativeLayout minimize_bar;
    public ImageView icon;
    public EditText titleEditText;
    public TextView title;
    public TextView description;
    public CheckBox checkbox;
    public LinearLayout contents;

    public Object genericCallbackDataObject=null;

    /**
     * These layout params are shared by all rows. expandWide fills the parent's width.
     * expandingParams has width 0 and, with the weight set below, splits a horizontal parent's
     * width evenly among all views that use it.
     */
    public static final LinearLayout.LayoutParams expandWide = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    public static final LinearLayout.LayoutParams expandingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
    static{
        expandingParams.weight = 1.0f;
        expandingParams.gravity = Gravity.CENTER;
    }

    /**
     * Inflates without attaching, then appends mainView to list.container itself, so rows appear
     * in the order they are constructed. changeType runs before that to set the starting
     * visibilities, and the icon stays hidden until setIcon gets a bitmap.
     */
    public Row(Context context,final ExpandableRowListView list,int type,String title_text)
    {
        this.list = list;
        this.context=context;
        mainView = (RelativeLayout)LayoutInflater.from(context).inflate(R.layout.row,list.container,false);
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Row.this.onClick();
            }
        });
        icon = mainView.findViewById(R.id.icon);
        icon.setVisibility(View.GONE);
        title = mainView.findViewById(R.id.title);
        titleEditText = mainView.findViewById(R.id.title_edit_text);
        description = mainView.findViewById(R.id.description);
        chevron = mainView.findViewById(R.id.chevron);
        minimize_bar = mainView.findViewById(R.id.minimize_bar);
        arrow = mainView.findViewById(R.id.arrow);
        checkbox = mainView.findViewById(R.id.checkbox);
        contents = mainView.findViewById(R.id.contents);
        title.setText(title_text);
        changeType(type);
        list.container.addView(mainView);
    }

    /**
     * Uses the contents area's visibility as the open state. An open expandable row only calls the
     * list's minimizeAllRows. A closed one calls minimizeAllRows first and then expand, so
     * anything that call closes is closed before this row opens. Display, link and space rows
     * ignore clicks.
     */
    public void onClick()
    {
        if(type==Row.EXPANDABLE)
        {
            if(contents.getVisibility()==View.VISIBLE)
            {
                list.minimizeAllRows();
            }
            else
            {
                list.minimizeAllRows();
                expand();
            }
        }
        else if(type==Row.CHECKBOX)
        {
            // setChecked fires any change listener set on the box, just as a direct tap would.
            checkbox.setChecked(!checkbox.isChecked());
        }
    }

    /**
     * minimize and expand both do nothing for non-expandable types. They swap the chevron and the
     * minimize bar, so only one of the two shows at a time.
     */
    public void minimize()
    {
        if(type==EXPANDABLE)
        {
            chevron.setVisibility(View.VISIBLE);
            minimize_bar.setVisibility(View.GONE);
            contents.setVisibility(View.GONE);
        }
    }

    public void expand()
    {
        if(type==EXPANDABLE)
        {
            chevron.setVisibility(View.GONE);
            minimize_bar.setVisibility(View.VISIBLE);
            contents.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads only the visibility of contents, not the type. changeType hides contents for all five
     * known types, so a row reports false right after any changeType call.
     */
    public boolean expanded()
    {
        return contents.getVisibility()==View.VISIBLE;
    }

    /**
     * Each branch sets every view it manages, so switching types leaves no control from the
     * previous type showing. For example, a checkbox row changed to LINK hides the box and shows
     * the arrow. Contents are hidden in every branch, so an open expandable row comes back closed.
     */
    public void changeType(int type)
    {
        this.type=type;
        if(this.type==Row.DISPLAY)
        {
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            chevron.setVisibility(View.GONE);
            minimize_bar.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            contents.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
        }
        else if(this.type==Row.LINK)
        {
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            chevron.setVisibility(View.GONE);
            minimize_bar.setVisibility(View.GONE);
            arrow.setVisibility(View.VISIBLE);
            contents.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
        }
        else if(this.type==Row.EXPANDABLE)
        {
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            chevron.setVisibility(View.VISIBLE);
            minimize_bar.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            contents.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
        }
        else if(this.type==Row.CHECKBOX)
        {
            title.setVisibility(View.VISIBLE);
            description.setVisibility(View.VISIBLE);

            chevron.setVisibility(View.GONE);
            minimize_bar.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            contents.setVisibility(View.GONE);
            checkbox.setVisibility(View.VISIBLE);
        }
        else if(this.type==Row.SPACE)
        {
            // A spacer row also hides its title and description, leaving the row with no text.
            title.setVisibility(View.GONE);
            description.setVisibility(View.GONE);

            chevron.setVisibility(View.GONE);
            minimize_bar.setVisibility(View.GONE);
            arrow.setVisibility(View.GONE);
            checkbox.setVisibility(View.GONE);
            contents.setVisibility(View.GONE);
        }
    }

    public void hideArrow() {
        arrow.setVisibility(View.GONE);
    }

    /**
     * Acts on mainView, so it hides or shows the whole row, contents included.
     */
    public void setVisibility(int visibility)
    {
        if(mainView.getVisibility() != visibility)
        {
            mainView.setVisibility(visibility);
        }
    }

    public int getVisibility()
    {
        return mainView.getVisibility();
    }

    /**
     * Null text shows the app's unknown string, which is fetched through StaticApp rather than
     * through this row's context.
     */
    public void setTitle(String text)
    {
        if(text==null)
        {
            title.setText(StaticApp.getInstance().getString(R.string.unknown));
        }
        else if(text!=title.getText())
        {
            title.setText(text);
        }
    }

    /**
     * Null handling is the same as in setTitle.
     */
    public void setDescription(String text)
    {
        if(text==null)
        {
            description.setText(StaticApp.getInstance().getString(R.string.unknown));
        }
        else if(text!=description.getText())
        {
            description.setText(text);
        }
    }

    /**
     * A null bitmap only hides the icon, so the previous image stays set on the view.
     */
    public void setIcon(Bitmap bitmap)
    {
        if(bitmap!=null)
        {
            icon.setImageBitmap(bitmap);
            icon.setVisibility(View.VISIBLE);
        }
        else
        {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Null text is ignored. The size is the minor_text_size dimension in pixels, applied with
     * COMPLEX_UNIT_PX so it is not scaled a second time.
     */
    public void addText(String text)
    {
        if(text!=null)
        {
            TextView new_text_view = new TextView(context);
            new_text_view.setLayoutParams(expandWide);
            new_text_view.setVisibility(View.VISIBLE);
            new_text_view.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
            new_text_view.setTextColor(context.getResources().getColor(R.color.light_grey));
            new_text_view.setText(text);
            contents.addView(new_text_view);
            addedText.add(new_text_view);
        }
    }

    /**
     * The initial checked state is read from callbacks before the listener is attached, so loading
     * that value is not reported back through onCheckedChanged. With null callbacks the box starts
     * unchecked and its changes are not reported.
     */
    public void addCheckbox(String text,final CheckboxRowCallbacks callbacks)
    {
        if(text!=null)
        {
            CheckBox new_checkbox = new CheckBox(context);
            new_checkbox.setLayoutParams(expandWide);
            new_checkbox.setVisibility(View.VISIBLE);
            new_checkbox.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
            new_checkbox.setTextColor(context.getResources().getColor(R.color.light_grey));
            new_checkbox.setText(text);
            if(callbacks!=null)
            {
                new_checkbox.setChecked(callbacks.getCurrentValue(this));
            }
            // The listener keeps its own reference to the callbacks, handed over through initialize()
            new_checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                private CheckboxRowCallbacks callbacks;
                CompoundButton.OnCheckedChangeListener initialize(CheckboxRowCallbacks callbacks) {
                    this.callbacks = callbacks;
                    return this;
                }
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(callbacks!=null) {
                        callbacks.onCheckedChanged(Row.this, b);
                    }
                }
            }.initialize(callbacks));
            contents.addView(new_checkbox);
        }
    }

    /**
     * In a horizontal contents area each button gets width 0 and weight 1, so three buttons split
     * the row into equal thirds. In a vertical one, each button spans the full width. Null text
     * adds nothing.
     */
    public void addButton(String text,int text_color,View.OnClickListener on_click_listener)
    {
        if(text!=null)
        {
            Button btn = new Button(context);
            btn.setBackgroundResource(R.drawable.button);
            if(contents.getOrientation()==LinearLayout.HORIZONTAL)
            {
                btn.setLayoutParams(expandingParams);
            }
            else
            {
                btn.setLayoutParams(expandWide);
            }
            btn.setTextColor(text_color);
            btn.setTextSize(TypedValue.COMPLEX_UNIT_PX, StaticApp.getInstance().getResources().getDimension(R.dimen.button_text_size));
            btn.setText(text);
            btn.setOnClickListener(on_click_listener);
            contents.addView(btn);
        }
    }
}
