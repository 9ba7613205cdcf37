/*
 * Lets a user edit time slots grouped by day in an expandable list. Group keys are day integers in
 * mListDataHeader, and mListDataChild maps each key to that day's Schedule list; both are the
 * caller's collections, and the adapter changes them in place. The add icon on a day header
 * appends a 00:00 to 00:00 slot, and a row's delete button removes its slot. Tapping a start or
 * end field opens a TimePickerFragment, whose callback writes the chosen time as HH:mm into the
 * Schedule. Each edit calls notifyDataSetChanged, and the caller reads the result back through
 * getmListDataChild or getChildHashMap.
 */
package io.tornebex.tornebex.adapters;

import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.dialogs.TimePickerFragment;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.SchedType;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class ScheduleExpandableListAdapter extends BaseExpandableListAdapter {

	private List<Integer> mListDataHeader;
	private Map<Integer, List<Schedule>> mListDataChild;
	/**
	 * Each slot added from a header is tagged with this type's string form.
	 */
	private final SchedType type;
	private Context mContext;
	private FragmentManager mFragmentManager;

	/**
	 * Shared by all pickers; it is cleared when a picker opens and set after that picker's first
	 * callback.
	 */
	private boolean timeDialogFlag;

	public ScheduleExpandableListAdapter(Context context,
			FragmentManager fragmentManager, List<Integer> listDataHeader,
			Map<Integer, List<Schedule>> listChildData, SchedType type) {
		this.timeDialogFlag = false;
		this.mContext = context;
		this.mFragmentManager = fragmentManager;
		this.mListDataHeader = listDataHeader;
		this.mListDataChild = listChildData;
		this.type = type;
	}

	public List<Integer> getGroupParent() {
		return this.mListDataHeader;
	}

	public Map<Integer, List<Schedule>> getmListDataChild() {
		return this.mListDataChild;
	}

	@Override
	public int getGroupCount() {
		return this.mListDataHeader.size();
	}

	/**
	 * Looks up the day key at this position, then that key's list, so each header key needs an
	 * entry in the map.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return this.mListDataChild.get(this.mListDataHeader.get(groupPosition))
				.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return this.mListDataHeader.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosititon) {
		return this.mListDataChild.get(this.mListDataHeader.get(groupPosition))
				.get(childPosititon);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	/**
	 * The child's position within its group serves as its id.
	 */
	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {

		// The header value is a day number, which Day.of turns into the displayed day name.
		int headerId = ((Integer) getGroup(groupPosition));
		String headerTitle = Day.of(headerId).toDayString(mContext);
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) this.mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_group_sched, null);

		}
		// The tag is the day key as a string, not a view holder.
		convertView.setTag(getGroup(groupPosition).toString());
		TextView txtListChild = (TextView) convertView
				.findViewById(R.id.list_header_title);
		txtListChild.setText(headerTitle);

		ImageView addChild = (ImageView) convertView
				.findViewById(R.id.list_add);
		// A new listener is set on each bind, replacing the one left from whatever group this
		// recycled view showed before.
		addChild.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) { 
				Day day = Day.of(headerId);
				// The slot is built from the day's value and the adapter's type, and both ends
				// start at 00:00 until a time is picked.
				Schedule sched = new Schedule(day.getValue(), type.toString());
				sched.start_time = "00:00";
				sched.end_time = "00:00";
				mListDataChild.get(
						mListDataHeader.get(groupPosition)).add(sched);
				notifyDataSetChanged();
		    }
		});
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		final Schedule schedule = (Schedule) getChild(groupPosition,
				childPosition);
		// No view holder is used, so the views are looked up again on every bind.
		LayoutInflater inflater = (LayoutInflater) this.mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_item_sched, null);
		}
		
		ImageButton delete = (ImageButton) convertView
				.findViewById(R.id.delete_child);
		// groupPosition and childPosition are captured at bind time; the notifyDataSetChanged
		// after a removal rebinds the rows so later slots get their new positions.
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				List<Schedule> child = mListDataChild.get(mListDataHeader.get(groupPosition));
				child.remove(childPosition);
				notifyDataSetChanged();
			}
		});
		EditText edtStartTime = (EditText) convertView
				.findViewById(R.id.edtStartTime);

		EditText edtEndTime = (EditText) convertView
				.findViewById(R.id.edtEndTime);

		// Stored times are HH:mm; the fields show what DateUtil.convertToHourFormat makes of them.
		edtStartTime.setText(DateUtil.convertToHourFormat(schedule.start_time));
		edtEndTime.setText(DateUtil.convertToHourFormat(schedule.end_time));
		
		edtStartTime.setOnClickListener(setupDateSelectListener(schedule,groupPosition, childPosition, true));
		edtEndTime.setOnClickListener(setupDateSelectListener(schedule, groupPosition, childPosition, false));

		return convertView;
	}
	
	/**
	 * Builds the click listener for one time field. It reads the field's current text, opens a
	 * picker at that time, and writes the picked time to the start or end of the slot at the given
	 * positions.
	 */
	public View.OnClickListener setupDateSelectListener(final Schedule schedule, final int groupPosition, final int childPosition, final boolean isStartTime) {
		return new View.OnClickListener() {

			@Override
			public void onClick(final View v) {

				String time = ((EditText) v).getText().toString();
				Calendar cal = Calendar.getInstance();
				int hour = 0;
				int min = 0;

				// Empty or unparsable text leaves the picker at 00:00; otherwise the parsed
				// 24-hour hour and the minute seed it.
				if (!time.isEmpty() && DateUtil.parseTime(time) != null) {
					cal.setTime(DateUtil.parseTime(time));
					hour = cal.get(Calendar.HOUR_OF_DAY);
					min = cal.get(Calendar.MINUTE);
				}

				TimePickerFragment timePicker = TimePickerFragment.newInstance(hour, min);
				// Cleared before the dialog shows, so this picker's first callback is applied even
				// if an earlier picker set the flag.
				timeDialogFlag = false;
				timePicker.setCallBack(new TimePickerDialog.OnTimeSetListener() {
					@Override
					public void onTimeSet(TimePicker view, int hour, int minute) {
						// The callback may fire more than once per dialog; only the first call is applied
						if (!timeDialogFlag) {

							SimpleDateFormat dateFrmOut = new SimpleDateFormat(
									"HH:MM");

							LogUtil.d(" hour=" + hour);

							// The chosen hour and minute are set on the current date and formatted
							// with HH:mm, so hour 9 and minute 5 give 09:05.
							Calendar mCalendar = Calendar.getInstance();
							mCalendar.set(Calendar.HOUR_OF_DAY, hour);
							mCalendar.set(Calendar.MINUTE, minute);
							SimpleDateFormat trueFormat = new SimpleDateFormat(
									"HH:mm");

							String timeValue = trueFormat.format(mCalendar
									.getTime());
							// The slot is fetched again by position when the callback runs, rather
							// than using the one captured when the listener was built.
							Schedule schedule = (Schedule) getChild(groupPosition,
								childPosition);
							if (isStartTime) {
								schedule.start_time = timeValue;
							} else {
								schedule.end_time = timeValue;
							}
							notifyDataSetChanged();
						}
						timeDialogFlag = true;
					}
				});
				timePicker.show(mFragmentManager, "timepicker");
			}
		};
	}
	
	/**
	 * Returns the same map as getmListDataChild.
	 */
	public Map<Integer, List<Schedule>> getChildHashMap() {
		return this.mListDataChild;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

}
