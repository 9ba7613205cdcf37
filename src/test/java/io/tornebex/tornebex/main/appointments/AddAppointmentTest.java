/*
 * Exercises AddAppointmentActivity under Robolectric against a stub API server, as a doctor whose
 * account, two clinics and one booked appointment setUp creates over HTTP through ApptsStandIn.
 * The activity swaps fragments in one container as rows are tapped: the form, then the location,
 * HMO, reason, calendar and duration pickers. shown() idles the main looper and returns whichever
 * fragment is current, and view() looks ids up inside it, so every lookup sees the screen after
 * pending transactions. pick and menu save a picker and go back to the form. Outcomes are checked
 * on the views and by reading the doctor's appointments or walk-ins back from the server.
 */
package io.tornebex.tornebex.main.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.bus.UpdateWalkinsEvent;
import io.tornebex.tornebex.main.SelectHmoListFragment;
import io.tornebex.tornebex.main.common.DurationListFragment;
import io.tornebex.tornebex.main.common.LocationListFragment;
import io.tornebex.tornebex.main.common.MultilineTextFragment;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.views.ScheduleView;
import io.tornebex.tornebex.views.ToggleButtonGroupTableLayout;

/**
 * Adding an appointment (A4) through AddAppointmentActivity against the API stand-in, as a doctor
 * with two clinics: every row of the form, a free slot, a patient found by search.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAppointmentTest {

    /**
     * Signed-up doctor whose session the activity is opened with and whose server data the
     * assertions read.
     */
    private UserSession doctor;
    /**
     * Set by open, or directly in the walk-in test; shown, menu and the lookups all go through it.
     */
    private AddAppointmentActivity activity;

    @Before
    public void setUp() throws Exception {
        TestSupport.startApi();
        doctor = ApptsStandIn.signUp("ann@clinic.test", "D");
        ApptsStandIn.addOffice(doctor, "Lagos Clinic", "Hygeia");
        ApptsStandIn.addOffice(doctor, "Ikeja Clinic", "AXA Mansard");
        // Waits until the app's cache holds both clinics, so the location and HMO pickers can list
        // them.
        ApptsStandIn.loadOffices(doctor.user.username, 2);
        // A patient seen before (searchable), whose visit takes tomorrow's 09:00 slot.
        ApptsStandIn.addAppointment(doctor, 1, 9, 0, "Maria Santos");
    }

    private void open(int type) {
        // The extras carry the session, the user whose schedule is edited, and whether an
        // appointment or a walk-in is being added.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAppointmentActivity.class)
                .putExtra("user_session", doctor)
                .putExtra("intent_user", doctor.user.username)
                .putExtra("appointment-type", type);
        ActivityController<AddAppointmentActivity> controller = Robolectric.buildActivity(AddAppointmentActivity.class, intent);
        activity = controller.setup().get();
        idle();
    }

    /** Runs the main looper, frames included. */
    private static void idle() {
        // Advances the paused main looper's clock by 100 ms and runs whatever falls due, including
        // queued fragment transactions and posted frames.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment shown() {
        idle();
        // The form and each picker replace one another in R.id.container, so the current fragment
        // is looked up fresh on every call.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private <T extends View> T view(int id) {
        // Views found here belong to the fragment shown now. One held from an earlier form is
        // stale once a picker has replaced it.
        return shown().getView().findViewById(id);
    }

    private void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Checks a row of the list page shown and saves it. */
    private void pick(String text) {
        ListView list = shown().getView().findViewById(android.R.id.list);
        ListAdapter adapter = list.getAdapter();
        // Every row whose item equals text is checked, so duplicates would all be checked. If
        // nothing matches, no row is checked and save still runs.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (text.equals(adapter.getItem(i))) list.setItemChecked(i, true);
        }
        menu(R.id.action_save);
    }

    /**
     * Depth-first walk, root included, collecting every view whose tag equals the one given. Day
     * cells are tagged with LocalDate and slots with Date, and both compare by value.
     */
    private static void collect(View v, Object tag, List<View> out) {
        if (tag.equals(v.getTag())) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), tag, out);
        }
    }

    private View tagged(Object tag) {
        List<View> found = new ArrayList<>();
        collect(shown().getView(), tag, found);
        // Null while nothing carries the tag yet, which lets idleUntil poll until a slot appears.
        return found.isEmpty() ? null : found.get(0);
    }

    @Test
    public void appointmentAddedThroughEveryRowWithAFreeSlotAndAPatientFoundBySearch() throws Exception {
        open(AddAppointmentFragment.TYPE_APPOINTMENT);

        // Patient: typed, found at the stand-in, picked; her e-mail and mobile number come with her.
        AutoCompleteTextView name = view(R.id.appt_name);
        name.requestFocus();
        name.setText("mar");
        // The suggestion adapter fills only after the search reply arrives; one match is expected.
        TestSupport.idleUntil(() -> name.getAdapter().getCount() == 1);
        name.showDropDown();
        idle();
        // mPopup is the private ListPopupWindow inside AutoCompleteTextView. Clicking its first
        // item picks the suggestion as a tap would.
        ListPopupWindow suggestions = ReflectionHelpers.getField(name, "mPopup");
        suggestions.performItemClick(0);
        assertEquals("Maria Santos", name.getText().toString());
        assertEquals("maria.santos@mail.test", ((EditText) view(R.id.appt_email)).getText().toString());

        view(R.id.appt_list_location).performClick();
        assertTrue(shown() instanceof LocationListFragment);
        pick("Ikeja Clinic");
        assertEquals("Ikeja Clinic", ((TextView) view(R.id.appt_list_location_value)).getText().toString());

        view(R.id.appt_hmo).performClick();
        assertTrue(shown() instanceof SelectHmoListFragment);
        pick("AXA Mansard");
        assertEquals("AXA Mansard", ((EditText) view(R.id.appt_hmo)).getText().toString());
        ((EditText) view(R.id.appt_hmo_number)).setText("AXA-77");

        view(R.id.appt_list_reason).performClick();
        assertTrue(shown() instanceof MultilineTextFragment);
        ((EditText) view(R.id.edtValue)).setText("Follow-up on blood pressure");
        menu(R.id.action_save);
        assertEquals("Follow-up on blood pressure", ((TextView) view(R.id.appt_list_reason_value)).getText().toString());

        // Date and time: tomorrow in the month calendar; 09:00 is taken, 09:30 is free.
        view(R.id.appt_list_date).performClick();
        assertTrue(shown() instanceof AppointmentScheduleFragment);
        // Tomorrow's day cell is found by equality with a LocalDate tag.
        tagged(new LocalDate().plusDays(1)).performClick();
        Date nine = ApptsStandIn.at(1, 9, 0);
        Date nineThirty = ApptsStandIn.at(1, 9, 30);
        // Slots are tagged with their start Date, and the 09:30 slot appearing shows the day has
        // loaded. The 09:00 slot must be disabled because setUp booked it.
        TestSupport.idleUntil(() -> tagged(nineThirty) != null);
        assertFalse(tagged(nine).isEnabled());
        assertEquals(activity.getString(R.string.available_ctr, 7),
                ((TextView) view(R.id.datetime_morningCtr)).getText().toString());
        ScheduleView slot = (ScheduleView) tagged(nineThirty);
        assertTrue(slot.isEnabled());
        slot.performClick();
        menu(R.id.action_next);
        assertTrue(shown() instanceof AddAppointmentFragment);

        view(R.id.appt_list_duration).performClick();
        assertTrue(shown() instanceof DurationListFragment);
        ListView durations = shown().getView().findViewById(android.R.id.list);
        // Checking a row by index and saving does what pick does by text.
        durations.setItemChecked(4, true); // 45 minutes
        menu(R.id.action_save);

        // Once with no patient name: refused on the form, nothing sent.
        // The form's views are new since the pickers replaced it.
        EditText nameAgain = view(R.id.appt_name);
        assertEquals("maria.santos@mail.test", ((EditText) view(R.id.appt_email)).getText().toString());
        nameAgain.setText("");
        // Done with an empty name must fail on the client: the error sits on the field, and the
        // server still has only setUp's appointment on that day.
        menu(R.id.action_next);
        assertNotNull(nameAgain.getError());
        assertEquals(1, ApptsStandIn.appointmentsOn(doctor, 1).size());

        nameAgain.setText("Maria Santos");
        menu(R.id.action_next);
        // The activity finishing signals the add succeeded.
        TestSupport.idleUntil(() -> activity.isFinishing());

        JsonArray day = ApptsStandIn.appointmentsOn(doctor, 1);
        assertEquals(2, day.size());
        // Index 1 is the new appointment; setUp's appointment is first.
        JsonObject added = day.get(1).getAsJsonObject();
        assertEquals("Maria Santos", added.get("patient_name").getAsString());
        // The slot picked, not one moved on by the refused first Done.
        assertEquals(ApptsStandIn.ISO.format(nineThirty), added.get("start_time").getAsString());
        assertEquals(45, added.get("duration").getAsInt());
        assertEquals("Ikeja Clinic", added.getAsJsonObject("office").get("name").getAsString());
        assertEquals("AXA Mansard", added.getAsJsonObject("hmo").get("name").getAsString());
        assertEquals("AXA-77", added.get("hmo_number").getAsString());
        assertEquals("Follow-up on blood pressure", added.get("reason").getAsString());
    }

    @Test
    public void aMobileNumberTheServerRefusesIsShownOnItsFieldAndNothingIsAdded() throws Exception {
        open(AddAppointmentFragment.TYPE_WALKIN);
        // The walk-in form has no date row.
        assertEquals(View.GONE, view(R.id.appt_list_date).getVisibility());

        ((EditText) view(R.id.appt_name)).setText("Tunde Bello");
        ((EditText) view(R.id.appt_email)).setText("tunde@mail.test");
        EditText mobile = view(R.id.appt_mobile);
        // Two digits get past the form but not the server, whose refusal comes back as the error
        // on the mobile field.
        mobile.setText("12");
        menu(R.id.action_next);
        TestSupport.idleUntil(() -> mobile.getError() != null);

        assertEquals(activity.getString(R.string.error_mobile_number), mobile.getError().toString());
        assertFalse(activity.isFinishing());
        // No walk-in was created on the server.
        assertEquals(0, ApptsStandIn.call("GET", "/doctor/" + doctor.user.username + "/walkin", doctor, null)
                .getAsJsonArray("walkins").size());
    }

    @Test
    public void aSlotTableKeepsOneSlotCheckedAcrossItsRows() {
        open(AddAppointmentFragment.TYPE_APPOINTMENT);
        view(R.id.appt_list_date).performClick();
        // The two clicked slots sit in different rows of the table. The table must report the last
        // one clicked as checked and clear the first.
        tagged(new LocalDate().plusDays(2)).performClick();
        Date eight = ApptsStandIn.at(2, 8, 0);
        Date two = ApptsStandIn.at(2, 14, 0);
        TestSupport.idleUntil(() -> tagged(two) != null);

        ToggleButtonGroupTableLayout table = view(R.id.datetime_tblSchedules);
        // The table reports -1, boxed as an Integer, while nothing is checked; afterwards it
        // reports the checked slot's Date tag.
        assertEquals(Integer.valueOf(-1), table.getCheckedRadioButtonTag());
        tagged(eight).performClick();
        tagged(two).performClick();
        assertEquals(two, table.getCheckedRadioButtonTag());
        assertFalse(((ScheduleView) tagged(eight)).isChecked());
    }

    @Test
    public void aWalkInLeftBeforeTheReplyIsAddedAndTheListsAreTold() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddAppointmentActivity.class)
                .putExtra("user_session", doctor)
                .putExtra("intent_user", doctor.user.username)
                .putExtra("appointment-type", AddAppointmentFragment.TYPE_WALKIN);
        // Built here rather than through open so the controller is kept for destroy.
        ActivityController<AddAppointmentActivity> controller = Robolectric.buildActivity(AddAppointmentActivity.class, intent).setup();
        activity = controller.get();
        ((EditText) view(R.id.appt_name)).setText("Tunde Bello");
        ((EditText) view(R.id.appt_email)).setText("tunde@mail.test");
        ((EditText) view(R.id.appt_mobile)).setText("08031234567");

        // Done, then the screen is left before the server answers.
        shadowOf(activity).clickMenuItem(R.id.action_next);
        // The screen is destroyed before the looper delivers the reply. The sticky
        // UpdateWalkinsEvent on the default EventBus shows the reply was still handled and the
        // lists were told.
        controller.pause().stop().destroy();
        TestSupport.idleUntil(() -> EventBus.getDefault().getStickyEvent(UpdateWalkinsEvent.class) != null);

        // The walk-in exists on the server despite the early exit.
        assertEquals(1, ApptsStandIn.call("GET", "/doctor/" + doctor.user.username + "/walkin", doctor, null)
                .getAsJsonArray("walkins").size());
    }
}
