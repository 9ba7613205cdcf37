/*
 * Drives MainActivity's appointments home page under Robolectric after TestSupport.startApi, with
 * ApptsStandIn seeding users, offices and appointments on the server before the activity is built.
 * Each test seeds data, calls start to build and idle the activity, then reaches fragments through
 * page and tab and reads rendered views with collect, texts, day and footer, which walk the live
 * view tree by id or by tag. Data loads asynchronously, so tests poll a visible condition with
 * TestSupport.idleUntil before asserting. Some tests also open AppointmentsDataSource to check
 * which days the app's local cache keeps after paging and refreshing.
 */
package io.tornebex.tornebex.main.appointments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.joda.time.Days;
import org.joda.time.LocalDate;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.TestSupport;
import io.tornebex.tornebex.db.AppointmentsDataSource;
import io.tornebex.tornebex.main.appointments.walkins.WalkinsFragment;
import io.tornebex.tornebex.main.office.members.OfficeInviteActivity;
import io.tornebex.tornebex.objects.UserSession;

/**
 * The appointments home page of MainActivity against the API stand-in: the day's list, the
 * calendar's week and month with their dots, back to today, the balance footer, a walk-in added
 * to the queue (A1-A3, A5), and an assistant with no doctor (A14).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MainApptsTest {

    /**
     * Session returned by signUp; its username builds API paths, and its balance is the expected
     * footer value.
     */
    private UserSession doctor;
    private MainActivity activity;
    /**
     * Offset in days from today to the day holding three appointments, set by doctorWithAWeek; it
     * can be negative.
     */
    private int busyDay;

    @Before
    public void setUp() throws Exception {
        // Runs before each test, ahead of every ApptsStandIn call the test makes.
        TestSupport.startApi();
    }

    /** A doctor with two clinics, two appointments today and three on another day of this week. */
    private void doctorWithAWeek() throws Exception {
        doctor = ApptsStandIn.signUp("ann@clinic.test", "D");
        ApptsStandIn.addOffice(doctor, "Lagos Clinic", "Hygeia");
        ApptsStandIn.addOffice(doctor, "Ikeja Clinic", "AXA Mansard");
        ApptsStandIn.addAppointment(doctor, 0, 10, 0, "Ada Obi");
        ApptsStandIn.addAppointment(doctor, 0, 15, 0, "Bola Ade");
        // Joda numbers Monday 1 to Sunday 7, so the modulo only changes Sunday, from 7 to 0.
        int weekday = new LocalDate().getDayOfWeek() % 7; // 0 = Sunday
        // Monday (1) gives 2, Saturday (6) gives -3 and Sunday (0) gives 3, each landing on
        // Wednesday of the same Sunday-to-Saturday week; on Wednesday 3 - 3 would be 0, which is
        // today, so the ternary picks tomorrow.
        busyDay = weekday == 3 ? 1 : 3 - weekday;         // Wednesday, or Thursday when today is Wednesday
        // The three are added out of time order (14:00, 9:00, 11:30), so the list assertion after
        // the click shows the rows sorted by start time.
        ApptsStandIn.addAppointment(doctor, busyDay, 14, 0, "Chi Eze");
        ApptsStandIn.addAppointment(doctor, busyDay, 9, 0, "Dayo Ola");
        ApptsStandIn.addAppointment(doctor, busyDay, 11, 30, "Efe Uko");
        // The count 2 matches the two offices added above.
        ApptsStandIn.loadOffices(doctor.user.username, 2);
    }

    private void start() {
        // setup() takes the activity through create, start and resume; idle then runs what those
        // steps posted.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    /** Runs the main looper, frames included. */
    private static void idle() {
        // With Robolectric's paused looper, idleFor moves the main clock 100 ms ahead, so delayed
        // posts falling in that window run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private Fragment page() {
        // The home page is whichever fragment sits in R.id.container; its tabs live in that
        // fragment's child fragment manager.
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private Fragment tab(Class<?> type) {
        for (Fragment f : page().getChildFragmentManager().getFragments()) {
            // The first child of the type wins; null comes back while that tab has not been
            // created, which the walk-in test polls for.
            if (type.isInstance(f)) return f;
        }
        return null;
    }

    private static void collect(View v, int id, Object tag, List<View> out) {
        // An id of 0 turns id matching off and a null tag turns tag matching off. The walk is
        // depth-first, parent before children, so matches come in layout order, and a view
        // matching both is added once.
        if ((id != 0 && v.getId() == id) || (tag != null && tag.equals(v.getTag()))) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), id, tag, out);
        }
    }

    /** The texts of the views with this id in the fragment, in order. */
    private static List<String> texts(Fragment fragment, int id) {
        List<View> views = new ArrayList<>();
        collect(fragment.getView(), id, null, views);
        List<String> out = new ArrayList<>();
        // Each match is cast to TextView, so an id used on a non-text view throws
        // ClassCastException.
        for (View v : views) out.add(((TextView) v).getText().toString());
        return out;
    }

    /** The day's cell on the calendar page shown. */
    private View day(LocalDate date) {
        ViewPager pager = tab(ApptsFragment.class).getView().findViewById(R.id.months_infinite_pager);
        List<View> cells = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            // ViewPager keeps neighbour pages attached beside the current one. Only the page whose
            // left edge is within 2 px of the scroll offset is on screen, so a cell tagged with
            // the same date on an attached neighbour is not picked.
            if (Math.abs(page.getLeft() - pager.getScrollX()) < 2) collect(page, 0, date, cells);
        }
        // Throws IndexOutOfBoundsException when the page on screen has no cell tagged with this
        // date.
        return cells.get(0);
    }

    /** The balance footer's text, once the list is scrolled to its end. */
    private static List<String> footer(Fragment list) {
        RecyclerView rows = list.getView().findViewById(R.id.recycler_view);
        // RecyclerView only creates views for rows it lays out, so scrolling to the last adapter
        // position lets the footer row be bound before texts reads it.
        rows.scrollToPosition(rows.getAdapter().getItemCount() - 1);
        idle();
        return texts(list, R.id.appt_balance);
    }

    private static String dots(View cell) {
        return ((TextView) cell.findViewById(R.id.calendar_day_dots)).getText().toString();
    }

    @Test
    public void todaysListAnotherDayWeekAndMonthWithDotsAndBackToToday() throws Exception {
        doctorWithAWeek();
        start();
        Fragment list = tab(ApptsFragment.class);
        // Rows appear only after the fetch, so the test waits for both of today's names.
        TestSupport.idleUntil(() -> texts(list, R.id.appt_name).size() == 2);
        assertEquals(List.of("Ada Obi", "Bola Ade"), texts(list, R.id.appt_name));
        // 15:00 shows as 03:00 with a PM marker: a 12-hour clock with a zero-padded hour.
        assertEquals(List.of("10:00", "03:00"), texts(list, R.id.appt_start_time));
        assertEquals(List.of("AM", "PM"), texts(list, R.id.appt_start_time_marker));
        // Free plan: the footer counts the slots left, as the session holds them.
        assertEquals("You have " + doctor.user.balance.appointment + " available \nappointment slots", footer(list).get(0));

        LocalDate today = new LocalDate();
        LocalDate busy = today.plusDays(busyDay);
        // One dot per appointment: three on the busy day, two today. Dots also wait on the fetch,
        // hence the poll.
        TestSupport.idleUntil(() -> dots(day(busy)).length() == 3);
        assertEquals(2, dots(day(today)).length());
        // In week mode the pager holds three attached pages of seven day numbers each, 21 in all,
        // and 21 / 3 = 7.
        assertEquals(7, texts(list, R.id.calendar_day_number).size() / 3); // week pages

        day(busy).performClick();
        TestSupport.idleUntil(() -> texts(list, R.id.appt_name).size() == 3);
        // The order is 9:00, 11:30, 14:00, not the order in which the appointments were added.
        assertEquals(List.of("Dayo Ola", "Efe Uko", "Chi Eze"), texts(list, R.id.appt_name));
        View fabToday = page().getView().findViewById(R.id.fab_back);
        // Choosing a day other than today shows fab_back, which the test later uses to come back.
        assertEquals(View.VISIBLE, fabToday.getVisibility());

        // Month: the whole month on the page, the same dots.
        list.getView().findViewById(R.id.calendar_toggle).performClick();
        idle();
        // Month mode: three attached pages of at least 28 days each.
        assertTrue(texts(list, R.id.calendar_day_number).size() >= 3 * 28);
        assertEquals(3, dots(day(busy)).length());
        assertEquals(2, dots(day(today)).length());

        fabToday.performClick();
        TestSupport.idleUntil(() -> texts(list, R.id.appt_name).size() == 2);
        assertEquals(List.of("Ada Obi", "Bola Ade"), texts(list, R.id.appt_name));
        // After coming back, today's cell holds the selected state as well as today's rows.
        assertTrue(day(today).isSelected());
    }

    @Test
    public void aWalkInAddedFromTheWalkInsTabJoinsTheQueue() throws Exception {
        doctorWithAWeek();
        start();
        ViewPager tabs = page().getView().findViewById(R.id.pager);
        // Item 1 is the walk-ins tab; its fragment is created once the pager reaches it, so the
        // test waits for it.
        tabs.setCurrentItem(1);
        TestSupport.idleUntil(() -> tab(WalkinsFragment.class) != null);

        page().getView().findViewById(R.id.fab_appts).performClick();
        idle();
        // The add options dialog is found by its tag "options-add". Its first option reads
        // add_walkin here because the walk-ins tab is current.
        DialogFragment options = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("options-add");
        assertEquals(activity.getString(R.string.add_walkin),
                ((TextView) options.getView().findViewById(R.id.options_add_appointment)).getText().toString());
        options.getView().findViewById(R.id.options_add_appointment).performClick();

        // Robolectric records started intents instead of launching them, so the test builds the
        // add screen from the recorded intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AddAppointmentActivity.class.getName(), next.getComponent().getClassName());
        AddAppointmentActivity add = Robolectric.buildActivity(AddAppointmentActivity.class, next).setup().get();
        idle();
        View form = add.findViewById(R.id.container);
        ((EditText) form.findViewById(R.id.appt_name)).setText("Gozie Nwa");
        ((EditText) form.findViewById(R.id.appt_email)).setText("gozie@mail.test");
        ((EditText) form.findViewById(R.id.appt_mobile)).setText("08039876543");
        // action_next submits the form, and the activity finishes once the add is done.
        shadowOf(add).clickMenuItem(R.id.action_next);
        TestSupport.idleUntil(add::isFinishing);

        Fragment queue = tab(WalkinsFragment.class);
        // The queue tab picks up the new walk-in on its own.
        TestSupport.idleUntil(() -> texts(queue, R.id.appt_name).contains("Gozie Nwa"));
        // The server holds exactly one walk-in, the one just added.
        assertEquals(1, ApptsStandIn.call("GET", "/doctor/" + doctor.user.username + "/walkin", doctor, null)
                .getAsJsonArray("walkins").size());
    }

    @Test
    public void upgradeOnTheBalanceFooterOpensThePlans() throws Exception {
        doctorWithAWeek();
        start();
        Fragment list = tab(ApptsFragment.class);
        // footer scrolls and idles on every poll, so the condition also gives the footer row time
        // to be bound.
        TestSupport.idleUntil(() -> footer(list).size() == 1);
        List<View> buttons = new ArrayList<>();
        collect(list.getView(), R.id.appt_btnUpgrade, null, buttons);
        assertEquals(View.VISIBLE, buttons.get(0).getVisibility());
        buttons.get(0).performClick();
        idle();
        // The upgrade button adds a fragment tagged "billing-fragment" to the activity.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("billing-fragment"));
    }

    @Test
    public void anAssistantWithNoDoctorIsSentToInviteStaff() throws Exception {
        // Only an "A" sign-up: no office or appointment is added and loadOffices is not called.
        UserSession admin = ApptsStandIn.signUp("sam@clinic.test", "A");
        start();
        View home = page().getView();
        // The no-doctor layout takes the place of the tab pager.
        assertEquals(View.VISIBLE, home.findViewById(R.id.main_no_doctor_layout).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.pager).getVisibility());

        home.findViewById(R.id.fab_appts).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(OfficeInviteActivity.class.getName(), next.getComponent().getClassName());
        // The invite screen receives the slug of the first office in the assistant's officeList.
        assertEquals(admin.user.officeList.get(0).slug, next.getStringExtra(OfficeInviteActivity.OFFICE_SLUG));
    }

    /** How many days each calendar page in the pager shows. */
    private List<Integer> pageSizes() {
        ViewPager pager = tab(ApptsFragment.class).getView().findViewById(R.id.months_infinite_pager);
        List<Integer> sizes = new ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            List<View> days = new ArrayList<>();
            // Counts day numbers on every attached page, whether or not it is the one on screen.
            collect(pager.getChildAt(i), R.id.calendar_day_number, null, days);
            sizes.add(days.size());
        }
        return sizes;
    }

    @Test
    public void everyCalendarPageTurnsToMonths() throws Exception {
        doctorWithAWeek();
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> texts(list, R.id.appt_name).size() == 2);

        list.getView().findViewById(R.id.calendar_toggle).performClick();
        idle();
        // Three attached pages, the current one and both neighbours, and all of them are in month
        // mode.
        assertEquals(3, pageSizes().size());
        for (int days : pageSizes()) assertTrue(days >= 28);   // the previous month's page too
    }

    /** The doctor's appointments the app holds for the day, days from today. */
    private List<?> cached(int days) throws Exception {
        AppointmentsDataSource cache = new AppointmentsDataSource(activity);
        cache.open();
        try {
            // at(days, 12, 0) gives noon of the day that many days from today as the lookup time.
            // finally closes the cache even when the query throws.
            return cache.getAppointments(doctor.user.username, ApptsStandIn.at(days, 12, 0));
        } finally {
            cache.close();
        }
    }

    @Test
    public void theNextMonthsAppointmentsJoinTheCacheBesideThisMonths() throws Exception {
        doctorWithAWeek();
        // Joda's plusMonths keeps the day of the month and clamps to the month's end, so 15 March
        // to 15 April gives 31 days.
        int nextMonth = Days.daysBetween(new LocalDate(), new LocalDate().plusMonths(1)).getDays();
        ApptsStandIn.addAppointment(doctor, nextMonth, 10, 0, "Femi Ojo");
        start();
        Fragment list = tab(ApptsFragment.class);
        TestSupport.idleUntil(() -> texts(list, R.id.appt_name).size() == 2);
        // Today's two appointments are already in the cache once the list shows them.
        assertEquals(2, cached(0).size());

        list.getView().findViewById(R.id.calendar_toggle).performClick();
        idle();
        ViewPager pager = list.getView().findViewById(R.id.months_infinite_pager);
        // One page forward in month mode shows next month; the test then waits until its one
        // appointment reaches the cache.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        TestSupport.idleUntil(() -> cachedCount(nextMonth) == 1);
        // This month's days are still cached, so next month's entries join them rather than
        // replacing them.
        assertEquals(2, cached(0).size());
        assertEquals(3, cached(busyDay).size());
    }

    /**
     * Rethrows checked exceptions unchecked, so the lambda conditions passed to idleUntil can call
     * it.
     */
    private int cachedCount(int days) {
        try {
            return cached(days).size();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void pullingToRefreshTheDayKeepsTheOtherDaysCached() throws Exception {
        doctorWithAWeek();
        start();
        Fragment list = tab(ApptsFragment.class);
        // Waits for the busy day's cache too, so the refresh starts with three cached days.
        TestSupport.idleUntil(() -> texts(list, R.id.appt_name).size() == 2 && cachedCount(busyDay) == 3);
        // Added on the server after the first load, so the local cache can only learn of it
        // through a refresh.
        ApptsStandIn.addAppointment(doctor, 0, 17, 0, "Gbenga Ali");

        SwipeRefreshLayout refresh = list.getView().findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Today's cached count reaches three only once the refresh has fetched the new
        // appointment.
        TestSupport.idleUntil(() -> cachedCount(0) == 3);
        // The refresh of one day leaves the busy day's three cached entries in place.
        assertEquals(3, cached(busyDay).size());
    }
}
