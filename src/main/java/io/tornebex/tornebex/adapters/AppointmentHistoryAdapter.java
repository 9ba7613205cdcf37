/*
 * Binds past appointments to rows showing the month and day of the start, the office name and the
 * start time. Each row's start_time is parsed once into a Calendar that feeds all the date fields,
 * with the month name in the user's locale from AppUtil. Rows are recycled through a ViewHolder
 * kept in each row's tag.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.DateUtil;

import java.util.Calendar;
import java.util.List;

public class AppointmentHistoryAdapter extends BaseAdapter {

	private List<Appointment> mData;

	private ViewHolder viewHolder;
	private Context mContext;

	/**
	 * Nifty view holder class.
	 */
	static class ViewHolder {
		TextView tvMonth;
		TextView tvDate;
		TextView tvOffice;
		TextView tvMoment;
	}

	public AppointmentHistoryAdapter(Context context, List<Appointment>
			data) {
		mContext = context;
		mData = data;
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {

		if (view == null) {

			// Inflate our view
			LayoutInflater layoutInflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = layoutInflater.inflate(R.layout.list_item_appointment_history, parent, false);

			// Use the view holder pattern to reduce memory overhead from repeat findViewById calls
			viewHolder = new ViewHolder();
			viewHolder.tvMonth = (TextView) view.findViewById(R.id.appt_month);
			viewHolder.tvDate = (TextView) view.findViewById(R.id.appt_date);
			viewHolder.tvOffice = (TextView) view.findViewById(R.id.appt_history_office);
			viewHolder.tvMoment = (TextView) view.findViewById(R.id.appt_moment);

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final Appointment appt = mData.get(position);
		// Set data on view holder components
		if (appt != null) {
			Calendar cal = Calendar.getInstance();
			// start_time must parse to a date. The Calendar reads it in the device's default time
			// zone.
			cal.setTime(DateUtil.parseStringToDate(appt.start_time));
			// For a start on the 5th of March this shows March's short name in the user's locale,
			// such as Mar, and the next line shows 5.
			viewHolder.tvMonth.setText(cal.getDisplayName(Calendar.MONTH,
					Calendar.SHORT, AppUtil.getUserLocale(mContext)));
			viewHolder.tvDate.setText(cal.get(Calendar.DAY_OF_MONTH)+"");
			// Every appointment shown must have an office set.
			viewHolder.tvOffice.setText(appt.office.name);
			// The hh:mm a pattern gives a twelve-hour time followed by its AM or PM marker.
			viewHolder.tvMoment.setText("" + DateUtil.convertDateToFormat(cal.getTime(), "hh:mm a"));
		}

		return view;
	}

}
