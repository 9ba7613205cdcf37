package io.tornebex.tornebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TableLayout;
import android.widget.TableRow;

/**
 * A table whose radio buttons, spread over its rows, act as one group: checking one unchecks the
 * one checked before.
 */
public class ToggleButtonGroupTableLayout extends TableLayout implements View.OnClickListener {

    private RadioButton activeRadioButton;

    public ToggleButtonGroupTableLayout(Context context) {
        super(context);
    }

    public ToggleButtonGroupTableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onClick(View v) {
        final RadioButton button = (RadioButton) v;
        if (activeRadioButton != null && activeRadioButton != button) {
            activeRadioButton.setChecked(false);
        }
        button.setChecked(true);
        activeRadioButton = button;
    }

    /**
     * Every addView ends here: the radio buttons of an added row join the group.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        if (child instanceof TableRow) {
            TableRow row = (TableRow) child;
            for (int i = 0; i < row.getChildCount(); i++) {
                if (row.getChildAt(i) instanceof RadioButton) {
                    row.getChildAt(i).setOnClickListener(this);
                }
            }
        }
    }

    @Override
    public void removeAllViews() {
        super.removeAllViews();
        activeRadioButton = null;
    }

    /**
     * The checked button's tag, or -1 when none is checked.
     */
    public Object getCheckedRadioButtonTag() {
        if (activeRadioButton != null && activeRadioButton.isChecked()) {
            return activeRadioButton.getTag();
        }
        return -1;
    }
}
