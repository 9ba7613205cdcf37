/*
 * Drives the assistant's flows in Robolectric against ApiServer. Each test first gets accounts by
 * plain HTTP through Accounts, then opens the app's screens from an intent such as a registration
 * or login link, and checks both the UI and the server's data with GET calls made with the
 * assistant's token. The helpers build on each other: openRegistrationLink sets admin and
 * setupScreen, setUpToTheClinicPage starts from it, and setUpToThePassPage from that;
 * signInWithTwoDoctors seeds two doctors with one clinic each before logging in. Steps that wait
 * on a server reply use TestSupport.idleUntil, while plain UI steps only drain the main looper.
 */
package io.tornebex.tornebex.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Set;

import de.greenrobot.event.EventBus;
import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.VerifyActivity;
import io.tornebex.tornebex.bus.UserChangeEvent;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.main.admin.AddAdminDoctorActivity;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.AddOfficeFragment;
import io.tornebex.tornebex.onboarding.SuccessActivity;
import io.tornebex.tornebex.onboarding.admin.OnboardingAdminActivity;
import io.tornebex.tornebex.onboarding.admin.OnboardingAdminSetupActivity;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioActivity;
import io.tornebex.tornebex.utils.ObscuredSharedPreferences;
import io.tornebex.tornebex.views.CustomCompleteView;
import stubserver.ApiServer;

