/*
 * Lets the user pick associated HMOs from an autocomplete token field or tick a no-HMO box, and
 * reports the choice back through the event bus. Arguments carry the preselected HMOs and whether
 * to open the HMO schedule afterwards, and onCreateView restores the tokens or the no-HMO state
 * from them. Pressing Next calls save, which posts a sticky callback event with code 203 holding
 * the token strings, or an empty list when no-HMO is ticked. It then either moves on to the HMO
 * schedule screen or goes back.
 */
package io.tornebex.tornebex.main.common;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.adapters.AutoCompleteAdapter;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.OfficeCallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.main.office.OfficeScheduleFragment;
import io.tornebex.tornebex.objects.Hmo;
import io.tornebex.tornebex.objects.Item;
import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.views.CustomCompleteView;

import java.util.ArrayList;
import java.util.List;

/**
 * Add Associate Hmos
 */
public class HmoListFragment extends Fragment {

    private MenuItem menuItemSave;
    /**
     * Argument keys shared by newInstance and onCreateView.
     */
    final static String HMO_LIST = "hmo-list";
    final static String SHOW_SCHEDULE = "hmo-show-schedule";

    private CustomCompleteView tvHmos;

    private CheckedTextView header;
    private CheckedTextView tvNoHmo;
    private String[] list;
    private boolean isNotAccepted;
    private boolean shouldLaunchSchedule = false;

    /**
     * Shortcut that never launches the schedule after saving.
     */
    public static HmoListFragment newInstance(List<Hmo> selected) {
        return newInstance(selected, false);
    }

    public static HmoListFragment newInstance(List<Hmo> selected, boolean shouldLaunchSchedule) {
        Bundle bdl = new Bundle();
        // The cast needs selected to be an ArrayList or null; any other List type throws
        // ClassCastException here.
        bdl.putParcelableArrayList(HMO_LIST, (ArrayList<Hmo>) selected);
        bdl.putBoolean(SHOW_SCHEDULE, shouldLaunchSchedule);
        HmoListFragment frag = new HmoListFragment();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_hmo_list, container, false);

        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_hmo)));
        setHasOptionsMenu(true);
        // getArguments is used without a null check, so the fragment must be built through
        // newInstance.
        shouldLaunchSchedule = getArguments().getBoolean(SHOW_SCHEDULE);
        LogUtil.d("shouldlaunch" + shouldLaunchSchedule);

        tvNoHmo = (CheckedTextView) view.findViewById(R.id.chkNoHmo);
        // The click handler toggles the check mark itself, and the HMO field is enabled only while
        // the box is unchecked.
        tvNoHmo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((CheckedTextView) view).toggle();

                if (tvNoHmo.isChecked()) {
                    tvHmos.setEnabled(false);

                } else {
                    tvHmos.setEnabled(true);
                }
            }
        });

        tvHmos = (CustomCompleteView) view.findViewById(R.id.edtHmos);
        tvHmos.setAdapter(new AutoCompleteAdapter(getActivity(), TorneBexApi.getList(TorneBexApi.LIST_HMO)));

        tvHmos.performBestGuess(false);

        tvHmos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        // When no list was passed, neither the box nor the field is changed from the layout
        // defaults.
        if (getArguments().getStringArrayList(HMO_LIST) != null) {
            ArrayList<Hmo> selectedHmos = getArguments().getParcelableArrayList(HMO_LIST);
            // An empty list is shown as no-HMO ticked with the field disabled, so reopening keeps
            // that earlier choice; otherwise each HMO comes back as a token built from its id and
            // name.
            if (selectedHmos.isEmpty()) {
                tvNoHmo.setChecked(true);
                tvHmos.setEnabled(false);
            } else {
                tvHmos.setEnabled(true);
                for (Hmo hmo : selectedHmos) {
                    tvHmos.addObject(new Item(hmo.id, hmo.name));
                }
            }
        }
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first removes items added by the activity or other fragments, leaving only the
        // Next action.
        menu.clear();
        inflater.inflate(R.menu.next, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // The Next item is enabled again on every menu preparation.
        menuItemSave = menu.findItem(R.id.action_next);
        menuItemSave.setEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                save();
                break;
        }

        // Both handled items still fall through to the superclass result.
        return super.onOptionsItemSelected(item);
    }

    private void save() {
        if (!tvNoHmo.isChecked()) {
            // Each token's toString value is collected, so the event carries strings rather than
            // HMO objects.
            ArrayList<String> list = new ArrayList<>();
            for (Object token : tvHmos.getObjects()) {
                list.add(token.toString());
            }

            OfficeCallbackFragmentEvent callbackEvent = new OfficeCallbackFragmentEvent(203);
            callbackEvent.setHmos(list);
            // Posted sticky so the bus keeps the event for subscribers that register after the
            // navigation below.
            EventBus.getDefault().postSticky(callbackEvent);

            if (shouldLaunchSchedule) {
                // This fragment is popped from the back stack before the move to the schedule
                // screen is requested.
                getActivity().getSupportFragmentManager().popBackStack();

                MoveToFragmentEvent event = new MoveToFragmentEvent(
                        OfficeScheduleFragment.newInstance(SchedType.HMO, null));
                event.setDisableBackStack(false);
                EventBus.getDefault().post(event);
            } else if (isAdded()) {
                getActivity().onBackPressed();
            }
        } else {
            // The same code 203 with an empty list signals that no HMO is accepted; this path
            // never launches the schedule, even when shouldLaunchSchedule is set.
            OfficeCallbackFragmentEvent callbackEvent = new OfficeCallbackFragmentEvent(203);
            callbackEvent.setHmos(new ArrayList());
            EventBus.getDefault().postSticky(callbackEvent);

            if (isAdded()) {
                getActivity().onBackPressed();
            }
        }
    }
}
