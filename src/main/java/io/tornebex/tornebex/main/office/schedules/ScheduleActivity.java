/*
 * Hosts AddScheduleFragment for the office passed in the intent and closes once the fragment
 * reports the schedule was saved, posting a sticky event that asks the schedule list to refresh.
 */
package io.tornebex.tornebex.main.office.schedules;

import android.os.Bundle;
import android.util.Log;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.UpdateListEvent;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.List;

public class ScheduleActivity extends BaseActivity implements AddScheduleFragment.ScheduleSetListener {

    public static String OFFICE = "office";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        getSupportActionBar().setTitle(getResources().getString(R.string.header_add_schedule));

        UserSingleton hdSession = UserSingleton.getInstance(this);
        // Without an office extra the activity finishes at once and no fragment is added.
        if (getIntent().getParcelableExtra(OFFICE) == null){
            Log.w("Error-Log", "Intent must include office");
            finish();
        } else {
            // On recreation the fragment manager restores the existing fragment, so adding it only
            // on a fresh start avoids a duplicate.
            if (savedInstanceState == null) {
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.container,
                                AddScheduleFragment.newInstance(
                                        hdSession.getUsername(),
                                        getIntent().getParcelableExtra(OFFICE)),
                                "tag")
                        .commit();
            }
        }
    }

    @Override
    public void onScheduleSet(List<Schedule> schedule) {
        LogUtil.d("got schedule");
        LogUtil.d(schedule.toString());
        // Posted sticky so a list subscriber that registers after this activity finishes still
        // receives it.
        EventBus.getDefault().postSticky(new UpdateListEvent(ScheduleListFragment.EVENT_SCHEDULE_UPDATE));
        finish();
    }
}
