package io.tornebex.tornebex.modules.collapsible;

import android.view.View;

import io.tornebex.tornebex.modules.collapsible.manager.CalendarManager;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.Date;

/**
 * Subclasses must implement onSelectDate and onSelectDateRange. The other callbacks do nothing by
 * default, except onCalendarToggle, which logs.
 */
public abstract class CalendarListener {

	/**
	 * needRefresh is true when the date was set through CalendarFragment.setSelectedDate and false
	 * when it was tapped.
	 */
	public abstract void onSelectDate(Date date, boolean needRefresh);

	public void onCalendarViewCreated() {

	}

	/**
	 * Called when the calendar swipes to another page
	 */
	public void onCalendarChangePage(Date newMonthDate) {

	}

	/**
	 * Called when the calendar is toggled to another state (MONTH/WEEK)
	 */
	public void onCalendarToggle(CalendarManager.State newState) {
		LogUtil.d("Changed toggle " + newState.toString());
	}

	/**
	 * Called when a date range is selected
	 */
	public abstract void onSelectDateRange(Date d1, Date d2);

	public void onLongClickDate(Date date, View view) {

	}

}
