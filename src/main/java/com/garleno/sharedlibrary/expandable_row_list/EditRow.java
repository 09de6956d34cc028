/*
 * Row with an EditText for free text under its title; getText reads the current input, and
 * collapsing the row clears that input and hides the soft keyboard.
 */
package com.garleno.sharedlibrary.expandable_row_list;

import android.app.Activity;
import android.content.Context;
import android.util.TypedValue;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.garleno.sharedlibrary.R;
import com.garleno.sharedlibrary.StaticApp;

public class EditRow extends Row {
    private EditText editText;

    EditRow(Context context, ExpandableRowListView expandableRowListView, String title, String hint) {
        super(context, expandableRowListView, 2, title);

        editText = new EditText(context);
        editText.setLayoutParams(expandWide);
        editText.setHint(hint);
        // The pixel size is applied with COMPLEX_UNIT_PX so the text matches the minor_text_size
        // resource without being scaled a second time.
        editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimensionPixelSize(R.dimen.minor_text_size));
        editText.setTextColor(context.getResources().getColor(R.color.light_grey));

        contents.addView(editText);
    }

    public String getText() {
        return editText.getText().toString();
    }

    @Override
    public void minimize() {
        // Typed text is discarded on collapse, so callers must read getText before the row is
        // minimized. A null InputMethodManager only skips hiding the keyboard.
        editText.setText("");
        InputMethodManager imm = (InputMethodManager) StaticApp.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        super.minimize();
    }

    public void setHint(String hint){
        editText.setHint(hint);
    }
}
