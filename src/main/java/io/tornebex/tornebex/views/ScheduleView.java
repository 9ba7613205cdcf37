/*
 * A radio button that adds custom drawable states, the attribute ids declared below, to its normal
 * ones, so a state-list drawable can style schedule slots. onCreateDrawableState reserves one
 * extra slot for each entry in customStates and merges those values into the state array.
 */
package io.tornebex.tornebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

import io.tornebex.tornebex.R;

import java.util.ArrayList;

public class ScheduleView extends RadioButton {

    public static final int STATE_SELECTED = R.attr.state_schedule_selected;
    public static final int STATE_AVAILABLE = R.attr.state_schedule_available;
    public static final int STATE_UNAVAILABLE = R.attr.state_schedule_unavailable;

    boolean checked = false;

    private ArrayList<Integer> customStates = new ArrayList<>();

    public ScheduleView(Context context) {
        super(context, null, R.attr.scheduleViewStyle);
    }

    public ScheduleView(Context context, int style) {
        super(context, null, style);
    }

    public ScheduleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // If this runs while the superclass constructor is still executing, field initializers
        // have not run yet and customStates is null, so init first replaces it with an empty list.
        init();

        // The requested extra space grows by the number of custom states, e.g. extraSpace 0 with
        // two custom states leaves two free slots for mergeDrawableStates to fill.
        final int[] drawableState = customStates.size() > 0 ?
            super.onCreateDrawableState(extraSpace + customStates.size()) : super.onCreateDrawableState(extraSpace);

        if (this.customStates.size() > 0) {
            final int[] customStateList = new int[this.customStates.size()];

            // The Integer list is copied into an int array because mergeDrawableStates takes
            // int[].
            int i = 0;
            for (int state : this.customStates) {
                customStateList[i] = state;
                i++;
            }

            mergeDrawableStates(drawableState, customStateList);
        }

        return drawableState;
    }

    private void init() {
        if (this.customStates == null) {
            customStates = new ArrayList<>();
        }
    }

}
