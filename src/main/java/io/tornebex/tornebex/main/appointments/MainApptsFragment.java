/*
 * Hosts a two-tab pager of appointments and walk-ins for one username, which onCreate takes from
 * the session as the doctor's own name or an admin's first doctor, and which must be set before
 * onCreateView builds the adapter with it. Bus handlers switch tabs, swap the user and show
 * snackbars, and each removes its sticky event afterwards. A "today" button appears only while the
 * appointments tab shows a day other than today, and its icon depends on whether that day is ahead
 * of or behind now. The add button opens an options dialog, except for an admin with no doctors,
 * where it opens an office invite instead.
 */
package io.tornebex.tornebex.main.appointments;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.SmartFragmentStatePagerAdapter;
import io.tornebex.tornebex.base.BaseEventFragment;
import io.tornebex.tornebex.bus.ResumeAppointmentEvent;
import io.tornebex.tornebex.bus.SnackbarAppointmentEvent;
import io.tornebex.tornebex.bus.ToggleAppointmentEvent;
import io.tornebex.tornebex.bus.UpdateAppointmentListEvent;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.bus.UserAppointmentChangeEvent;
import io.tornebex.tornebex.bus.UserChangeEvent;
import io.tornebex.tornebex.main.appointments.block.AddBlockedTimeActivity;
import io.tornebex.tornebex.main.appointments.manage.ManageAppointmentsActivity;
import io.tornebex.tornebex.main.appointments.walkins.WalkinsFragment;
import io.tornebex.tornebex.main.office.members.OfficeInviteActivity;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.views.SlidingTabLayout;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment hosting the appointments and walk-ins tabs
 */
public class MainApptsFragment extends BaseEventFragment {
    /**
     * Direction codes for the today button's icon: STATIC keeps whatever icon is set, while LEFT
     * and RIGHT pick an arrow. mDirection starts at 0, which equals STATIC, so the first LEFT or
     * RIGHT always sets an icon.
     */
    private static final int STATIC = 0;
    private static final int LEFT = 1;
    private static final int RIGHT = 2;

    /**
     * Used by the adapter's getCount, so TITLES needs at least this many entries because
     * getPageTitle indexes it directly.
     */
    static final int NUM_OF_TABS = 2;
    static final String TAG = "FRAG_APPOINTMENTS_ADD";
    static final CharSequence[] TITLES = {"APPOINTMENTS", "WALK-INS"};
    /**
     * Reduces a date to a day key so that two times on the same calendar day, such as 09:00 and
     * 17:30, give the same eight-digit string.
     */
    public static final SimpleDateFormat dayFormat = new SimpleDateFormat("yyyyMMdd");

    private SlidingTabLayout mTabStrip;
    private FloatingActionButton mFabAdd;
    private FloatingActionButton mFabToday;
    private ViewPager mViewPager;
    private MenuItem menuManage;
    private ApptsAdapter mAdapter;
    private RelativeLayout mFabLayout;
    /**
     * The doctor whose tabs are shown; it stays null when an admin has no doctors.
     */
    private String mCurrentUsername;
    private UserSingleton mUserSession;
    private FrameLayout loadingLayout;
    private RelativeLayout pendingLayout;
    private RelativeLayout noDoctorLayout;

    /**
     * Set only by setToday, and read by showTodayFab so the button stays hidden while today is on
     * screen, whatever the caller asks for.
     */
    private boolean isToday;
    /**
     * Set and cleared from the snackbar callback, so a message that arrives while a snackbar is
     * showing is dropped rather than queued.
     */
    private boolean isSnackbarVisible = false;
    private boolean hasNoDoctors = false;
    /**
     * Last direction applied to the icon, so rotateTodayFab redraws only when the direction
     * changes.
     */
    private int mDirection;

    public static Fragment newInstance() {
        return new MainApptsFragment();
    }

