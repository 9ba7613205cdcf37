/*
 * Binds each Office in the supplied list to a row inflated from list_item_office. getView reuses a
 * recycled row when one is passed in, taking its cached TextViews from the row's tag. Otherwise it
 * inflates a new row and stores its TextViews there, then fills those views from the Office at
 * that position. Count and item lookups read the same list object handed to the constructor, which
 * is also the list given to ArrayAdapter.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Office;

import java.util.List;

public class OfficeListAdapter extends ArrayAdapter<Office> {

	private final Context mContext;
	private final List<Office> mData;
	/**
	 * Holds the holder of the row most recently bound; getView reassigns it on every call, so it
	 * carries nothing from one row to the next.
	 */
	private ViewHolder viewHolder;

	public OfficeListAdapter(Context context, List<Office> data) {
		// Resource id 0 is passed because getView below inflates its own layout, so ArrayAdapter's
		// default row creation is never used.
		super(context, 0, data);
		this.mContext = context;
		this.mData = data;
	}

	/**
	 * Caches a row's TextViews so a recycled row skips the findViewById lookups.
	 */
	static class ViewHolder {
		TextView tvName, tvLocation, tvContact, tvCity, tvState, tvDuration, tvSchedule, tvHmo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A null convertView means there is no recycled row, so one is inflated and its views are
		// cached in its tag; otherwise the tag already holds the cached holder.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					
			// Passing the parent with attachToRoot false applies the XML layout params while
			// leaving it to the list to add the row.
			convertView = inflater.inflate(R.layout.list_item_office, parent,
					false);
			
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.office_name);
			viewHolder.tvLocation = (TextView) convertView
					.findViewById(R.id.office_location);
			viewHolder.tvContact = (TextView) convertView
					.findViewById(R.id.office_contact);
			viewHolder.tvCity = (TextView) convertView
					.findViewById(R.id.office_city);
			viewHolder.tvState = (TextView) convertView
					.findViewById(R.id.office_state);
			viewHolder.tvDuration = (TextView) convertView
					.findViewById(R.id.office_duration);
			viewHolder.tvSchedule = (TextView) convertView
					.findViewById(R.id.office_schedule);
			viewHolder.tvHmo = (TextView) convertView
					.findViewById(R.id.office_hmo);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Office item = mData.get(position);
		// A null entry leaves the row showing whatever a recycled row last held.
		if (item != null) {
			viewHolder.tvName.setText(item.name);
			viewHolder.tvLocation.setText(item.location);
			
			// Visibility is set in both branches because a recycled row may have hidden the field
			// for an earlier office.
			if (item.city == null) {
				viewHolder.tvCity.setVisibility(View.GONE);
			} else {
				viewHolder.tvCity.setVisibility(View.VISIBLE);
				viewHolder.tvCity.setText(item.city);
			}
			
			if (item.state == null) {
				viewHolder.tvState.setVisibility(View.GONE);
			} else {
				viewHolder.tvState.setVisibility(View.VISIBLE);
				viewHolder.tvState.setText(item.state);
			}
			viewHolder.tvContact.setText(item.contact_number);
			// With null schedules the schedule text is not touched.
			if (item.schedules != null) {
				viewHolder.tvSchedule.setText(Office.getSchedValue(mContext,
						item.schedules, null));
			}
			
			// For example, a time_interval of 15 reads as 15-minute appointments.
			viewHolder.tvDuration.setText(item.time_interval + "-minute appointments");
			
			// An office with three HMOs reads Accepts 3 HMOs; a null or empty list clears the text
			// so a recycled row shows nothing here.
			if (item.hmos != null && item.hmos.size() != 0) {
				viewHolder.tvHmo.setText("Accepts " + item.hmos.size() + " HMOs");
			} else {
				viewHolder.tvHmo.setText("");
			}
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return mData.size();
	}
	
	@Override
	public Office getItem(int position) {
		return mData.get(position);
	}
	
	@Override
	public long getItemId(int position) {
		// The position itself serves as the id, so an id is not tied to a particular office.
		return position;
	}
}
