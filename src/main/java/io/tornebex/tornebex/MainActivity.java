/*
 * Hosts the signed-in pages behind a navigation drawer. onCreate builds the page factories, with
 * two extra pages for doctors, and fills the drawer menu from their keys. It posts the current
 * user on the bus and, for non-doctors, builds the doctor header. On first creation it also
 * records the first page as pending and fetches notifications to prompt pending admin requests.
 * onStart shows the pending page once the bus is registered, and drawer taps show pages through
 * showPage and onFragmentChangeRequest. Bus events then update the toolbar title, show the welcome
 * dialog, refresh balances and grow the doctor header, whose last entry stays the add-doctor
 * footer.
 */
package io.tornebex.tornebex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Response;
import com.facebook.login.LoginManager;
import com.inrista.loggliest.Loggly;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.adapters.DoctorHeaderListAdapter;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.MainUpdateEvent;
import io.tornebex.tornebex.bus.ShowWelcomeDialogEvent;
import io.tornebex.tornebex.bus.UpdateBalanceEvent;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.bus.UserChangeEvent;
import io.tornebex.tornebex.dialogs.ErrorDialogFragment;
import io.tornebex.tornebex.dialogs.RequestDialogFragment;
import io.tornebex.tornebex.main.NotificationHandler;
import io.tornebex.tornebex.main.admin.AddAdminDoctorActivity;
import io.tornebex.tornebex.main.admin.AdminListFragment;
import io.tornebex.tornebex.main.appointments.MainApptsFragment;
import io.tornebex.tornebex.main.campaign.CampaignActivity;
import io.tornebex.tornebex.main.office.OfficeListFragment;
import io.tornebex.tornebex.main.office.members.OfficeMembers;
import io.tornebex.tornebex.main.office.schedules.ScheduleListFragment;
import io.tornebex.tornebex.main.profile.ProfileFragment;
import io.tornebex.tornebex.main.settings.SettingsFragment;
import io.tornebex.tornebex.network.NotificationsHelper;
import io.tornebex.tornebex.objects.Notification;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.objects.WalletStatus;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.Constants;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The hub after sign-in: its pages are picked from the navigation drawer, and each page posts
 * the title the toolbar shows. It works from the session it is started with, or from the stored
 * one when started without it (from a push notification).
 */
public class MainActivity extends BaseEventActivity implements NotificationHandler.MainFragmentChange {

    /**
     * Every page is put into the container under this one tag, each replacing the last.
     */
    private static final String TAG_PAGE = "main-page";

    /**
     * The drawer's pages, in order, by their menu title; the first is the home page. A page is
     * added with one line here.
     */
    private final Map<Integer, Callable<Fragment>> pages = new LinkedHashMap<>();

    /**
     * The factories below read getCurrentUsername() when they are called, so a doctor chosen in
     * the header affects the next page created, not the one already shown.
     */
    private UserSingleton hdSession;
    private UserSession userSession;
    private DrawerLayout drawerLayout;

    /** An assistant's doctors in the header, the last entry being its "add doctor" button. */
    private final List<User> doctorHeader = new ArrayList<>();
    /**
     * Stays null for doctors, which also makes the admin-add-doctor event a no-op for them.
     */
    private DoctorHeaderListAdapter doctorHeaderAdapter;

    /**
     * The page to show once the bus is registered (onStart), so that its title event is heard.
     */
    private int pendingPage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Sets the content view and the toolbar as action bar; it must come before the
        // findViewById and getSupportActionBar calls below.
        super.onCreate(savedInstanceState, R.layout.activity_main);
        AppUtil.initLoggly(this);

        hdSession = UserSingleton.getInstance(this);
        // A session passed in the intent wins; without one the stored session is used.
        userSession = getIntent().getParcelableExtra(Constants.USER_SESSION);
        if (userSession == null) {
            userSession = hdSession.getUserSession();
        }

