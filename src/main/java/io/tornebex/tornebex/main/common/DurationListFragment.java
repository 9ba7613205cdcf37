/*
 * Shows a single-choice list of fixed durations with a save action, preselecting the value passed
 * in. Saving reports the checked duration over the event bus and goes back. In office mode it is
 * sent as a sticky OfficeCallbackFragmentEvent with the duration as its interval; otherwise it is
 * sent as a CallbackFragmentEvent whose bundle holds it under "duration". The screen also posts
 * its own action bar title each time its view is built.
 */
package io.tornebex.tornebex.main.common;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.OfficeCallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class DurationListFragment extends ListFragment {

    public static final String TAG = "fragment-duration-list";

    /**
     * Modes chosen by the caller. When saving, any value other than MODE_OFFICE_ADD is handled
     * like appointment mode.
     */
    public static final int MODE_OFFICE_ADD = 0;

    public static final int MODE_APPOINTMENT_ADD = 1;

    public static final String DURATION_MODE = "duration-mode";

    public static final String DURATION_SELECTED = "duration-selected";

    private int mode;

    private DurationAdapter adapter;

    private int sel_position;

    private MenuItem menuItemSave;

    private MenuItem menuItemLoading;

    /**
     * The single-argument form defaults to appointment mode.
     */
    public static DurationListFragment newInstance(int selected) {
        Bundle bdl = new Bundle();
        bdl.putInt(DurationListFragment.DURATION_SELECTED, selected);
        bdl.putInt(DURATION_MODE, MODE_APPOINTMENT_ADD);

        DurationListFragment frag = new DurationListFragment();
        frag.setArguments(bdl);

        return frag;
    }

    public static DurationListFragment newInstance(int mode, int selected) {
        Bundle bdl = new Bundle();
        bdl.putInt(DURATION_MODE, mode);
        bdl.putInt(DurationListFragment.DURATION_SELECTED, selected);

        DurationListFragment frag = new DurationListFragment();
        frag.setArguments(bdl);

        return frag;
    }

    public DurationListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_duration)));
        setHasOptionsMenu(true);

        // The only selectable values; each row's text comes from DateUtil.formatDuration.
        List<Integer> listDuration = new ArrayList<Integer>();

        listDuration.add(5);
        listDuration.add(10);
        listDuration.add(15);
        listDuration.add(30);
        listDuration.add(45);
        listDuration.add(60);

        if (getArguments() != null) {
            mode = getArguments().getInt(DURATION_MODE, 0);
            // Zero means no preselection and leaves sel_position at 0, so the first row starts
            // checked. Otherwise the value is mapped to its row; for example, 30 becomes position
            // 3.
            if (getArguments().getInt(DURATION_SELECTED, 0) != 0) {
                sel_position = listDuration.indexOf(getArguments().getInt(DURATION_SELECTED));
            }
        }


        adapter = new DurationAdapter(getActivity(), R.layout.simple_list_item_single_choice, listDuration);


        setListAdapter(adapter);


        // ListFragment keeps the adapter set above and attaches it once its default list view
        // exists.
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getListView().setDivider(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

        // Single choice mode is what lets getCheckedItemPosition in save() report the picked row.
        // The preselected row is checked here because the list only exists after onCreateView.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        getListView().setItemChecked(sel_position, true);

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first drops items added by the host or other fragments, so only the save item
        // shows.
        menu.clear();
        inflater.inflate(R.menu.save, menu);


    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        menuItemSave = menu.findItem(R.id.action_save);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_save:
                save();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private void save() {

        LogUtil.d("save");

        // INVALID_POSITION means no row is checked; then nothing is sent and the screen stays
        // open.
        if (getListView().getCheckedItemPosition() != ListView.INVALID_POSITION) {

            // Office mode posts sticky, so the event still reaches a subscriber that registers
            // after the back navigation. The appointment event only reaches subscribers registered
            // at posting time.
            if (this.mode == MODE_OFFICE_ADD) {
                int duration = adapter.getItem(getListView().getCheckedItemPosition());
                OfficeCallbackFragmentEvent event = new OfficeCallbackFragmentEvent(202);
                event.setInterval(duration);

                EventBus.getDefault().postSticky(event);

                getActivity().onBackPressed();
            } else {
                Bundle bdl = new Bundle();
                int duration = adapter.getItem(getListView().getCheckedItemPosition());
                bdl.putInt("duration", duration);
                LogUtil.i(duration + "");

                EventBus.getDefault().post(new CallbackFragmentEvent(bdl, 304));

                getActivity().onBackPressed();
            }



        }

    }

    static class ViewHolder {
        TextView text1;
    }

    private class DurationAdapter extends ArrayAdapter<Integer> {


        Context mContext;
        int resource;
        List<Integer> data = null;
        private DurationListFragment.ViewHolder viewHolder;

        public DurationAdapter(Context context, int resource, List<Integer> data) {
            super(context, resource, data);
            this.mContext = context;
            this.resource = resource;
            this.data = data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            // Rows are reused. A new row gets a ViewHolder stored as its tag, and a recycled row
            // reads it back, avoiding repeated findViewById calls.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(resource, parent, false);

                viewHolder = new DurationListFragment.ViewHolder();
                viewHolder.text1 = (TextView) convertView.findViewById(R.id.text1);

                convertView.setTag(viewHolder);


            } else {
                viewHolder = (DurationListFragment.ViewHolder) convertView.getTag();
            }

            int duration = data.get(position);
            viewHolder.text1.setText(DateUtil.formatDuration(duration));


            return convertView;
        }
    }
}
