/*
 * Exercises the clinic list on MainActivity's clinics page and the OfficeActivity editor against
 * the test API server. Each test signs a doctor up and stores the session the way sign-in does,
 * drives the screens through Robolectric, then reads the doctor's offices back over HTTP to check
 * what was saved. The call helper sends a TorneBexRequest on the app's request queue and idles the
 * main looper until either a reply or an error arrives. The other helpers wrap repeated steps:
 * opening the add screen from the floating button, filling fields, picking from look-up lists,
 * setting schedule days through time pickers, and saving. OfficeActivity is built by hand from the
 * intent MainActivity asked to start, because Robolectric records started intents instead of
 * launching them.
 */
package io.tornebex.tornebex.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.AuthApi;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.db.SessionsDataSource;
import io.tornebex.tornebex.main.office.OfficeActivity;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Item;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.views.CustomCompleteView;
import stubserver.ApiServer;

/**
 * Jobs M4-M5 (the clinic list, adding and editing a clinic) from MainActivity's clinics page
 * against the API stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ClinicEditTest {

    private Context context;
    /**
     * Doctor signed up in setUp; its username builds the API paths and its token authorises the
     * checks.
     */
    private UserSession doctor;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        context = RuntimeEnvironment.getApplication();
        doctor = signIn("ann@clinic.test");
    }

    @Test
    public void twoClinicsAddedWithStateAndCityPickedByTyping() throws Exception {
        // setupActivity runs MainActivity through create, start and resume, so its views and menu
        // are ready.
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_clinics);
        assertEquals(context.getString(R.string.menu_clinics), main.getSupportActionBar().getTitle());
        ListView list = (ListView) main.findViewById(R.id.listview);

        OfficeActivity office = openAdd(main);
        fill(office, "Ikeja Clinic");
        // The typed "Lag" must match exactly one state before the first match is picked.
        pick((AutoCompleteTextView) office.findViewById(R.id.edtOfficeState), "Lag", 1);
        // "ki" is in Lekki (Lagos) and Garki (FCT): the picked state narrows the cities to one.
        pick((AutoCompleteTextView) office.findViewById(R.id.edtOfficeCity), "ki", 1);
        // save returns only once the editor has finished, which marks the clinic as accepted.
        save(office);

        // The variable is reused for the second editor, opened and filled in one step.
        fill(office = openAdd(main), "Garki Clinic");
        pick((AutoCompleteTextView) office.findViewById(R.id.edtOfficeState), "Fed", 1);
        pick((AutoCompleteTextView) office.findViewById(R.id.edtOfficeCity), "Gar", 1);
        save(office);

        // The list reloads asynchronously; wait for both clinics before reading the server.
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        // Offices are expected back in the order they were added, with the first clinic at index
        // 0.
        JsonArray offices = offices();
        assertEquals("Ikeja Clinic", field(offices, 0, "name"));
        assertEquals("Lagos", field(offices, 0, "state"));
        assertEquals("Lekki", field(offices, 0, "city"));
        assertEquals("Garki Clinic", field(offices, 1, "name"));
        assertEquals("Garki", field(offices, 1, "city"));
    }

    @Test
    public void clinicEditedNameScheduleDayLengthAndHmoWithItsSchedule() throws Exception {
        // Creates a bare clinic directly over the API so the test starts from an existing clinic
        // to edit.
        call(Request.Method.POST, DoctorApi.getOffice(doctor.user.username), JsonObject.class, doctor,
                new JSONObject().put("name", "My clinic"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_clinics);
        ListView list = (ListView) main.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        // Tapping the row asks MainActivity to open the editor for that clinic; the recorded
        // intent builds it below.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        OfficeActivity office = Robolectric.buildActivity(OfficeActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        fill(office, "Ann's Clinic");
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeState)).setText("Lagos", false);
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeCity)).setText("Ikeja", false);

        // Opens the schedule sub page, which the editor shows as its child fragment.
        office.findViewById(R.id.itemOfficeSched).performClick();
        // Day group 2 set from 08:00 to 12:00; the server later holds it as the "P" schedule with
        // day "2", 08:00:00 to 12:00:00.
        setDay(office, 2, 8, 12);
        // Save on the sub page keeps the schedule and returns to the editor; idling runs that
        // fragment change.
        shadowOf(office).clickMenuItem(R.id.action_save);
        idle();

        // Opens the appointment-length list as the child fragment.
        office.findViewById(R.id.itemAppointmentDuration).performClick();
        idle();
        ((ListFragment) child(office)).getListView().setItemChecked(3, true);
        // Row 3 checked here is expected to be saved as time_interval 30.
        shadowOf(office).clickMenuItem(R.id.action_save);
        idle();

        office.findViewById(R.id.itemHmoList).performClick();
        idle();
        // Opens the HMO sub page.
        office.findViewById(R.id.chkNoHmo).performClick();   // a clinic with no HMO opens with "no HMO" checked
        ((CustomCompleteView) office.findViewById(R.id.edtHmos)).addObject(new Item(2, "Harbor Care HMO"));
        // Idling lets the added HMO reach the view before moving on.
        idle();
        // Next on the HMO page leads to the HMO schedule page, where group 6 is set from 09:00 to
        // 11:00 and later stored as the "H" schedule.
        shadowOf(office).clickMenuItem(R.id.action_next);
        idle();
        setDay(office, 6, 9, 11);
        shadowOf(office).clickMenuItem(R.id.action_save);
        idle();

        // Saving the editor sends the whole clinic; the checks read it back as the doctor's only
        // office.
        save(office);
        JsonObject saved = offices().get(0).getAsJsonObject();
        assertEquals("Ann's Clinic", saved.get("name").getAsString());
        assertEquals(30, saved.get("time_interval").getAsInt());
        assertEquals("Harbor Care HMO", saved.getAsJsonArray("hmos").get(0).getAsJsonObject().get("name").getAsString());
        JsonArray schedules = saved.getAsJsonArray("schedules");
        // One regular and one HMO schedule, found by type rather than by position.
        assertEquals(2, schedules.size());
        assertSchedule(schedules, "P", "2", "08:00:00", "12:00:00");
        assertSchedule(schedules, "H", "6", "09:00:00", "11:00:00");
        // The list must also show the new name once it reloads.
        TestSupport.idleUntil(() -> "Ann's Clinic".equals(((io.tornebex.tornebex.objects.Office) list.getAdapter().getItem(0)).name));
    }

    @Test
    public void clinicWithNoNameIsNotSaved() throws Exception {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_clinics);
        OfficeActivity office = openAdd(main);
        // An empty name with every other field filled, so only the name check can stop the save.
        fill(office, "");
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeState)).setText("Lagos", false);
        ((AutoCompleteTextView) office.findViewById(R.id.edtOfficeCity)).setText("Ikeja", false);
        // Next on the main page is the save action.
        shadowOf(office).clickMenuItem(R.id.action_next);
        idle();

        EditText name = (EditText) office.findViewById(R.id.edtOfficeName);
        // The error is shown on the name field itself.
        assertEquals(context.getString(R.string.error_general_required), String.valueOf(name.getError()));
        assertFalse(office.isFinishing());
        // The refused clinic never reached the server.
        assertEquals(0, offices().size());
    }

    // ------------------------------------------------------------------ helpers

    private static void idle() {
        // Runs everything queued on the main looper; fragment changes and posted view updates
        // happen only then.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Fragment child(OfficeActivity office) {
        // The editor's current sub page, which the schedule and length steps read.
        return office.getSupportFragmentManager().findFragmentByTag(OfficeActivity.OFFICE_CHILD_TAG);
    }

    /** Opens a day of the schedule page and sets its slot through the time pickers. */
    private static void setDay(OfficeActivity office, int day, int startHour, int endHour) {
        // Idling first makes sure the schedule child fragment and its view exist.
        idle();
        ExpandableListView days = (ExpandableListView) child(office).getView().findViewById(R.id.list_schedule);
        // Expands group day so its child rows exist in the list.
        days.expandGroup(day);
        idle();
        // Converts the group's first child to the flat position getView needs; when no earlier
        // group is expanded that is day + 1, so day 2 gives 3.
        int row = days.getFlatListPosition(ExpandableListView.getPackedPositionForChild(day, 0));
        // A fresh row view is built from the adapter instead of finding an attached one; the steps
        // below rely on its start and end fields opening the time pickers.
        android.view.View slot = days.getAdapter().getView(row, null, days);
        for (int id : new int[]{R.id.edtStartTime, R.id.edtEndTime}) {
            slot.findViewById(id).performClick();
            idle();
            // Each click opens a TimePickerDialog, and the newest dialog is the one just opened.
            TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
            // Minutes are always 0, so hour 8 ends up stored as 08:00:00.
            picker.updateTime(id == R.id.edtStartTime ? startHour : endHour, 0);
            picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private static void assertSchedule(JsonArray schedules, String type, String day, String start, String end) {
        // Checks only the first schedule of the given type, and fails with the whole array when
        // none has that type.
        for (JsonElement e : schedules) {
            JsonObject s = e.getAsJsonObject();
            if (type.equals(s.get("type").getAsString())) {
                assertEquals(day, s.get("day").getAsString());
                assertEquals(start, s.get("start_time").getAsString());
                assertEquals(end, s.get("end_time").getAsString());
                return;
            }
        }
        throw new AssertionError("no " + type + " schedule in " + schedules);
    }

    private OfficeActivity openAdd(MainActivity main) {
        // On the clinics page the floating button starts OfficeActivity for a new clinic.
        main.findViewById(R.id.fab_appts).performClick();
        return Robolectric.buildActivity(OfficeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * Location and contact always get the same values, so only the name differs between clinics.
     */
    private static void fill(OfficeActivity office, String name) {
        ((EditText) office.findViewById(R.id.edtOfficeName)).setText(name);
        ((EditText) office.findViewById(R.id.edtOfficeLocation)).setText("12 Allen Avenue");
        ((EditText) office.findViewById(R.id.edtOfficeContact)).setText("0803 000 0000");
    }

    /** Types into a look-up field, waits for the stand-in's matches and picks the first. */
    private static void pick(AutoCompleteTextView field, String typed, int expected) {
        // Focus is given first so the filtered results can be shown as a drop-down.
        field.requestFocus();
        field.setText(typed);
        // Matches arrive asynchronously after typing; wait until there are any, then require
        // exactly the expected count.
        TestSupport.idleUntil(() -> field.getAdapter().getCount() > 0);
        assertEquals(expected, field.getAdapter().getCount());
        // The popup is opened so its first row can be clicked through the private mPopup
        // ListPopupWindow, which runs the same item-click path as a tap.
        field.showDropDown();
        idle();
        ((ListPopupWindow) ReflectionHelpers.getField(field, "mPopup")).performItemClick(0);
        idle();
    }

    private static void save(OfficeActivity office) {
        // Next on the main editor page saves, and the editor finishes once that save succeeds.
        shadowOf(office).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(office::isFinishing);
    }

    /**
     * title is used as the id of the navigation menu item to trigger; idling runs the page switch.
     */
    private void showPage(MainActivity main, int title) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(title, 0);
        idle();
    }

    private static String field(JsonArray offices, int index, String name) {
        return offices.get(index).getAsJsonObject().get(name).getAsString();
    }

    /**
     * The all-schedules path returns the doctor's offices with their schedules, HMOs and
     * time_interval.
     */
    private JsonArray offices() {
        return ((JsonObject) call(Request.Method.GET, DoctorApi.getAllSchedules(doctor.user.username), JsonObject.class, doctor, null))
                .getAsJsonArray("offices");
    }

    /** Signs a doctor up through the e-mailed code and stores the session as the sign-in does. */
    private UserSession signIn(String email) throws Exception {
        // The PUT asks the server to e-mail a sign-up code; lastCode reads that code back from the
        // server so the POST can complete sign-up with the same params plus the code.
        JSONObject params = new JSONObject().put("email", email).put("country_code", "NG");
        call(Request.Method.PUT, AuthApi.registerDoctor(), JsonObject.class, null, params);
        params.put("code", ApiServer.lastCode(email));
        UserSession session = (UserSession) call(Request.Method.POST, AuthApi.registerDoctor(), UserSession.class, null, params);
        // Marked as a plain user session before it is stored.
        session.is_admin = UserSession.IS_USER;
        SessionsDataSource dataSource = new SessionsDataSource(context);
        dataSource.open();
        // The session is written to the sessions database and the database is closed again before
        // any screen opens.
        dataSource.createSession(session);
        dataSource.close();
        // Caches the doctor's office list from the sign-up reply in UserSingleton.
        UserSingleton.getInstance(context).setOfficeList(session.user.username, session.user.officeList);
        return session;
    }

    private <T> Object call(int method, String url, Class<T> type, UserSession auth, JSONObject params) {
        // Holds either the reply or the VolleyError, because the error listener stores the error
        // itself; callers tell the two apart by type.
        AtomicReference<Object> into = new AtomicReference<>();
        RequestQueueSingleton.getInstance(context).addToRequestQueue(new TorneBexRequest<>(context, method, url, type,
                auth == null ? null : TorneBexHelper.generateHeaders(auth.getAuthToken()), params,
                response -> into.set(response == null ? new Object() : response), into::set));
        // A null success body is replaced by a bare Object so this wait still ends; it idles until
        // either listener has run.
        TestSupport.idleUntil(() -> into.get() != null);
        return into.get();
    }

    @Test
    public void aReusedClinicRowShowsNoHmoCountForAClinicWithoutHmos() throws Exception {
        // One clinic with one HMO and one with none, both created directly over the API.
        call(Request.Method.POST, DoctorApi.getOffice(doctor.user.username), JsonObject.class, doctor,
                new JSONObject().put("name", "Harbor clinic").put("hmos", new JSONArray().put("Harbor Care HMO")));
        call(Request.Method.POST, DoctorApi.getOffice(doctor.user.username), JsonObject.class, doctor,
                new JSONObject().put("name", "Cash clinic"));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        showPage(main, R.string.menu_clinics);
        ListView list = (ListView) main.findViewById(R.id.listview);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        // Finds the position of the HMO clinic without relying on list order; the other clinic is
        // at 1 - harbor.
        int harbor = "Harbor clinic".equals(((io.tornebex.tornebex.objects.Office) list.getAdapter().getItem(0)).name) ? 0 : 1;
        // A null convert view makes the adapter build a fresh row.
        View row = list.getAdapter().getView(harbor, null, list);
        assertEquals("Accepts 1 HMOs", ((TextView) row.findViewById(R.id.office_hmo)).getText().toString());
        // scrolling hands that row back for the clinic without HMOs
        row = list.getAdapter().getView(1 - harbor, row, list);
        // The reused row must be cleared to empty HMO text, not keep the one-HMO label.
        assertEquals("", ((TextView) row.findViewById(R.id.office_hmo)).getText().toString());
    }
}