/**
 * O4 (the assistant's onboarding from its registration link: its name, a first doctor, that
 * doctor's office, then the doctor's profile passed on or filled in), M2 (switching doctors in
 * MainActivity's header, with that doctor's clinics) and M9 (adding a doctor from the header's
 * last entry).
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

    /**
     * The assistant's session, set by openRegistrationLink or signInWithTwoDoctors. Its token
     * authorizes every get and doctor call, so calling those before either helper fails on a null
     * session.
     */
    private UserSession admin;
    /**
     * Kept so a test can still drive the set-up screen's lifecycle, as the pause and stop in the
     * first test do, after the helper has returned only the activity.
     */
    private ActivityController<OnboardingAdminSetupActivity> setupScreen;

    @Before
    public void setUp() {
        // Runs before each test; every helper below talks to the API over HTTP or reads codes from
        // ApiServer.
        TestSupport.startApi();
    }

    private static void idle() {
        // Runs only the main looper tasks that are already due; work posted later, such as a
        // network reply, is not waited for here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent next(Activity from) {
        // Waits until the activity has started another one, then takes that intent off the queue,
        // so a second call sees the next start rather than the same one again.
        TestSupport.idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    private static void text(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
    }

    /** The toolbar's title and subtitle, and whether it shows the action button. */
    private static String title(AppCompatActivity activity) {
        // Drained first so that title, subtitle and menu updates posted to the looper are applied
        // before they are read.
        idle();
        MenuItem button = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_next);
        // Gives strings such as "Add clinic / 3 of 4 [next]"; a missing subtitle prints as "null"
        // through string concatenation, hence "Clinic schedule / null".
        return activity.getSupportActionBar().getTitle() + " / " + activity.getSupportActionBar().getSubtitle()
                + (button != null && button.isVisible() ? " [next]" : "");
    }

    private JsonObject get(String path) {
        // Accounts.call parses the error stream for status 400 and above, so a failed GET still
        // returns a JSON object instead of throwing.
        return Accounts.call("GET", path, null, admin.getAuthToken());
    }

    /** Types an e-mail into AddDoctorFragment and lets its look-up (500 ms after typing) run. */
    private static void typeDoctorEmail(Activity activity, String email) {
        text(activity, R.id.edtEmail, email);
        // 600 ms moves the looper clock past the look-up's delay, so the delayed look-up runs; a
        // plain idle would leave it pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    /** For a new doctor the look-up asks for the doctor's names. */
    private static void newDoctor(Activity activity, String email) {
        typeDoctorEmail(activity, email);
        // The name fields appear only after the server answers that the e-mail is unknown, so this
        // waits on the look-up's reply.
        TestSupport.idleUntil(() -> activity.findViewById(R.id.lytDocName).getVisibility() == View.VISIBLE);
        text(activity, R.id.edtFirstName, "Ana");
        text(activity, R.id.edtLastName, "Cruz");
    }

    /** The assistant's registration link, as the stand-in mails it, opened up to the set-up's first page. */
    private OnboardingAdminSetupActivity openRegistrationLink(String email) {
        // The same e-mail and country go both into the sign-up and into the link, as the activity
        // reads them back from the link.
        JsonObject details = new JsonObject();
        details.addProperty("email", email);
        details.addProperty("country_code", "NG");
        String code = Accounts.signUp("admin", details);
        // Uri.encode escapes the "@" and other reserved characters so the e-mail stays a single
        // query value.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tornebex://verify?action=admin-registration-email&email="
                + Uri.encode(email) + "&country_code=NG&code=" + code));
        // VerifyActivity handles the link and starts the onboarding; next waits for that start,
        // since it follows a server reply.
        Intent landing = next(Robolectric.buildActivity(VerifyActivity.class, link).setup().get());
        assertEquals(OnboardingAdminActivity.class.getName(), landing.getComponent().getClassName());
        // The session comes from the landing intent's "user_session" extra; from here on it
        // authorizes every get.
        admin = landing.getParcelableExtra("user_session");
        Intent setup = next(Robolectric.buildActivity(OnboardingAdminActivity.class, landing).setup().get());
        // The mode is only compared here, and again when the bio screen is started from the fourth
        // page.
        assertEquals(301, setup.getIntExtra("mode", 0));
        // setup() runs create, start and resume; the controller is kept for the lifecycle steps
        // later tests need.
        setupScreen = Robolectric.buildActivity(OnboardingAdminSetupActivity.class, setup).setup();
        return setupScreen.get();
    }

    /** Name and a new doctor; ends on the doctor's clinic page. */
    private OnboardingAdminSetupActivity setUpToTheClinicPage() {
        OnboardingAdminSetupActivity setup = openRegistrationLink("kim@clinic.test");
        // The first page shows step 1 of 4 with the next button; the names typed below are later
        // returned by /doctor/me.
        assertEquals("Basic info / 1 of 4 [next]", title(setup));
        text(setup, R.id.onboarding_edtFname, "Kim");
        text(setup, R.id.onboarding_edtLname, "Lee");
        shadowOf(setup).clickMenuItem(R.id.action_next);
        // Waits for the doctor page's e-mail field, which exists only once that page has replaced
        // the first one.
        TestSupport.idleUntil(() -> setup.findViewById(R.id.edtEmail) != null);
        assertEquals("Add doctor / 2 of 4 [next]", title(setup));

        newDoctor(setup, "ana@clinic.test");
        shadowOf(setup).clickMenuItem(R.id.action_next);
        // The clinic page is reached only after the server accepts the new doctor, so this waits
        // on that reply.
        TestSupport.idleUntil(() -> setup.findViewById(R.id.edtOfficeName) != null);
        assertEquals("Add clinic / 3 of 4 [next]", title(setup));
        return setup;
    }

    /** Name, a new doctor, and the doctor's office with one day; ends on the pass-or-fill page. */
    private OnboardingAdminSetupActivity setUpToThePassPage() {
        OnboardingAdminSetupActivity setup = setUpToTheClinicPage();
        text(setup, R.id.edtOfficeName, "Cruz Clinic");
        text(setup, R.id.edtOfficeLocation, "4 Marina Rd, Lagos");
        // Opens the schedule editor, which has no subtitle and no next button, as the following
        // assert shows.
        setup.findViewById(R.id.itemOfficeSched).performClick();
        assertEquals("Clinic schedule / null", title(setup));
        ExpandableListView days = (ExpandableListView) setup.findViewById(R.id.list_schedule);
        // Group 2 is expanded, and its first Schedule is edited on the adapter's own object
        // instead of through typing; saving then carries these times.
        days.expandGroup(2);
        Schedule slot = (Schedule) days.getExpandableListAdapter().getChild(2, 0);
        slot.start_time = "09:00";
        slot.end_time = "12:00";
        // Saving returns to the clinic page, where next is offered again.
        shadowOf(setup).clickMenuItem(R.id.action_save);
        idle();
        assertEquals("Add clinic / 3 of 4 [next]", title(setup));
        shadowOf(setup).clickMenuItem(R.id.action_next);
        idle();
        // The last page shows step 4 of 4 without a next button, since its own buttons choose
        // between passing and filling.
        assertEquals("Doctor's profile / 4 of 4", title(setup));
        // With the assistant's token, /doctor/me already answers with the first page's name, so
        // that page was saved by this point.
        assertEquals("Kim", get("/doctor/me").get("first_name").getAsString());
        return setup;
    }

    private JsonObject doctor(int i) {
        // Index i follows the server's order of the assistant's doctors; an index past the list's
        // end throws.
        return get("/admin/list/doctor").getAsJsonArray("doctors").get(i).getAsJsonObject();
    }

    /**
     * Checks the success screen's mode, then reads the doctor's public profile: its first office
     * must be "Cruz Clinic" with exactly one schedule, the single day set in setUpToThePassPage.
     */
    private void assertSuccess(Activity from, int mode, String doctorUsername) {
        Intent success = next(from);
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(mode, success.getIntExtra("mode", -1));
        JsonArray offices = get("/doctor/" + doctorUsername + "/bio").getAsJsonArray("officeList");
        assertEquals("Cruz Clinic", offices.get(0).getAsJsonObject().get("name").getAsString());
        assertEquals(1, offices.get(0).getAsJsonObject().getAsJsonArray("schedules").size());
    }

    @Test
    public void onboardingPassesTheNewDoctorsProfileOnWithTheOffice() {
        OnboardingAdminSetupActivity setup = setUpToThePassPage();
        // The negative button passes the profile on without filling it; success then comes with
        // mode 4.
        setup.findViewById(R.id.btnNegative).performClick();
        String u = doctor(0).get("username").getAsString();
        assertSuccess(setup, 4, u);
        assertEquals("Ana", doctor(0).get("first_name").getAsString());
        // The server issued a code for the doctor's e-mail, so a link went out to it.
        assertTrue(ApiServer.lastCode("ana@clinic.test") != null);   // the doctor's link to take it over

        // the office went on with the set-up: no draft of it is left for the next new-clinic form
        setupScreen.pause().stop();
        ObscuredSharedPreferences draft = ObscuredSharedPreferences.getPrefs(setup, AddOfficeFragment.PREFS_NAME, Context.MODE_PRIVATE);
        assertNull(draft.getString("officeNameVal", null));
        assertNull(draft.getString("schedulesValue", null));
    }

    @Test
    public void onboardingFillsTheDoctorsPublicProfileThenPassesIt() {
        OnboardingAdminSetupActivity setup = setUpToThePassPage();
        // Read before filling, so the final assert can show that filling the doctor's profile left
        // the assistant's own account unchanged.
        String adminUsername = get("/doctor/me").get("username").getAsString();
        // The positive button leads on to the doctor's bio screen instead of finishing.
        setup.findViewById(R.id.btnPositive).performClick();
        Intent start = next(setup);
        assertEquals(301, start.getIntExtra("mode", 0));
        OnboardingBioActivity bio = Robolectric.buildActivity(OnboardingBioActivity.class, start).setup().get();
        ViewPager pager = (ViewPager) bio.findViewById(R.id.vpBio);
        CustomCompleteView specs = (CustomCompleteView) bio.findViewById(R.id.onboarding_edtSpecialization);
        specs.requestFocus();
        specs.append("Cardio");
        // Typing "Cardio" fetches suggestions; this waits until the adapter has at least one.
        TestSupport.idleUntil(() -> specs.getAdapter().getCount() > 0);
        specs.showDropDown();
        // The drop-down is AutoCompleteTextView's private mPopup field; clicking row 0 picks the
        // first suggestion, which the profile must store as "Cardiology".
        assertTrue(((ListPopupWindow) ReflectionHelpers.getField(specs, "mPopup")).performItemClick(0));
        // Pages 1 to 3 are reached one next-click at a time, each waiting for the pager; expected
        // is a fresh final copy of page for the lambda.
        for (int page = 1; page <= 3; page++) {
            bio.findViewById(R.id.tvNext).performClick();
            int expected = page;
            TestSupport.idleUntil(() -> pager.getCurrentItem() == expected);
        }
        text(bio, R.id.onboarding_edtUsername, "dr.ana");
        // On the last page, next submits the profile under the username typed above, and success
        // then comes with mode 5.
        bio.findViewById(R.id.tvNext).performClick();
        assertSuccess(bio, 5, "dr.ana");
        // The specialization is stored as a JSON array, so the whole array's text is compared.
        assertEquals("[\"Cardiology\"]", get("/doctor/dr.ana/bio").get("specialization").toString());
        assertEquals(adminUsername, get("/doctor/me").get("username").getAsString());
    }

    @Test
    public void aDoctorEmailOfAnAssistantShowsTheServersMessageAndStaysOnThePage() {
        // Sam is registered as an assistant first, so offering that e-mail as a doctor must be
        // refused by the server.
        Accounts.register("admin", "sam@clinic.test");
        OnboardingAdminSetupActivity setup = openRegistrationLink("kim@clinic.test");
        text(setup, R.id.onboarding_edtFname, "Kim");
        text(setup, R.id.onboarding_edtLname, "Lee");
        shadowOf(setup).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(() -> setup.findViewById(R.id.edtEmail) != null);
        newDoctor(setup, "sam@clinic.test");
        shadowOf(setup).clickMenuItem(R.id.action_next);
        // The server's refusal shows up as a toast, so this waits for any toast to appear.
        TestSupport.idleUntil(() -> ShadowToast.getLatestToast() != null);
        assertEquals("This email belongs to an assistant account", ShadowToast.getTextOfLatestToast());
        // The clinic page never opened, and the two asserts show that no doctor was added.
        assertNull(setup.findViewById(R.id.edtOfficeName));
        assertEquals(0, get("/admin/list/doctor").getAsJsonArray("doctors").size());
    }

    /** An assistant with two doctors, each with a clinic, signed in through its e-mailed login link. */
    private MainActivity signInWithTwoDoctors() {
        // Gson maps the registration reply onto UserSession, which supplies the token for the
        // invites below.
        admin = new com.google.gson.Gson().fromJson(Accounts.register("admin", "kim@clinic.test"), UserSession.class);
        // Invites Ana and Ben, whose e-mails are built from the lower-cased names.
        for (String name : new String[]{"Ana", "Ben"}) {
            JsonObject doctor = new JsonObject();
            doctor.addProperty("email", name.toLowerCase() + "@clinic.test");
            doctor.addProperty("first_name", name);
            doctor.addProperty("last_name", "Cruz");
            Accounts.call("POST", "/admin/invite/doctor", doctor, admin.getAuthToken());
        }
        for (int i = 0; i < 2; i++) {
            JsonObject clinic = new JsonObject();
            // Each clinic is named after the doctor at that index, so which clinic belongs to whom
            // follows the server's order.
            clinic.addProperty("name", doctor(i).get("first_name").getAsString() + "'s clinic");
            Accounts.call("POST", "/doctor/" + doctor(i).get("username").getAsString() + "/bio/office", clinic, admin.getAuthToken());
        }
        JsonObject login = new JsonObject();
        login.addProperty("email", "kim@clinic.test");
        // Asking for a login makes the server record a fresh code, which the link below carries.
        Accounts.call("PUT", "/auth/login", login, null);
        // The e-mail is written already percent-encoded, since this URI is not built through
        // Uri.encode.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("tornebex://verify?action=auth-login-email&email=kim%40clinic.test&code="
                + ApiServer.lastCode("kim@clinic.test")));
        Intent main = next(Robolectric.buildActivity(VerifyActivity.class, link).setup().get());
        return Robolectric.buildActivity(MainActivity.class, main).setup().get();
    }

    /** The doctor each UserChangeEvent asks the pages to show. */
    public static class Viewed {
        /**
         * Null until the first UserChangeEvent arrives, then the username that event carried.
         */
        public String username;

        /**
         * Greenrobot's EventBus delivers events to public onEvent methods of each registered
         * object.
         */
        public void onEvent(UserChangeEvent e) {
            username = e.username;
        }
    }

    @Test
    public void anAssistantSwitchesBetweenItsDoctorsAndAddsAThird() {
        MainActivity main = signInWithTwoDoctors();
        UserSingleton hdSession = UserSingleton.getInstance(main);
        RecyclerView header = (RecyclerView) main.findViewById(R.id.doctor_header);
        assertEquals(View.VISIBLE, header.getVisibility());
        // Three entries: the two doctors and the trailing entry that adds a doctor.
        assertEquals(3, header.getAdapter().getItemCount());
        String ana = doctor(0).get("username").getAsString();
        String ben = doctor(1).get("username").getAsString();
        assertEquals(ana, hdSession.getCurrentUsername());
        Viewed viewed = new Viewed();
        EventBus.getDefault().register(viewed);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.string.menu_clinics, 0);
        idle();
        ListView clinics = (ListView) main.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> clinics.getAdapter().getCount() == 1);
        assertEquals("Ana's clinic", ((Office) clinics.getAdapter().getItem(0)).name);

        // The switch is asserted before any idling, so the session and the event both change at
        // once within the click.
        header.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(ben, hdSession.getCurrentUsername());
        assertEquals(ben, viewed.username);
        // The clinic list then reloads for Ben, which does wait on a reply.
        TestSupport.idleUntil(() -> clinics.getAdapter().getCount() == 1
                && "Ben's clinic".equals(((Office) clinics.getAdapter().getItem(0)).name));
        header.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ana, viewed.username);

        // The last entry starts AddAdminDoctorActivity at once, so the started intent is taken
        // without waiting.
        header.findViewHolderForAdapterPosition(2).itemView.performClick();
        Intent add = shadowOf(main).getNextStartedActivity();
        assertEquals(AddAdminDoctorActivity.MODE_ADD_DOCTOR, add.getIntExtra(AddAdminDoctorActivity.MODE, 0));
        AddAdminDoctorActivity adding = Robolectric.buildActivity(AddAdminDoctorActivity.class, add).setup().get();
        assertEquals("Add doctor", adding.getSupportActionBar().getTitle().toString());
        newDoctor(adding, "cy@clinic.test");
        shadowOf(adding).clickMenuItem(R.id.action_next);
        // After the add, the header grows to four entries and the add screen finishes, while the
        // viewed doctor stays Ana.
        TestSupport.idleUntil(() -> header.getAdapter().getItemCount() == 4);
        assertTrue(adding.isFinishing());
        assertEquals("cy@clinic.test", doctor(2).get("email").getAsString());
        assertEquals(ana, viewed.username);
    }

    @Test
    public void aMalformedDoctorEmailIsNeitherLookedUpNorSent() {
        MainActivity main = signInWithTwoDoctors();
        Intent add = new Intent(main, AddAdminDoctorActivity.class).putExtra(AddAdminDoctorActivity.MODE, AddAdminDoctorActivity.MODE_ADD_DOCTOR);
        AddAdminDoctorActivity adding = Robolectric.buildActivity(AddAdminDoctorActivity.class, add).setup().get();
        // "cy@clinic" has no dot after the "@"; the hidden name fields and hidden spinner show
        // that no look-up was made.
        typeDoctorEmail(adding, "cy@clinic");
        idle();
        assertEquals(View.GONE, adding.findViewById(R.id.lytDocName).getVisibility());
        assertEquals(View.GONE, adding.findViewById(R.id.pb_loading_indicator).getVisibility());
        // Next with that e-mail neither closes the screen nor adds a doctor; the list stays at
        // two.
        shadowOf(adding).clickMenuItem(R.id.action_next);
        idle();
        assertFalse(adding.isFinishing());
        assertEquals(2, get("/admin/list/doctor").getAsJsonArray("doctors").size());
    }

    @Test
    public void leavingThePassPageBeforeTheAnswersStillAddsTheOffice() {
        OnboardingAdminSetupActivity setup = setUpToThePassPage();
        // Volley's private set of in-flight requests, taken before the click so that the same set
        // can be watched while it empties.
        Set<?> inFlight = ReflectionHelpers.getField(RequestQueueSingleton.getInstance(setup).getRequestQueue(), "mCurrentRequests");
        setup.findViewById(R.id.btnNegative).performClick();
        // Going back right after the click, before any reply has arrived, must not stop the office
        // from being added.
        assertTrue(setup.getSupportFragmentManager().popBackStackImmediate());   // the assistant goes back at once
        // Waits until every request, including the office's, has finished.
        TestSupport.idleUntil(inFlight::isEmpty);
        String u = doctor(0).get("username").getAsString();
        assertEquals("Cruz Clinic", get("/doctor/" + u + "/bio").getAsJsonArray("officeList").get(0).getAsJsonObject().get("name").getAsString());
        // After leaving the page, no success screen is started.
        assertNull(shadowOf(setup).getNextStartedActivity());
    }

    @Test
    public void aSavedDraftWithAnHmoShowsTheHmoScheduleRow() {
        // A draft that lists one HMO is stored before the page opens; commit writes it at once so
        // the fragment can read it when it loads.
        ObscuredSharedPreferences.getPrefs(RuntimeEnvironment.getApplication(), AddOfficeFragment.PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString("hmoVal", "[\"Sunrise Health HMO\"]").commit();
        OnboardingAdminSetupActivity setup = setUpToTheClinicPage();
        // The draft's single HMO is counted as "1 accepted hmos", and its schedule row becomes
        // visible.
        assertEquals("1 accepted hmos", ((TextView) setup.findViewById(R.id.tvHmoValue)).getText().toString());
        assertEquals(View.VISIBLE, setup.findViewById(R.id.itemHmoTime).getVisibility());
    }

    @Test
    public void aDoctorEmailEditedAfterItsLookUpIsLookedUpAgainBeforeItIsSent() {
        MainActivity main = signInWithTwoDoctors();
        Intent add = new Intent(main, AddAdminDoctorActivity.class).putExtra(AddAdminDoctorActivity.MODE, AddAdminDoctorActivity.MODE_ADD_DOCTOR);
        AddAdminDoctorActivity adding = Robolectric.buildActivity(AddAdminDoctorActivity.class, add).setup().get();
        typeDoctorEmail(adding, "ben@clinic.test");
        // Ben is an existing doctor, so his look-up shows the existing-user row instead of the
        // name fields.
        TestSupport.idleUntil(() -> adding.findViewById(R.id.lytDocUser).getVisibility() == View.VISIBLE);

        // a valid e-mail typed on at once into a malformed one is not looked up
        text(adding, R.id.edtEmail, "cy@clinic.test");
        typeDoctorEmail(adding, "cy@clinic");
        assertEquals(View.GONE, adding.findViewById(R.id.pb_loading_indicator).getVisibility());
        assertEquals(View.GONE, adding.findViewById(R.id.lytDocName).getVisibility());

        // a new e-mail is not sent on the earlier look-up's result: its own asks for the names
        text(adding, R.id.edtEmail, "cy@clinic.test");
        shadowOf(adding).clickMenuItem(R.id.action_next);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The new e-mail's look-up then asks for names, and no doctor is added, as the two asserts
        // below confirm.
        TestSupport.idleUntil(() -> adding.findViewById(R.id.lytDocName).getVisibility() == View.VISIBLE);
        assertFalse(adding.isFinishing());
        assertEquals(2, get("/admin/list/doctor").getAsJsonArray("doctors").size());
    }

    @Test
    public void aLateClinicListOfTheDoctorSwitchedFromIsNotShown() {
        MainActivity main = signInWithTwoDoctors();
        RecyclerView header = (RecyclerView) main.findViewById(R.id.doctor_header);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.string.menu_clinics, 0);
        idle();
        ListView clinics = (ListView) main.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> clinics.getAdapter().getCount() == 1);
        String ana = doctor(0).get("username").getAsString();
        header.findViewHolderForAdapterPosition(1).itemView.performClick();
        TestSupport.idleUntil(() -> clinics.getAdapter().getCount() == 1
                && "Ben's clinic".equals(((Office) clinics.getAdapter().getItem(0)).name));
        header.findViewHolderForAdapterPosition(0).itemView.performClick();
        TestSupport.idleUntil(() -> clinics.getAdapter().getCount() == 1
                && "Ana's clinic".equals(((Office) clinics.getAdapter().getItem(0)).name));

        // Ana's list is fetched again, and its reply comes only after the switch to Ben (whose
        // own fetch is still out)
        com.android.volley.RequestQueue queue = io.tornebex.tornebex.network.RequestQueueSingleton.getInstance(main).getRequestQueue();
        // Stopping the queue holds new requests unsent, so the order in which replies arrive can
        // be set by the test.
        queue.stop();
        // This event makes the clinics page fetch Ana's list again; the request is queued but not
        // sent.
        EventBus.getDefault().post(new io.tornebex.tornebex.bus.UpdateUserOfficeEvent());
        // Switching to Ben queues his fetch as well, while the list still shows his clinic from
        // the earlier load.
        header.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Ben's clinic", ((Office) clinics.getAdapter().getItem(0)).name);
        String anaList = io.tornebex.tornebex.api.DoctorApi.getAllSchedules(ana);
        // Every queued request except Ana's list is cancelled, Ben's fetch included, so only Ana's
        // late reply comes back.
        queue.cancelAll(request -> !anaList.equals(request.getUrl()));
        boolean[] replied = {false};
        // Flags the finish of Ana's request; that reply arrives after the switch to Ben.
        queue.addRequestFinishedListener(request -> replied[0] |= anaList.equals(request.getUrl()));
        queue.start();
        TestSupport.idleUntil(() -> replied[0]);

        // The late reply for Ana is dropped, and the list still holds only Ben's clinic.
        assertEquals(1, clinics.getAdapter().getCount());
        assertEquals("Ben's clinic", ((Office) clinics.getAdapter().getItem(0)).name);
    }
}
