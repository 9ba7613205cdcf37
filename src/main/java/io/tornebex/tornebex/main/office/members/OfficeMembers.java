/*
 * Shows the current user's first cached office: its name, its image, a list of members, a list of
 * pending invites, and a button that opens OfficeInviteActivity for that office. Data comes from
 * UserSingleton's office cache. refreshOffice copies it into two lists that the adapters hold by
 * reference, so those lists are cleared and refilled rather than replaced. getOffice fetches the
 * offices from the server, stores them in the cache and calls refreshOffice; it runs when an
 * UpdatePageEvent tagged EVENT_UPDATE_OFFICE arrives, which OfficeInviteActivity posts after an
 * invite. onCreate sets the session and username that onCreateView then uses to build the
 * adapters.
 */
package io.tornebex.tornebex.main.office.members;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.linearlistview.LinearListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.UpdatePageEvent;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.ObjectList;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.views.CircleImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment class for office page
 *
 */
public class OfficeMembers extends BaseEventFragment {

    /**
     * Tag matched in onEvent; OfficeInviteActivity posts an event with this tag.
     */
    public static final String EVENT_UPDATE_OFFICE = "event-update-office";

    // UI
    private ImageLoader imageLoader;

    // Vars
    private UserSingleton hdSession;

    /**
     * Each adapter keeps a reference to one of these lists, so replacing a list object instead of
     * changing its contents would leave the adapter showing the old data.
     */
    private MemberListAdapter mInviteAdapter;
    private MemberListAdapter mMemberAdapter;
    private List<User> mInviteList;
    private List<User> mMemberList;

    private Office mOffice;
    private String mUsername;

    public static OfficeMembers newInstance(String username) {
        OfficeMembers frag = new OfficeMembers();
        return frag;
    }

    /**
     * Called by EventBus for every UpdatePageEvent; other tags are ignored but still removed, so a
     * handled sticky event is not delivered again on a later registration.
     */
    public void onEvent(UpdatePageEvent e) {
        if (EVENT_UPDATE_OFFICE.equals(e.tag)) {
            getOffice();
        }

        EventBus.getDefault().removeStickyEvent(e);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EventBus.getDefault().post(new UpdateTitleDateEvent(getString(R.string.menu_clinic_members)));

        // The shared ImageLoader must be configured before displayImage in initViews uses it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        imageLoader = ImageLoader.getInstance();

        hdSession = UserSingleton.getInstance(getActivity());

        mUsername = hdSession.getUsername();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_office_member, container, false);

        setHasOptionsMenu(true);

        // New lists are made for each new view, and the adapters below are built on them.
        mMemberList = new ArrayList<>();
        mInviteList = new ArrayList<>();

        mInviteAdapter = new MemberListAdapter(getActivity(), mInviteList,
                mUsername, MemberListAdapter.MODE_INVITES);

        mMemberAdapter = new MemberListAdapter(getActivity(), mMemberList,
                mUsername, MemberListAdapter.MODE_MEMBERS);

        // Fills the lists from the cache first; with no cached office, initViews is skipped and
        // the layout stays as it was inflated.
        refreshOffice();

        if (mOffice != null)
            initViews(view);

