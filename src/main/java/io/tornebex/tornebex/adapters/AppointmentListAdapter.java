/*
 * Binds CheckedAppointment entries to rows of the appointment management list. Each row has a
 * check box, a start time split into hh:mm plus an AM or PM marker, and a name and reason line.
 * For blocked time, type B, the name and reason are replaced by a Blocked time label and the date
 * range. Other appointments show the patient name and reason. When start_time is null, the time
 * block is hidden. The public ViewHolder, kept in each row's tag, offers accessors for the check
 * box.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.CheckedAppointment;
import io.tornebex.tornebex.utils.DateUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppointmentListAdapter extends BaseAdapter {

	private final List<CheckedAppointment> mData;

	private ViewHolder viewHolder;
	private final Context mContext;

	/**
	 * Nifty view holder class.
	 */
	public static class ViewHolder {
		TextView tvTime;
		TextView tvMarker;
		RelativeLayout relTime;
		TextView tvName;
		TextView tvReason;
		CheckBox checkBox;

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}
	}

	public AppointmentListAdapter(Context context, List<CheckedAppointment>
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
			view = layoutInflater.inflate(R.layout.list_item_appointment_manage, parent, false);

			// Use the view holder pattern to reduce memory overhead from repeat findViewById calls
			viewHolder = new ViewHolder();
			viewHolder.relTime = (RelativeLayout) view.findViewById(R.id.appt_manage_time);
			viewHolder.checkBox = (CheckBox) view.findViewById(R.id.appt_manage_checkBox);
			viewHolder.tvTime = (TextView) view.findViewById(R.id.appt_manage_start_time);
			viewHolder.tvMarker = (TextView) view.findViewById(R.id.appt_manage_time_marker);
			viewHolder.tvName = (TextView) view.findViewById(R.id.appt_manage_name);
			viewHolder.tvReason = (TextView) view.findViewById(R.id.appt_manage_reason);

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		// Each entry and its appointment must be non-null: the appointment is read from the entry
		// here, and its fields are read below.
		final CheckedAppointment item = mData.get(position);
		final Appointment appt = item.appointment;
		// Set data on view holder components
		if (item != null) {
			// Set first so a row without a start time still shows them; the timed branch below may
			// overwrite them.
			viewHolder.tvName.setText(item.appointment.patient_name);
			viewHolder.tvReason.setText(item.appointment.reason);
			if(appt.start_time != null ) {
				viewHolder.relTime.setVisibility(View.VISIBLE);
				// start_time must match yyyy-MM-dd'T'HH:mm:ssZ, whose Z is a numeric offset such
				// as +0800.
				Date date = DateUtil.parseStringToDateFormat(appt.start_time,
						"yyyy-MM-dd'T'HH:mm:ssZ");
				Calendar cal = Calendar.getInstance();
				cal.setTime(date);
				// hh is the twelve-hour field, so a start at 14:30 local time shows 02:30 here and
				// PM in the marker below.
				viewHolder.tvTime.setText(DateUtil.convertDateToFormat(cal
								.getTime(),
						"hh:mm") + "");
				cal.setTime(date);
				if (cal.get(Calendar.AM_PM) == Calendar.AM) {
					viewHolder.tvMarker.setText("AM");
				} else {
					viewHolder.tvMarker.setText("PM");
				}
				// For blocked time, the reason line shows the start as MMM d and the end with its
				// time, for example Mar 4 until Mar 6 05:00 PM. Both ends are parsed with
				// DateUtil's default parser, and end_time must be set.
				if(appt.type == Appointment.Type.B) {
					viewHolder.tvName.setText("Blocked time");
					viewHolder.tvReason.setText(
							DateUtil.convertDateToFormat(
							DateUtil.parseStringToDate(appt.start_time), "MMM d"
					) + " until " +
					DateUtil.convertDateToFormat(
							DateUtil.parseStringToDate(appt.end_time), "MMM d hh:mm a"
					));
				} else {
					viewHolder.tvName.setText(appt.patient_name);
					viewHolder.tvReason.setText(appt.reason);
				}
			} else {
				// Hiding the block keeps a recycled row from showing the time of the appointment
				// it held before.
				viewHolder.relTime.setVisibility(View.GONE);
			}
		}
		return view;
	}

}
