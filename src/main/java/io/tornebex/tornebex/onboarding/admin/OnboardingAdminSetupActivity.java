package io.tornebex.tornebex.onboarding.admin;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.AdminApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.CallbackRequestEvent;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.OfficeCallbackFragmentEvent;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateToolbarEvent;
import io.tornebex.tornebex.main.common.AddDoctorFragment;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.AddOfficeFragment;
import io.tornebex.tornebex.onboarding.NameFragment;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.Toaster;

/**
 * The assistant's set-up (mode 301), four pages: its own name (NameFragment), a first doctor
 * (AddDoctorFragment), that doctor's office (AddOfficeFragment), then OnboardingAdminPassDoctor,
 * which passes the profile to the doctor or opens the doctor's public profile. Each page is added
 * over the one before, which stays hidden on the back stack. The action button sends the shown
 * page; the name and the doctor come back here as SendRequestEvent and are sent from here.
 */
public class OnboardingAdminSetupActivity extends BaseActivity {

    private static final String TAG_ADD_OFFICE = "tag_frag_admin_add_office";

    private boolean mShowActionButton;
    private UserSession userSession;
    private int mode;

    public void onEvent(MoveToFragmentEvent e) {
        showPage(e.getFragment(), e.getTag(), !e.isDisableBackStack());
    }

    /**
     * From the wizard's pages (toolbar by page, with the action button), or with a title and
     * subtitle from OnboardingAdminPassDoctor, which has buttons of its own.
     */
    public void onEvent(UpdateToolbarEvent e) {
        if (e.fragment != null) {
            updateToolbar(e.fragment);
        } else {
            getSupportActionBar().setTitle(e.title);
            getSupportActionBar().setSubtitle(e.subTitle);
            showActionButton(false);
        }
    }

    /**
     * The office's schedule, length and HMO pages: they carry their own menu.
     */
    public void onEvent(UpdateActionBarTitleEvent e) {
        getSupportActionBar().setTitle(e.getTitle());
        getSupportActionBar().setSubtitle(null);
        showActionButton(false);
    }

    /**
     * 201 schedules, 202 appointment length, 203 HMOs, for the office page, which stays hidden
     * (with its views) while the picker is shown.
     */
    public void onEvent(OfficeCallbackFragmentEvent e) {
        EventBus.getDefault().removeStickyEvent(e);
        AddOfficeFragment addOffice = (AddOfficeFragment) getSupportFragmentManager().findFragmentByTag(TAG_ADD_OFFICE);
        if (addOffice == null || addOffice.getView() == null) {
            return;
        }
        switch (e.getTag()) {
            case Constants.FRAG_OFFICE_SCHEDULE:
                addOffice.updateOfficeSched(e.getSchedules(), e.getMode());
                break;
            case Constants.FRAG_OFFICE_DURATION:
                addOffice.updateOfficeDuration(e.getInterval());
                break;
            case Constants.FRAG_OFFICE_HMO:
                addOffice.updateHmo(e.getHmos());
                break;
        }
    }

    /**
     * The name goes to the assistant's own account; the doctor is invited (a new doctor is made
     * with the given names) and becomes the doctor of the office page.
     */
    public void onEvent(SendRequestEvent e) {
        if (NameFragment.TAG.equals(e.getTag())) {
            send(TorneBexApi.getAccountDoctorApi(userSession.user.username), e, new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    userSession.user.updateUser(response);
                    Bundle bdl = TorneBexHelper.createBundle(userSession);
                    bdl.putInt("mode", mode);
                    showPage(AddDoctorFragment.newInstance(bdl), null, true);
                }
            });
        } else if (AddDoctorFragment.TAG.equals(e.getTag())) {
            send(AdminApi.inviteDoctor(), e, new Response.Listener<User>() {
                @Override
                public void onResponse(User response) {
                    Bundle bdl = TorneBexHelper.createBundle(userSession);
                    bdl.putParcelable("user-admin-doctor", response);
                    showPage(AddOfficeFragment.newInstance(bdl, mode), TAG_ADD_OFFICE, true);
                }
            });
        }
    }

    /**
     * A failed step of this wizard, or of OnboardingAdminPassDoctor: the server's message.
     */
    public void onEvent(CallbackRequestEvent e) {
        JsonArray errors = e.error == null ? null : e.error.getAsJsonArray("errors");
        if (errors != null && errors.size() > 0) {
            Toaster.show(this, ((JsonObject) errors.get(0)).get("message").getAsString(), Toast.LENGTH_LONG);
        }
    }

    private void send(String url, final SendRequestEvent e, Response.Listener<User> listener) {
        String authToken = UserSingleton.getInstance(this).getAuthToken();
        TorneBexRequest<User> request = new TorneBexRequest<>(this,
                Request.Method.POST, url, User.class,
                TorneBexHelper.generateHeaders(authToken), e.getParams(),
                listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                JsonObject obj = NetworkUtils.getErrorResponseObject(error);
                if (obj != null) {
                    EventBus.getDefault().post(new CallbackRequestEvent(e.getTag(), obj));
                }
            }
        });
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        userSession = getIntent().getParcelableExtra("user_session");
        mode = getIntent().getIntExtra("mode", Constants.MODE_ONBOARDING_ADMIN);
        EventBus.getDefault().register(this);
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                updateToolbar(currentPage());
            }
        });

        if (savedInstanceState == null) {
            Bundle bdl = TorneBexHelper.createBundle(userSession);
            bdl.putInt("mode", mode);
            bdl.putParcelable("user_params", userSession.user);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, NameFragment.newInstance(bdl))
                    .commit();
        }
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    private void showPage(Fragment page, String tag, boolean addToBackStack) {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        Fragment current = currentPage();
        if (current != null) {
            t.hide(current);
        }
        t.add(R.id.container, page, tag);
        if (addToBackStack) {
            t.addToBackStack(null);
        }
        t.commit();
    }

    /**
     * The page on top: the last one added that is not hidden.
     */
    private Fragment currentPage() {
        Fragment current = null;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment != null && fragment.getId() == R.id.container && !fragment.isHidden()) {
                current = fragment;
            }
        }
        return current;
    }

    private void updateToolbar(Fragment page) {
        int title;
        int number;
        if (page instanceof NameFragment) {
            title = R.string.header_basic_info;
            number = 1;
        } else if (page instanceof AddDoctorFragment) {
            title = R.string.header_add_doctor;
            number = 2;
        } else if (page instanceof AddOfficeFragment) {
            title = R.string.header_add_office;
            number = 3;
        } else {
            return;
        }
        getSupportActionBar().setTitle(title);
        getSupportActionBar().setSubtitle(UpdateToolbarEvent.getPagingLabel(number, getString(R.string.of), Constants.BOARDING_ADMIN_MAX));
        showActionButton(true);
    }

    public void showActionButton(boolean show) {
        mShowActionButton = show;
        supportInvalidateOptionsMenu();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Runs after the pages have built their menus (AddOfficeFragment clears the menu first), so
     * the button is put in here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mShowActionButton && menu.findItem(R.id.action_next) == null) {
            getMenuInflater().inflate(R.menu.next, menu);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The action button sends the shown page. AddOfficeFragment takes the tap itself, so that
     * its own check of the office runs before its actionDone.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mShowActionButton && item.getItemId() == R.id.action_next) {
            Fragment page = currentPage();
            if (page instanceof NameFragment) {
                ((NameFragment) page).actionDone();
                return true;
            } else if (page instanceof AddDoctorFragment) {
                ((AddDoctorFragment) page).actionDone();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