        return view;
    }

    /**
     * The first cached office for mUsername is shown; with none, both lists stay empty.
     */
    public void refreshOffice() {
        List<Office> officeList = hdSession.getOfficeList(mUsername);

        // Example: a cache holding [A, B] shows A, and an empty cache gives null.
        mOffice = !officeList.isEmpty() ? officeList.get(0) : null;

        mMemberList.clear();
        mInviteList.clear();

        if (mOffice != null) {
            // Members are copied as they are; invites go through filterInvites first.
            mMemberList.addAll(mOffice.members);
            mInviteList.addAll(filterInvites(mOffice.invites));
        }

        // Both adapters are notified even when the lists were only cleared, so empty lists redraw
        // too.
        mInviteAdapter.notifyDataSetChanged();
        mMemberAdapter.notifyDataSetChanged();

        // The invite section shows once the list has an invite (initViews sets it for a new view).
        if (getView() != null && mOffice != null) {
            getView().findViewById(R.id.member_linInvite).setVisibility(mInviteList.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    public void initViews(View view) {

        CircleImageView imgOffice = (CircleImageView) view.findViewById(R.id.office_imgView);
        TextView tvOfficeName = (TextView) view.findViewById(R.id.office_tvClinicName);
        tvOfficeName.setText(mOffice.name);
        // Caches in memory and on disk, shows img_user while loading or for an empty URL, and
        // decodes as RGB_565, which takes 2 bytes per pixel instead of the 4 of ARGB_8888.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).showImageForEmptyUri(R.drawable.img_user)
                .showImageOnLoading(R.drawable.img_user)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        imageLoader.displayImage(mOffice.image_url, imgOffice, options);

        LinearLayout lytInvite = (LinearLayout) view.findViewById(R.id.member_linInvite);

        LinearListView lvMembers = (LinearListView) view.findViewById(R.id.office_listMembers);
        lvMembers.setAdapter(mMemberAdapter);

        LinearListView lvInvites = (LinearListView) view.findViewById(R.id.office_listInvites);
        // Visibility is decided from the list contents when the view is built, and again on each
        // refreshOffice.
        if (mInviteList.isEmpty())
            lytInvite.setVisibility(View.GONE);

        lvInvites.setAdapter(mInviteAdapter);

        FloatingActionButton mFabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reload may have found no office since the page was built.
                if (mOffice == null)
                    return;
                Intent intent = new Intent(getActivity(), OfficeInviteActivity.class);
                // The cast requires this fragment to be hosted by MainActivity, or it throws
                // ClassCastException.
                intent.putExtra("user_session", ((MainActivity) getActivity()).getUserSession());
                intent.putExtra(OfficeInviteActivity.OFFICE_SLUG, mOffice.slug);
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        });
    }

    public void getOffice() {
        // Requests the user's data and uses only the offices field of the response.
        String url = DoctorApi.getAllSchedules(mUsername);

        TorneBexRequest<ObjectList> request = new TorneBexRequest<>(
                getActivity(),
                Request.Method.GET,
                url,
                ObjectList.class,
                TorneBexHelper.generateHeaders(hdSession.getAuthToken()),
                null,
                new Response.Listener<ObjectList>() {

                    @Override
                    public void onResponse(ObjectList response) {
                        // The response is cached first so that refreshOffice reads it from the
                        // same source it uses on the first load.
                        hdSession.setOfficeList(mUsername, response.offices);
                        refreshOffice();
                    }
                },
                new Response.ErrorListener() {

                    // Errors are ignored, and the page keeps showing the cached data.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    /**
     * One adapter type in two modes: invite rows show only an email, and member rows show the full
     * name and a role label.
     */
    private class MemberListAdapter extends BaseAdapter {

        public static final int MODE_MEMBERS = 1;
        public static final int MODE_INVITES = 2;

        private final Context mContext;
        private final List<User> mData;
        private final String mUsername;
        private int mode;
        /**
         * Reassigned on each getView call; it holds the holder of the row being bound at that
         * moment.
         */
        private ViewHolder viewHolder;

        public MemberListAdapter(Context mContext, List<User> mData, String currentUsername, int mode) {
            this.mContext = mContext;
            this.mData = mData;
            this.mUsername = currentUsername;
            this.mode = mode;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Object getItem(int i) {
            return mData.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position is used as the id, so ids are not stable across refreshes.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup parent) {

            // Rows are recycled: a view is inflated only when none is passed in, and the holder
            // stored in its tag avoids repeated findViewById calls.
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_item_member, parent, false);

                viewHolder = new ViewHolder();
                viewHolder.tvName = (TextView) view.findViewById(R.id.member_tvName);
                viewHolder.tvRole = (TextView) view.findViewById(R.id.member_tvRole);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            User item = mData.get(i);

            if (item != null) {

                if (MODE_INVITES == mode) {
                    // The email is shown only if it matches Patterns.EMAIL_ADDRESS; otherwise the
                    // name is left blank.
                    viewHolder.tvName.setText(isValidEmail(item.email) ? item.email : "");
                } else {
                    viewHolder.tvName.setText(item.first_name + " " + item.last_name);
                    viewHolder.tvRole.setText(getRole(item));
                }
            }

            return view;
        }

        public final boolean isValidEmail(CharSequence target) {
            if (target == null) {
                return false;
            } else {
                return Patterns.EMAIL_ADDRESS.matcher(target).matches();
            }
        }

        /**
         * The current-user check comes before the role check: the own username gives "YOU", then
         * role "D" gives "DOC", and any other role gives "ASST".
         */
        public String getRole(User user) {
            return (user.username.equals(mUsername)) ? "YOU"
                    : (user.role.equals("D")) ? "DOC" : "ASST";
        }
    }

    // Only invites whose username still equals the email, the pending invitees, are listed
    public List<User> filterInvites(List<User> userList) {
        List<User> users = new ArrayList<>();

        for (User user : userList)
            if (user.username.equals(user.email))
                users.add(user);

        return users;
    }

    /**
     * Kept in each row view's tag so that a recycled row reuses its looked-up TextViews.
     */
    static class ViewHolder {
        TextView tvName;
        TextView tvRole;
    }

    @Override
    protected boolean isStickyAvailable() {
        // Overrides the base class setting with true, which fits the sticky UpdatePageEvent that
        // OfficeInviteActivity posts.
        return true;
    }
}
