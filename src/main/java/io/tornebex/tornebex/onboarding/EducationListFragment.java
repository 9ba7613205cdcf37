/*
 * Lists the session user's educations and opens EducationFragment through a MoveToFragmentEvent,
 * passing the tapped entry to edit it or null from the floating button to create one. Results come
 * back in a sticky CallbackFragmentEvent whose bundle maps an action code to an Education. Each
 * entry is applied to mData, the sticky event is removed so it is not delivered again, and the
 * updated list is posted as a sticky UpdateListEvent tagged "education". When arguments are
 * present, mData is the session user's own educations list, so every edit also shows in that user
 * object.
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
import io.tornebex.tornebex.adapters.EducationListAdapter;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.CallbackFragmentEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateListEvent;
import io.tornebex.tornebex.main.profile.EducationFragment;
import io.tornebex.tornebex.objects.Education;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EducationListFragment extends BaseEventFragment {
    private UserSession mUserSession;
    private List<Education> mData;
    private EducationListAdapter mAdapter;

    public EducationListFragment() {
        // Required empty public constructor
    }

    public static EducationListFragment newInstance(UserSession userSession) {
        Bundle bdl = new Bundle();
        EducationListFragment frag = new EducationListFragment();
        bdl.putParcelable("user_session", userSession);
        frag.setArguments(bdl);

        return frag;
    }

    /**
     * Callbacks for other fragment tags are ignored. Because the map is keyed by action, one
     * callback carries at most one Education per action, for example one deletion and one
     * addition.
     */
    public void onEvent(CallbackFragmentEvent e) {
        LogUtil.d("received callback to fragment event");
        if (Constants.FRAG_EDUCATION == e.getFragmentTag()) {
            Bundle args = e.getBundle();
            @SuppressWarnings("unchecked")
            HashMap<Integer, Education> events = (HashMap<Integer, Education>) args.getSerializable("education-events");

            for (Map.Entry<Integer, Education> entry : events.entrySet()) {
                int action = entry.getKey();
                Education education = entry.getValue();

                processEvent(action, education);
            }
            EventBus.getDefault().removeStickyEvent(e);
            // The cast needs mData to be an ArrayList, which holds for the empty fallback built in
            // onCreate. The incoming bundle is reused, so it still holds the "education-events"
            // map next to the list.
            args.putParcelableArrayList("education", (ArrayList) mData);
            EventBus.getDefault().postSticky(new UpdateListEvent(args, "education"));
        }
    }

    // 2 deletes the entry, 1 adds it
    public void processEvent(int action, Education education) {
        // Action codes other than EducationFragment's delete and add constants change nothing.
        if (EducationFragment.ACTION_DELETE == action) {
            deleteEducation(education);
        } else if (EducationFragment.ACTION_ADD == action) {
            addEducation(education);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mData starts empty so the adapter always gets a list. When arguments are present the
        // session must not be null, because its user is read directly, and a null educations list
        // is replaced by a new empty one.
        mData = new ArrayList<Education>();
        if (getArguments() != null) {
            mUserSession = getArguments().getParcelable("user_session");
            mData = (mUserSession.user.educations != null)? mUserSession.user.educations : new ArrayList<Education>();
        }
        // The adapter is given mData itself; addEducation and deleteEducation change that list in
        // place and then call notifyDataSetChanged.
        mAdapter = new EducationListAdapter(getActivity(),
                mData,
                R.layout.list_item_education);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_layout, container, false);
        // The title event is posted every time the view is created, not only the first time.
        EventBus.getDefault().post(new UpdateActionBarTitleEvent(
                getString(R.string.education)
        ));

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        TextView emptyView = (TextView) view.findViewById(R.id.list_empty);
        emptyView.setText(getString(R.string.onboarding_no_education));

        ListView listView = (ListView) view.findViewById(R.id.listview);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped Education object itself is passed on with the session, so the editor
                // works on the same instance the list holds.
                Education education = (Education) mAdapter.getItem(position);
                LogUtil.d(education.name);
                EventBus.getDefault().post(
                        new MoveToFragmentEvent(EducationFragment.newInstance(mUserSession, education))
                );
            }
        });
        listView.setEmptyView(emptyView);

        FloatingActionButton fabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        fabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(
                        new MoveToFragmentEvent(EducationFragment.newInstance(mUserSession, null))
                );
            }
        });
    }

    public void addEducation(Education education) {
        LogUtil.d("add educ");
        // An entry that the list already contains, by Education's equals, is not added a second
        // time, and the adapter is refreshed either way.
        if (!mData.contains(education)) {
            mData.add(education);
        }
        mAdapter.notifyDataSetChanged();
    }

    public void deleteEducation(Education education) {
        // Removing an entry that is not in the list changes nothing, but the adapter is still
        // refreshed.
        mData.remove(education);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }
}
