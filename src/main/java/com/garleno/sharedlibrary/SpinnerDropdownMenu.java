/*
 * Turns a TextView into a spinner backed by a hidden vertical list of option TextViews, which copy
 * the spinner's text style and are added to the given RelativeLayout container. Clicking the
 * spinner calls show(), which places the list over the spinner using margins and sizes each option
 * to the spinner. Clicking an option asks the optional callback, selects the option if allowed,
 * and hides the list 400 ms later. Every layout change of the spinner calls redraw(), which moves
 * the list back into place and reapplies the selected option to the spinner.
 */
package com.garleno.sharedlibrary;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SpinnerDropdownMenu {
    Context context;
    RelativeLayout container;
    TextView spinner;
    LinearLayout dropdown;
    RelativeLayout.LayoutParams dropdownParams;
    /**
     * When null, every option click is accepted as the new selection.
     */
    SpinnerDropdownMenuCallback callback = null;
    /**
     * Kept in the same order as the options list, so a position here is the index passed to the
     * callback and to select.
     */
    public ArrayList<TextView> dropdownOptions = new ArrayList<>();
    /**
     * Starts at 0, so options must not be empty: the spinner's first layout change calls redraw,
     * which selects this index.
     */
    int selectedIndex = 0;

    public SpinnerDropdownMenu(Context context, RelativeLayout container, TextView spinner, List<String> options) {
        this.context = context;
        this.container = container;
        this.spinner = spinner;

        dropdownParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dropdownParams.setMargins(0, 0, 0, 0);
        dropdown = new LinearLayout(context);
        dropdown.setLayoutParams(dropdownParams);
        dropdown.setOrientation(LinearLayout.VERTICAL);
        dropdown.setVisibility(View.GONE);
        // 8 dp is converted to pixels for the current display density.
        dropdown.setElevation(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics()));
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        // Passing true resolves references, so data holds the final value, which is then used
        // directly as the color.
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;
        dropdown.setBackgroundColor(color);

        // One params object is shared by all the option views.
        LinearLayout.LayoutParams optionParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        optionParams.gravity = Gravity.CENTER;

        int color_primary = spinner.getCurrentTextColor();
        // getTextSize returns pixels, so the options set it back with COMPLEX_UNIT_PX to avoid
        // scaling it a second time.
        float size_primary = spinner.getTextSize();
        ListIterator<String> iterator = options.listIterator();
        // i counts alongside the iterator so each option knows its position.
        for ( int i=0; iterator.hasNext(); ++i) {
            String spinnerText = iterator.next();
            TextView dropdownOption = new TextView(context);
            dropdownOption.setLayoutParams(optionParams);
            dropdownOption.setText(spinnerText);
            dropdownOption.setTextColor(color_primary);
            dropdownOption.setTextSize(TypedValue.COMPLEX_UNIT_PX, size_primary);
            dropdownOption.setPaintFlags(spinner.getPaintFlags());
            dropdownOption.setTypeface(spinner.getTypeface());
            dropdownOption.setGravity(Gravity.CENTER);
            dropdownOption.setClickable(true);
            dropdownOption.setBackgroundResource(R.drawable.transparent_button);
            dropdownOption.setOnClickListener(
                    new View.OnClickListener() {
                        int index;
                        String option;

                        // The loop variable i changes on every pass, so the anonymous listener
                        // cannot capture it; initialize copies the values into fields instead.
                        View.OnClickListener initialize(int index, String option) {
                            this.index = index;
                            this.option = option;
                            return this;
                        }

                        @Override
                        public void onClick(View view) {
                            // A callback that returns false leaves the previous selection in
                            // place, but the list is still hidden below.
                            if ( callback!=null ) {
                                if ( callback.onClick(index) ) {
                                    select(index);
                                }
                            } else {
                                select(index);
                            }

                            StaticApp.getHandler().postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            hide();
                                        }
                                    },
                                    400
                            );
                        }
                    }.initialize(i, spinnerText)
            );
            dropdown.addView(dropdownOption);
            dropdownOptions.add(dropdownOption);
        }
        // Placed in the container as a RelativeLayout child, so dropdownParams margins decide
        // where it sits.
        container.addView(dropdown);
        spinner.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        show();
                    }
                }
        );

        // Keeps the list aligned with the spinner whenever the spinner moves or resizes.
        spinner.addOnLayoutChangeListener(
                new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        redraw();
                    }
                }
        );
    }

    /**
     * Copies the text and style of the chosen option onto the spinner; it neither hides the list
     * nor consults the callback, and an index outside the list throws from ArrayList.get.
     */
    public void select(int index) {
        selectedIndex = index;
        TextView dropdownOption = dropdownOptions.get(index);
        spinner.setText(dropdownOption.getText());
        spinner.setTextSize(TypedValue.COMPLEX_UNIT_PX, dropdownOption.getTextSize());
        spinner.setTextColor(dropdownOption.getCurrentTextColor());
        spinner.setPaintFlags(dropdownOption.getPaintFlags());
        spinner.setTypeface(dropdownOption.getTypeface());
    }

    public void setCallback(SpinnerDropdownMenuCallback callback) {
        this.callback = callback;
    }

    /**
     * For example, with the spinner at screen x 120 and the container at x 20 with 16 px left
     * padding, the left margin is 84, so the list's top left corner lands on the spinner's.
     */
    public void show() {
        int location[] = new int[2];
        spinner.getLocationOnScreen(location);
        int containerLocation[] = new int[2];
        container.getLocationOnScreen(containerLocation);
        // Margins are relative to the container's padded area, so the container's screen position
        // and padding are subtracted from the spinner's screen position.
        dropdownParams.setMargins(location[0] - containerLocation[0] - container.getPaddingLeft(), location[1] - containerLocation[1] - container.getPaddingTop(), 0, 0);
        dropdown.setLayoutParams(dropdownParams);
        // Each option gets the spinner's current size, so the list covers the spinner exactly, row
        // by row.
        int heightPrimary = spinner.getHeight();
        int widthPrimary = spinner.getWidth();
        for ( TextView option : dropdownOptions ) {
            option.setHeight(heightPrimary);
            option.setWidth(widthPrimary);
        }
        dropdown.setVisibility(View.VISIBLE);
    }

    public void hide() {
        dropdown.setVisibility(View.GONE);
    }

    /**
     * Same positioning as show, but visibility is left as it is and the current selection is
     * reapplied.
     */
    public void redraw() {
        int location[] = new int[2];
        spinner.getLocationOnScreen(location);
        int containerLocation[] = new int[2];
        container.getLocationOnScreen(containerLocation);
        dropdownParams.setMargins(location[0] - containerLocation[0] - container.getPaddingLeft(), location[1] - containerLocation[1] - container.getPaddingTop(), 0, 0);
        dropdown.setLayoutParams(dropdownParams);
        int heightPrimary = spinner.getHeight();
        int widthPrimary = spinner.getWidth();
        for ( TextView option : dropdownOptions ) {
            option.setHeight(heightPrimary);
            option.setWidth(widthPrimary);
        }
        select(selectedIndex);
    }

    public int getSelectedIndex() { return selectedIndex; }

    /**
     * Runs the option's listener as a tap would, so the callback check and the delayed hide still
     * happen.
     */
    public void click(int index) { dropdownOptions.get(index).callOnClick(); }
}
