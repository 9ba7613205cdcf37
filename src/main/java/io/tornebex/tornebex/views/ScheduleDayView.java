package io.tornebex.tornebex.views;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * One day of the week in AddScheduleFragment: tapping it checks or unchecks the day, and
 * isChecked() tells whether a schedule is added for it.
 */
public class ScheduleDayView extends AppCompatCheckBox {

    public ScheduleDayView(Context context) {
        super(context);
    }

    public ScheduleDayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScheduleDayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