        // Lambdas defer creating the fragment until the page is shown, and the insertion order of
        // the LinkedHashMap is the drawer order.
        pages.put(R.string.menu_appointments, () -> MainApptsFragment.newInstance());
        pages.put(R.string.menu_clinics, () -> OfficeListFragment.newInstance(hdSession.getCurrentUsername()));
        pages.put(R.string.menu_schedules, () -> ScheduleListFragment.newInstance());
        pages.put(R.string.menu_clinic_members, () -> OfficeMembers.newInstance(hdSession.getCurrentUsername()));
        // Doctor-only pages go between the clinic members and settings, so settings always stays
        // last among the pages.
        if (hdSession.isDoctor()) {
            pages.put(R.string.menu_assistants, () -> AdminListFragment.newInstance());
            pages.put(R.string.menu_profile, () -> ProfileFragment.newInstance());
        }
        pages.put(R.string.menu_settings, () -> SettingsFragment.newInstance());

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        Menu menu = navigationView.getMenu();
        // Each item uses the string resource id as both its id and its title, which lets the
        // selection listener look the page up in the map by item id.
        for (int title : pages.keySet()) {
            menu.add(Menu.NONE, title, Menu.NONE, title).setCheckable(true);
        }
        // Logout is added after the loop, outside the map and not checkable, so it is always the
        // last entry.
        menu.add(Menu.NONE, R.string.menu_logout, Menu.NONE, R.string.menu_logout);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                drawerLayout.closeDrawers();
                // Logout is caught before showPage, because its id is not a key of pages.
                if (item.getItemId() == R.string.menu_logout) {
                    logout();
                } else {
                    item.setChecked(true);
                    showPage(item.getItemId());
                }
                return true;
            }
        });
        // Shows the home button, which onOptionsItemSelected turns into opening the drawer.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Posted sticky, so the event stays on the bus for subscribers that register after this
        // point.
        EventBus.getDefault().postSticky(new UserChangeEvent(hdSession.getCurrentUsername()));
        if (!hdSession.isDoctor()) {
            initDoctorHeader();
        }
        // Only on first creation: after recreation the fragment manager restores the page,
        // pendingPage stays 0 and notifications are not fetched again.
        if (savedInstanceState == null) {
            // The first key is the appointments page, the home page.
            pendingPage = pages.keySet().iterator().next();
            navigationView.setCheckedItem(pendingPage);
            // Only the full list is acted on; immediate updates and failures are ignored.
            new NotificationsHelper(this, userSession, new NotificationsHelper.RequestListener() {
                @Override
                public void onUpdateList(List<Notification> list) {
                    showAdminRequests(list);
                }

                @Override
                public void onUpdateImmediate(List<Notification> list, int page, int maxPage) {
                }

                @Override
                public void onUpdateFail() {
                }
            }).getNotifications();
            // An e-mail share action additionally opens the campaign screen on top.
            if (Constants.ACTION_EMAIL_SHARE.equalsIgnoreCase(getIntent().getStringExtra("main-action"))) {
                startActivity(new Intent(this, CampaignActivity.class));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context so the Calligraphy library can apply its fonts to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // 0 means no page is pending, since resource ids are never 0; resetting it stops a later
        // onStart, after returning from another activity, from replacing the page shown.
        if (pendingPage != 0) {
            showPage(pendingPage);
            pendingPage = 0;
        }
    }

    /**
     * An assistant picks the doctor it works for from the header (the first at the start); the
     * header's last entry adds a doctor.
     */
    private void initDoctorHeader() {
        RecyclerView header = (RecyclerView) findViewById(R.id.doctor_header);
        header.setVisibility(View.VISIBLE);
        header.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The image loader is initialised here, so only in this assistant path, before the header
        // adapter loads doctor pictures.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        // doctors may be null when the assistant has none; the header then holds only the footer.
        if (hdSession.getAdminUser().doctors != null) {
            doctorHeader.addAll(hdSession.getAdminUser().doctors);
        }
        User footer = new User();
        footer.isFooter = true;
        // The footer is a placeholder User kept last; later doctors are inserted before it.
        doctorHeader.add(footer);
        doctorHeaderAdapter = new DoctorHeaderListAdapter(this, userSession, doctorHeader,
                new DoctorHeaderListAdapter.OnDoctorHeaderSelectListener() {
                    @Override
                    public void onUserChange(User user) {
                        // A tap on the footer changes nothing here; adding a doctor goes through
                        // onAddDoctor.
                        if (!user.isFooter) {
                            // The stored username changes first, so pages reacting to the sticky
                            // event already read the new doctor.
                            hdSession.setCurrentUsername(user.username);
                            EventBus.getDefault().postSticky(new UserChangeEvent(user.username));
                        }
                    }

                    @Override
                    public void onAddDoctor() {
                        Intent intent = new Intent(MainActivity.this, AddAdminDoctorActivity.class);
                        intent.putExtra(AddAdminDoctorActivity.MODE, AddAdminDoctorActivity.MODE_ADD_DOCTOR);
                        startActivity(intent);
                    }
                });
        header.setAdapter(doctorHeaderAdapter);
    }

    /**
     * Gives pages the session this activity works from.
     */
    public UserSession getUserSession() {
        return userSession;
    }

    /**
     * Asks the doctor to approve or decline each unread access request of an assistant.
     */
    private void showAdminRequests(List<Notification> notifications) {
        // Only unread admin-doctor requests are shown; each gets its own prompt from
        // NotificationHandler, which can call back into onShowDialog.
        for (Notification n : notifications) {
            if (Notification.ADMIN_DOCTOR_REQUEST.equals(n.lookup) && Notification.STATUS_UNREAD.equals(n.status)) {
                NotificationHandler.addAdminDoctorRequest(this, n.id, hdSession.getUsername(), n.args.get("admin_id").getAsInt(),
                        n.args.get("admin_name").getAsString(), n.args.get("admin_email").getAsString(), this);
            }
        }
    }

    /**
     * title must be a key of pages: an unknown one fails inside the try, and any error from a
     * factory is rethrown as an unchecked IllegalStateException.
     */
    private void showPage(int title) {
        try {
            onFragmentChangeRequest(pages.get(title).call());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clears the stored session and the Facebook login, and goes back to the title screen.
     */
    private void logout() {
        // The username is logged before clearSession.
        Loggly.i(Constants.LOG_USER_LOGOUT, hdSession.getUsername());
        hdSession.clearSession();
        LoginManager.getInstance().logOut();
        Intent intent = new Intent(this, TitleActivity.class);
        // Clearing the task means Back from the title screen cannot return to a signed-in page.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button opens the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }

    public void onEventMainThread(UpdateTitleDateEvent e) {
        // Without a title the toolbar shows the event's month text.
        getSupportActionBar().setTitle(e.title != null ? e.title : e.getMonth());
    }

    public void onEventMainThread(ShowWelcomeDialogEvent e) {
        // Removed at once so the sticky event does not show the dialog again the next time a
        // subscriber registers.
        EventBus.getDefault().removeStickyEvent(e);
        ErrorDialogFragment.newInstance(getString(R.string.welcome_title),
                e.officeName != null ? getString(R.string.welcome_office, e.officeName) : getString(R.string.welcome_message))
                .show(getSupportFragmentManager(), "welcome");
    }

    public void onEventMainThread(final MainUpdateEvent e) {
        // Also sticky; removing it means each update is handled once.
        EventBus.getDefault().removeStickyEvent(e);
        if ("plan-updated".equals(e.tag)) {
            NotificationHandler.updatePlan(this);
        } else if ("balance-updated".equals(e.tag)) {
            // The reply updates the cached doctor, when one is found, then posts a plain,
            // non-sticky UpdateBalanceEvent for the pages.
            hdSession.requestBalanceUpdate(e.username, new Response.Listener<WalletStatus>() {
                @Override
                public void onResponse(WalletStatus response) {
                    User doctor = hdSession.getUserDoctor(e.username);
                    if (doctor != null) {
                        doctor.balance = response.balance;
                        doctor.plan = response.plan;
                    }
                    EventBus.getDefault().post(new UpdateBalanceEvent(e.username, response.balance));
                }
            });
        } else if ("admin-add-doctor".equals(e.tag) && doctorHeaderAdapter != null) {
            User doctor = e.data.getParcelable("user-admin-doctor");
            if (hdSession.getAdminUser().doctors == null) {
                hdSession.getAdminUser().doctors = new ArrayList<>();
            }
            // A doctor already in the session is not added twice.
            if (hdSession.getAdminDoctor(doctor.username) != null) {
                return;
            }
            hdSession.getAdminUser().doctors.add(doctor);
            // Inserting at size - 1 keeps the footer last: [A, footer] becomes [A, B, footer].
            doctorHeader.add(doctorHeader.size() - 1, doctor);
            doctorHeaderAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onFragmentChangeRequest(Fragment fragment) {
        // replace removes whatever page is in the container, so only one page is attached at a
        // time.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG_PAGE).commit();
    }

    @Override
    public void onShowDialog(RequestDialogFragment fragment, String tag) {
        // Used by NotificationHandler to show its request dialogs with this activity's fragment
        // manager.
        fragment.show(getSupportFragmentManager(), tag);
    }
}