    //------------------------------------------------------------------------------------------------------------
    // < EVENT HANDLERS >
    public void onEvent(ToggleAppointmentEvent e) {
        // Any other tag leaves the current tab as it is, but the event is still removed below.
        if ("tag-appointments".equals(e.tag)) {
            mViewPager.setCurrentItem(0, false);

        } else if ("tag-walkins".equals(e.tag)) {
            mViewPager.setCurrentItem(1, false);
        }
        // Removing the sticky copy stops the same toggle from being delivered again when the
        // fragment re-registers with the bus.
        EventBus.getDefault().removeStickyEvent(e);
    }

    public void onEvent(UserChangeEvent e) {
        // The name is written to the session and then read back, so mCurrentUsername holds
        // whatever the session actually kept.
        mUserSession.setCurrentUsername(e.username);
        mCurrentUsername = mUserSession.getCurrentUsername();
        refreshFragments(mCurrentUsername);
        EventBus.getDefault().removeStickyEvent(e);
    }

    public void onEvent(SnackbarAppointmentEvent e) {
        // The today button is hidden even when the message is dropped, and it comes back only
        // through the dismiss callback.
        mFabToday.hide();

        if (!isSnackbarVisible) {
            Snackbar.make(mFabAdd, e.message, Snackbar.LENGTH_SHORT)
                    .setCallback(new Snackbar.Callback() {
                        @Override
                        public void onShown(Snackbar snackbar) {
                            isSnackbarVisible = true;
                        }

                        @Override
                        public void onDismissed(Snackbar snackbar, int event) {
                            isSnackbarVisible = false;
                            // STATIC keeps the last icon, and showTodayFab still keeps the button
                            // hidden when today is in view or the walk-ins tab is selected.
                            showTodayFab(mViewPager.getCurrentItem() == 0, STATIC);
                        }
                    })
                    .show();
        }
        EventBus.getDefault().removeStickyEvent(e);
    }
    // </ EVENT HANDLERS >
    //------------------------------------------------------------------------------------------------------------

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // mUserSession is still null here, so getSession fetches the singleton.
        mUserSession = getSession();
        // A doctor always has a username. An admin with an empty doctor list leaves it null, and
        // checkUserPermission later shows the no-doctor panel.
        if (mUserSession.isDoctor()) {
            mCurrentUsername = mUserSession.getUsername();

        } else { // is admin
            if (!mUserSession.getAdminUser().doctors.isEmpty()) {
                mCurrentUsername = mUserSession.getAdminUser().doctors.get(0).username;
            }
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_main_appts, container, false);
        // initViews ends with checkUserPermission, which needs every view looked up first because
        // it sets their visibility.
        initViews(view);
        return view;
    }

    //------------------------------------------------------------------------------------------------------------
    // < VIEW INITIALIZATION >
    private void initViews(final View view) {
        pendingLayout = (RelativeLayout) view.findViewById(R.id.main_pending_layout);
        noDoctorLayout = (RelativeLayout) view.findViewById(R.id.main_no_doctor_layout);
        loadingLayout = (FrameLayout) view.findViewById(R.id.main_loading_layout);
        mViewPager = (ViewPager) view.findViewById(R.id.pager);
        mTabStrip = (SlidingTabLayout) view.findViewById(R.id.tabs);
        mFabAdd = (FloatingActionButton) view.findViewById(R.id.fab_appts);
        mFabToday = (FloatingActionButton) view.findViewById(R.id.fab_back);
        // Starts hidden; only setToday or a snackbar dismissal can show it.
        mFabToday.hide();

        // setup viewpager
        mAdapter = new ApptsAdapter(getChildFragmentManager(), TITLES, NUM_OF_TABS, mCurrentUsername);
        // The adapter keeps the username it was built with, while later changes reach the tabs
        // through the sticky UserAppointmentChangeEvent.
        mViewPager.setAdapter(mAdapter);

        // setup tabstrip
        mTabStrip.setDistributeEvenly(true);
        mTabStrip.setViewPager(mViewPager);
        // Every tab gets the same white indicator, whatever its position.
        mTabStrip.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return getResources().getColor(R.color.white);
            }
        });
        // Switching to the walk-ins tab hides the today button, and returning to appointments may
        // show it again.
        mTabStrip.setOnPageChangeListener(mPageChangeListener);

        // setup listeners
        mFabToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The click changes nothing here; it only broadcasts a request tagged for today's
                // list.
                EventBus.getDefault().post(new UpdateAppointmentListEvent("tag-appointment-today"));
            }
        });

        // initial loading screen
        checkUserPermission();

    }

    public void setToday(Date date) {
        // Example: a date later today formats to the same day key as now, so isToday is true and
        // the button is hidden, even though the direction below comes out RIGHT.
        isToday = dayFormat.format(date).equals(dayFormat.format(new Date()));
        // A date tomorrow is not before now, so it gives RIGHT; a date yesterday gives LEFT.
        showTodayFab(!isToday, !date.before(new Date()) ? RIGHT : LEFT);
    }

    public void showTodayFab(boolean isShow, int direction) {
        // The caller passes "appointments tab selected" as isShow, and the button shows only if
        // that is true and the displayed day is not today.
        if (isShow && !isToday) {
            mFabToday.show();
            rotateTodayFab(direction);

        } else {
            mFabToday.hide();
        }
    }

    public void rotateTodayFab(int direction) {
        // A STATIC call or a repeated direction keeps the current icon, so switching tabs does not
        // flip the arrow.
        if (direction != STATIC && direction != mDirection) {

            // RIGHT, meaning the viewed date is not before now, gets ic_back_gray; LEFT gets
            // ic_forward_gray.
            int iconRes = (direction == RIGHT)
                    ? R.drawable.ic_back_gray
                    : R.drawable.ic_forward_gray;

            mFabToday.setImageDrawable(getResources().getDrawable(iconRes));
            mDirection = direction;
        }
    }

    public void initAddButton() {
        // This replaces any earlier listener, including the office-invite one set by showNoDoctor.
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Appointment.Type type;
                // The tab is read at click time, so walk-ins (position 1) gives type W and the
                // appointments tab gives P.
                if (mViewPager.getCurrentItem() == 1) {
                    type = Appointment.Type.W;
                } else {
                    type = Appointment.Type.P;
                }

                final AddOptionsFragment optionsFragment = AddOptionsFragment.newInstance(type.toString());

                optionsFragment.setCallBack(new AddOptionsFragment.OnOptionsSelectedListener() {
                    @Override
                    public void onOptionsSelected(int options) {
                        // The dialog is dismissed first for every option. Values other than the
                        // two cases then do nothing.
                        optionsFragment.dismiss();
                        switch (options) {
                            case AddOptionsFragment.ADD_APPOINTMENT:
                                launchAddAppointmentActivity(mCurrentUsername, type);
                                break;
                            case AddOptionsFragment.ADD_BLOCKED_TIME:
                                launchAddBlockedTimeActivity(mCurrentUsername);
                                break;
                        }
                    }
                });

                // Shown through the activity's fragment manager under the tag "options-add".
                optionsFragment.show(getActivity().getSupportFragmentManager(), "options-add");
            }
        });
    }
    // </ VIEW INITIALIZATION >
    //------------------------------------------------------------------------------------------------------------

    public void checkUserPermission() {
        // A doctor always gets the tabs. An admin gets them only with at least one doctor, and
        // otherwise sees the no-doctor panel. Both tab paths call initAddButton, which puts the
        // add button back into add mode.
        if (!mUserSession.isDoctor()) { // current user is an admin
            if (!mUserSession.getAdminUser().doctors.isEmpty()) {
                showAppointmentTabView(true);
                initAddButton();


            } else {
                showNoDoctor();

            }


        } else {
            // doctor views their own appointments
            showAppointmentTabView(true);
            initAddButton();
        }
    }

    public void refreshFragment() {
        // Invalidating the menu makes onCreateOptionsMenu run again, so the manage menu appears or
        // disappears to match adminHasNoDoctor.
        getActivity().supportInvalidateOptionsMenu();

        if (!mUserSession.isDoctor() && adminHasNoDoctor()) {// no doctor
            // With no doctor, the title is reset to the current date before the no-doctor panel is
            // shown.
            EventBus.getDefault().post(new UpdateTitleDateEvent(new Date()));
            showNoDoctor();

        } else {
            // both a doctor and an admin with doctors resume their appointments
            EventBus.getDefault().post(new ResumeAppointmentEvent());
        }
    }

    public void launchAddAppointmentActivity(String username, Appointment.Type type) {
        Intent intent = new Intent(getActivity(), AddAppointmentActivity.class);
        // The cast requires the host activity to be MainActivity; any other host throws
        // ClassCastException.
        intent.putExtra("user_session", ((MainActivity) getActivity()).getUserSession());
        intent.putExtra("fragmentTag", TAG);
        intent.putExtra("intent_user", username);
        // W maps to TYPE_WALKIN, and every other type maps to TYPE_APPOINTMENT.
        intent.putExtra("appointment-type", (type == Appointment.Type.W) ? AddAppointmentFragment.TYPE_WALKIN : AddAppointmentFragment.TYPE_APPOINTMENT);
        startActivity(intent);
    }

    public void launchAddBlockedTimeActivity(String username) {
        Intent intent = new Intent(getActivity(), AddBlockedTimeActivity.class);
        intent.putExtra("user_session", ((MainActivity) getActivity()).getUserSession());
        intent.putExtra("fragmentTag", TAG);
        // Same extras as the add-appointment launch, minus the appointment type.
        intent.putExtra("intent_user", username);
        startActivity(intent);
    }

    public void refreshFragments(String username) {
        checkUserPermission();
        // Posted sticky, so tab fragments that register after this still receive the new username.
        EventBus.getDefault().postSticky(new UserAppointmentChangeEvent(username));
    }

    private void showLoading(boolean isShow) {
        // true shows only the loading panel. false hides it and shows everything else, including
        // both the pending and no-doctor panels.
        loadingLayout.setVisibility(isShow ? View.VISIBLE : View.GONE);
        pendingLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        noDoctorLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mTabStrip.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mViewPager.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mFabAdd.setVisibility(isShow ? View.GONE : View.VISIBLE);
    }

    private void showAppointmentTabView(boolean isShow) {
        // true shows the tab strip, pager and add button and hides the three panels; false does
        // the opposite.
        loadingLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        pendingLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        noDoctorLayout.setVisibility(isShow ? View.GONE : View.VISIBLE);
        mTabStrip.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mViewPager.setVisibility(isShow ? View.VISIBLE : View.GONE);
        mFabAdd.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    /**
     * The tab strip's visibility is left as it was. The add button stays visible but now opens the
     * office invite.
     */
    public void showNoDoctor() {
        loadingLayout.setVisibility(View.GONE);
        pendingLayout.setVisibility(View.GONE);
        noDoctorLayout.setVisibility(View.VISIBLE);
        mViewPager.setVisibility(View.GONE);
        mFabAdd.setVisibility(View.VISIBLE);
        mFabAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), OfficeInviteActivity.class);
                intent.putExtra("user_session", mUserSession.getUserSession());

                JsonUtil.printObjectValues(mUserSession.getAdminUser().officeList.get(0).slug);
                // Uses the first office in the admin's list, so an empty officeList throws
                // IndexOutOfBoundsException on click.
                intent.putExtra(OfficeInviteActivity.OFFICE_SLUG, mUserSession.getAdminUser().officeList.get(0).slug);
                intent.putExtra("mode", 0);
                startActivity(intent);
            }
        });
    }

    public boolean adminHasNoDoctor() {
        // True only for a non-doctor session whose doctor list is empty.
        return !mUserSession.isDoctor() && mUserSession.getAdminUser().doctors.isEmpty();
    }

    public boolean isUserAdminConnected() {
        // A doctor always passes. For an admin, the session decides from the current username.
        return mUserSession.isDoctor() || mUserSession.isDoctorApproved(mCurrentUsername);
    }

    //------------------------------------------------------------------------------------------------------------
    // < ACTION ITEMS & OPTIONS MENU >
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When an admin has no doctors, nothing is inflated, so onPrepareOptionsMenu finds no
        // manage item.
        if (!adminHasNoDoctor()) {
            inflater.inflate(R.menu.menu_main, menu);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when menu_main was not inflated, hence the guard.
        menuManage = menu.findItem(R.id.action_manage);
        if (menuManage != null) {
            menuManage.setVisible(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the manage action is handled here; every other item falls through to super.
        boolean fragmentResult = false;
        switch (item.getItemId()) {
            case R.id.action_manage:
                manageAppointments();
                fragmentResult = true;
                break;
        }

        if (!fragmentResult) {
            fragmentResult = super.onOptionsItemSelected(item);
        }
        return fragmentResult;
    }

    public void manageAppointments() {
        // getRegisteredFragment can return a fragment that is neither tab type, or none at all,
        // and then nothing is launched.
        Fragment currentFrag = mAdapter.getRegisteredFragment(mViewPager.getCurrentItem());
        if (currentFrag instanceof ApptsFragment) {
            launchManageActivity(AddAppointmentFragment.TYPE_APPOINTMENT, ((ApptsFragment) currentFrag).getRealAppointments());

        } else if (currentFrag instanceof WalkinsFragment) {
            launchManageActivity(AddAppointmentFragment.TYPE_WALKIN, ((WalkinsFragment) currentFrag).getRealAppointments());
        }
    }

    public void launchManageActivity(int tag, List<Appointment> appointments) {
        // An empty list launches nothing. The raw cast requires the list to be an ArrayList at
        // runtime.
        if (!appointments.isEmpty()) {
            Intent intent = new Intent(getActivity(), ManageAppointmentsActivity.class);
            intent.putParcelableArrayListExtra("manage-appointments", (ArrayList) appointments);
            intent.putExtra("manage-mode", tag);
            // The manage screen opens without a transition animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        }
    }
    // </ ACTION ITEMS & OPTIONS MENU >
    //------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------
    // < SINGLETON >
    public UserSingleton getUserSingleton() {
        return UserSingleton.getInstance(getActivity());
    }

    public UserSingleton getSession() {
        // Returns the cached session once set; before that, in onCreate, it fetches the singleton.
        return (mUserSession == null) ? getUserSingleton() : mUserSession;
    }
    // </ SINGLETON >
    //------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------
    // < INNER CLASSES > - i.e. local class, static nested classes
    public static class ApptsAdapter extends SmartFragmentStatePagerAdapter {
        /**
         * Titles and tab count come from the outer class, and the username is fixed at
         * construction.
         */
        CharSequence titles[];
        int numOfTabs;
        private String mCurrentUsername;

        public ApptsAdapter(FragmentManager fm, CharSequence titles[], int numOfTabs, String username) {
            super(fm);
            this.titles = titles;
            this.numOfTabs = numOfTabs;
            this.mCurrentUsername = username;
        }

        @Override
        public Fragment getItem(int position) {
            // Positions other than 0 and 1 return null, which getCount prevents by reporting
            // NUM_OF_TABS.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    fragment = ApptsFragment.newInstance(mCurrentUsername);
                    break;
                case 1:
                    fragment = WalkinsFragment.newInstance(mCurrentUsername);
                    break;
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // position must be below titles.length.
            return titles[position];
        }

        @Override
        public int getCount() {
            return numOfTabs;
        }
    }
    // </ INNER CLASSES >
    //------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------
    // < BUS mechanism override >
    @Override
    protected boolean isStickyAvailable() {
        // Returns true, and each handler above removes its sticky event after use so it is not
        // delivered again.
        return true;
    }
    // </ BUS mechanism override >
    //------------------------------------------------------------------------------------------------------------

    //------------------------------------------------------------------------------------------------------------
    // < OTHERS > - view pager listeners
    public final ViewPager.SimpleOnPageChangeListener mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Walk-ins (position 1) hides the button. Appointments shows it unless today is
            // displayed, and STATIC keeps the last arrow.
            showTodayFab(position == 0, STATIC);
        }
    };

    // </ OTHERS >
    //------------------------------------------------------------------------------------------------------------

}
