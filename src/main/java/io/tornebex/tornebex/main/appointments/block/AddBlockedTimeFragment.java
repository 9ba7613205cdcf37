/*
 * Offers preset blocks of time for today or tomorrow, or a switch to picking a custom range, and
 * reports the choice to the host activity. menuActionDone turns the checked radio button into a
 * start and end time, or asks the host to show the date picker. The host must implement
 * OnSetBlockTimeListener.
 */
package io.tornebex.tornebex.main.appointments.block;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.modules.collapsible.CalendarFragment;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.Calendar;
import java.util.Date;

public class AddBlockedTimeFragment extends BaseActionFragment {

    private OnSetBlockTimeListener mListener;
    private RadioGroup radioGroup;
    private CalendarFragment calendarFragment;


    public static AddBlockedTimeFragment newInstance() {
        return new AddBlockedTimeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_time_add, container, false);
        setHasOptionsMenu(true);
        radioGroup = (RadioGroup) view.findViewById(R.id.radioGroup_block);

        return view;
    }

    @Override
    public void menuActionDone() {
        // Starts from the current moment with minutes and seconds zeroed, so only the hour set
        // below and the day shift change it.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // With nothing checked the id is -1, which matches no case, so nothing happens.
        switch(radioGroup.getCheckedRadioButtonId()) {
            // Morning spans 04:00 to 12:00. A tap at 15:37 on the afternoon option gives 12:00:00
            // to 20:00:00 of the same day.
            case R.id.block_today_morning:
                cal.set(Calendar.HOUR_OF_DAY, 4);
                Date startTime = cal.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 12);
                setBlockTime(startTime, cal.getTime());
                break;
            case R.id.block_today_afternoon:
                cal.set(Calendar.HOUR_OF_DAY, 12);
                startTime = cal.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 20);
                setBlockTime(startTime, cal.getTime());
                break;
            case R.id.block_tom_morning:
                // Adding to DAY_OF_YEAR rolls into the next month or year when needed.
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 4);
                startTime = cal.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 12);
                setBlockTime(startTime, cal.getTime());
                break;
            case R.id.block_tom_afternoon:
                cal.add(Calendar.DAY_OF_YEAR, 1);
                cal.set(Calendar.HOUR_OF_DAY, 12);
                startTime = cal.getTime();
                cal.set(Calendar.HOUR_OF_DAY, 20);
                setBlockTime(startTime, cal.getTime());
                break;
            case R.id.block_pick_date:
                // No times are sent here; the activity swaps in the date picker, which reports its
                // own range.
                showProgressBar(true);
                mListener.onSelectPickDate();
                break;
        }
    }

    /**
     * Logs the range and hands it to the host activity, which then checks it for conflicts.
     */
    public void setBlockTime(Date startTime, Date endTime) {
        LogUtil.d(startTime.toString() + " - " + endTime.toString());
        mListener.onSetBlockedTime(startTime, endTime);
    }

    @Override
    public String getActionMenuTitle() {
        // Label for the action item.
        return "Create";
    }


    /**
     * The host must implement the listener; otherwise attaching fails with a RuntimeException.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnSetBlockTimeListener) activity;
        } catch (ClassCastException e) {
            throw new RuntimeException(getActivity().getClass().getSimpleName()
                    + " must implement OnSetBlockTimeListener", e);
        }
    }


    public interface OnSetBlockTimeListener {
        public void onSetBlockedTime(Date startTime, Date endTime);
        public void onSelectPickDate();
    }
}
