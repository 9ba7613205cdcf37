/*
 * Works like SelectHmoListFragment but without a self-payment row or a preset choice. The
 * arguments carry the offices, onCreateView builds the office list and its names in the same
 * order, and save maps the checked position back to the office at that index. The result is a
 * non-sticky post, so only subscribers registered at the moment Save is pressed receive it.
 */
package io.tornebex.tornebex.main.common;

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

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.objects.Office;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick one of the given clinics. Save posts it under "office" with code 302, then
 * navigates back.
 */
public class LocationListFragment extends ListFragment {

    private static final String OFFICE_LIST = "office-list";

    private ArrayList<Office> offices;

    public static LocationListFragment newInstance(List<Office> officeList) {
        Bundle bdl = new Bundle();
        // The list is copied into a new ArrayList, so a null officeList throws here.
        bdl.putParcelableArrayList(OFFICE_LIST, new ArrayList<>(officeList));
        LocationListFragment frag = new LocationListFragment();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_location)));
        setHasOptionsMenu(true);

        // Taken from the arguments on each view creation; index i here is adapter position i.
        offices = getArguments().getParcelableArrayList(OFFICE_LIST);
        List<String> names = new ArrayList<>();
        for (Office office : offices) {
            names.add(office.name);
        }
        // Names are added in office order, which is what lets save index offices by the checked
        // position.
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_single_choice, R.id.text1, names));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // No row is checked at the start, so Save does nothing until the user taps one.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the save item on the menu.
        menu.clear();
        inflater.inflate(R.menu.save, menu);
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
        // The superclass result is returned even after home or save was handled here.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nothing checked: stays on this screen.
     */
    private void save() {
        int position = getListView().getCheckedItemPosition();
        if (position != ListView.INVALID_POSITION) {
            Bundle bdl = new Bundle();
            // The checked position indexes offices directly because names were built in the same
            // order.
            bdl.putParcelable("office", offices.get(position));
            EventBus.getDefault().post(new CallbackFragmentEvent(bdl, 302));
            getActivity().onBackPressed();
        }
    }
}
