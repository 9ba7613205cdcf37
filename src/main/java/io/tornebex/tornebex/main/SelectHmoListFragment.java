/*
 * A single-choice list built in three steps. newInstance stores the clinic HMOs and the current
 * choice in the arguments. onCreateView puts a self-payment row in front and builds names in the
 * same order. onViewCreated checks the current row. save reads the checked position back into
 * hmos, so adapter positions and hmos indices must stay one to one, and hmos must be built before
 * onViewCreated or save run.
 */
package io.tornebex.tornebex.main;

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
import io.tornebex.tornebex.objects.Hmo;
import io.tornebex.tornebex.utils.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick how a patient pays: self payment (an Hmo with id -1) or one of the clinic's
 * HMOs. Save posts the choice under "hmo" with code 305, then navigates back.
 */
public class SelectHmoListFragment extends ListFragment {

    private static final String HMO_LIST = "hmo-list";
    private static final String HMO_SELECTED = "hmo-selected";

    private ArrayList<Hmo> hmos;

    /**
     * A null selection stands for self payment.
     */
    public static SelectHmoListFragment newInstance(List<Hmo> officeHmos, Hmo selected) {
        Bundle bdl = new Bundle();
        // A null list is stored as an empty one, so onCreateView's addAll gets a list and only the
        // self-payment row shows.
        bdl.putParcelableArrayList(HMO_LIST, officeHmos != null ? new ArrayList<>(officeHmos) : new ArrayList<Hmo>());
        bdl.putParcelable(HMO_SELECTED, selected);
        SelectHmoListFragment frag = new SelectHmoListFragment();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(getString(R.string.header_hmo)));
        setHasOptionsMenu(true);

        // Rebuilt on each view creation: index 0 is self payment and argument HMO i lands at index
        // i + 1.
        hmos = new ArrayList<>();
        hmos.add(new Hmo(-1, getString(R.string.appointment_self_payment)));
        hmos.addAll(getArguments().<Hmo>getParcelableArrayList(HMO_LIST));

        List<String> names = new ArrayList<>();
        for (Hmo hmo : hmos) {
            names.add(hmo.name);
        }
        setListAdapter(new ArrayAdapter<>(getActivity(), R.layout.simple_list_item_single_choice, R.id.text1, names));

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // Checks the current choice, found by name; self payment when none.
        Hmo selected = getArguments().getParcelable(HMO_SELECTED);
        int position = 0;
        // Matching starts at 1, so self payment is never matched by name, and with duplicate names
        // the last match wins. E.g. HMOs [A, B] with B selected gives hmos [self, A, B] and
        // position 2.
        for (int i = 1; selected != null && i < hmos.size(); i++) {
            if (hmos.get(i).name != null && hmos.get(i).name.equals(selected.name)) {
                position = i;
            }
        }
        getListView().setItemChecked(position, true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clearing first leaves only the save item, so items put in by the host activity are
        // dropped.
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

    private void save() {
        // INVALID_POSITION means no row is checked; then nothing is posted and the screen stays.
        int position = getListView().getCheckedItemPosition();
        if (position != ListView.INVALID_POSITION) {
            Bundle bdl = new Bundle();
            // The self-payment choice goes out as an Hmo with id -1, not as null.
            bdl.putParcelable("hmo", hmos.get(position));
            EventBus.getDefault().post(new CallbackFragmentEvent(bdl, Constants.FRAG_APPOINTMENT_HMO));
            getActivity().onBackPressed();
        }
    }
}
