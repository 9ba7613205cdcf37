/*
 * Lists the session user's work experiences. Tapping a row opens ExperienceFragment for that
 * entry, and the floating button opens it with null to create one, both through a
 * MoveToFragmentEvent. The editor's results arrive in a sticky CallbackFragmentEvent holding an
 * action-to-Experience map. Those entries update mData, the consumed sticky event is cleared so it
 * is not handled again, and the new list goes out in a sticky UpdateListEvent tagged "experience".
 * With arguments present, mData is the same list object as the session user's experiences, so
 * every change applies to that user too.
 */
package io.tornebex.tornebex.onboarding;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.adapters.ExperienceListAdapter;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateListEvent;
import io.tornebex.tornebex.main.profile.ExperienceFragment;
import io.tornebex.tornebex.objects.Experience;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExperienceListFragment extends BaseEventFragment {
    private UserSession mUserSession;
    private List<Experience> mData;
    private ExperienceListAdapter mAdapter;

    public ExperienceListFragment() {
        // Required empty public constructor
    }

    public static ExperienceListFragment newInstance(UserSession userSession) {
        Bundle bdl = new Bundle();
        ExperienceListFragment frag = new ExperienceListFragment();
        bdl.putParcelable("user_session", userSession);
        frag.setArguments(bdl);

        return frag;
    }

    /**
     * Only callbacks tagged FRAG_EXPERIENCE are handled. Keying the map by action allows at most
     * one Experience per action in a single callback, for example one added and one deleted.
     */
    public void onEvent(CallbackFragmentEvent e) {
        if (Constants.FRAG_EXPERIENCE == e.getFragmentTag()) {
            Bundle args = e.getBundle();
            @SuppressWarnings("unchecked")
            HashMap<Integer, Experience> events = (HashMap<Integer, Experience>) args.getSerializable("experience-events");

            for (Map.Entry<Integer, Experience> entry : events.entrySet()) {
                int action = entry.getKey();
                Experience experience = entry.getValue();

                processEvent(action, experience);
            }
            EventBus.getDefault().removeStickyEvent(e);
            // The raw ArrayList cast holds only if mData is an ArrayList, as the empty fallback
            // is. The list is added to the callback's own bundle, so the "experience-events" map
            // travels along with it.
            args.putParcelableArrayList("experience", (ArrayList) mData);
            EventBus.getDefault().postSticky(new UpdateListEvent(args, "experience"));
        }
    }

    // 2 deletes the entry, 1 adds it
    public void processEvent(int action, Experience experience) {
        // Any action code other than ExperienceFragment's delete and add constants is ignored.
        if (ExperienceFragment.ACTION_DELETE == action) {
            deleteExperience(experience);
        } else if (ExperienceFragment.ACTION_ADD == action) {
            addExperience(experience);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty default keeps the adapter supplied even with no arguments. When arguments
        // exist the session is dereferenced without a check, and a null experiences list becomes a
        // fresh empty list.
        mData = new ArrayList<Experience>();
        if (getArguments() != null) {
            mUserSession = getArguments().getParcelable("user_session");
            mData = (mUserSession.user.experiences != null)? mUserSession.user.experiences : new ArrayList<Experience>();
        }
        // The adapter receives mData itself, and the add and delete methods edit that list before
        // refreshing the adapter.
        mAdapter = new ExperienceListAdapter(getActivity(),
                mData,
                R.layout.list_item_experience);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_layout, container, false);
        // The action bar title is posted on every view creation.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(
                getString(R.string.experience)
        ));

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView emptyView = (TextView) view.findViewById(R.id.list_empty);
        emptyView.setText(getString(R.string.onboarding_no_experience));

        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The exact Experience object from the list is handed to the editor together with
                // the session.
                Experience experience = (Experience) mAdapter.getItem(position);
                EventBus.getDefault().post(
                        new MoveToFragmentEvent(ExperienceFragment.newInstance(mUserSession, experience))
                );
            }
        });
        listView.setEmptyView(emptyView);

        FloatingActionButton fabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(
                        new MoveToFragmentEvent(ExperienceFragment.newInstance(mUserSession, null))
                );
            }
        });

    }

    public void addExperience(Experience experience) {
        // Duplicates, as judged by Experience's equals, are skipped, but the adapter is refreshed
        // in both cases.
        if (!mData.contains(experience)) {
            mData.add(experience);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void deleteExperience(Experience experience) {
        // An entry that is not present leaves the list as it was, and the refresh still happens.
        mData.remove(experience);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }
}
