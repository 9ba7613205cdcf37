/*
 * Shows a searchable list of recipients, each row with a checkbox, a name and an email. Two lists
 * are kept: mData, the full set, and mFilteredData, which the rows display; both start as the same
 * list. The filter scans the full list for entries whose name or email contains the typed text,
 * ignoring case. publishResults then swaps in the matching list and refreshes. getCount, getItem
 * and getView read the filtered list, while getSelectedCount counts checks across the full list.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Recipient;

import java.util.ArrayList;
import java.util.List;

public class RecipientListAdapter extends BaseAdapter implements Filterable {

	private final Context mContext;
	private List<Recipient> mData;
	/**
	 * The list the rows display; it starts as the same object as mData and is replaced by each
	 * filter result or by setFilteredData.
	 */
	private List<Recipient> mFilteredData;
	private ContactFilter mFilter = new ContactFilter();
	private ViewHolder viewHolder;

	public RecipientListAdapter(Context context, List<Recipient> mData) {
		super();
		this.mContext = context;
		this.mData = mData;
		this.mFilteredData = mData;
	}
	
	@Override
	public int getCount() {
		return mFilteredData.size();
	}

	@Override
	public Object getItem(int pos) {
		return mFilteredData.get(pos);
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	/**
	 * Counts checked recipients across the full list, not just those shown. Example: with five
	 * checked and a filter showing two of them, it still returns 5.
	 */
	public int getSelectedCount() {
		int i = 0;
		for (Recipient r : mData) {
			if (r.isChecked) {
				i++;
			}
		}
		return i;
	}
	
	public static class ViewHolder {
		CheckBox checkBox;
		TextView tvName;
		TextView tvEmail;

		public CheckBox getCheckBox() {
			return checkBox;
		}

		public void setCheckBox(CheckBox checkBox) {
			this.checkBox = checkBox;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.list_item_recipient,
					viewGroup, false);
			viewHolder = new ViewHolder();
			viewHolder.checkBox = (CheckBox) convertView
					.findViewById(R.id.recipient_check);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.recipient_name);
			viewHolder.tvEmail = (TextView) convertView
					.findViewById(R.id.recipient_email);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		Recipient item = mFilteredData.get(position);
		if (item != null) {
			// A null name puts the email in the name line; the email line is filled only when the
			// name is non-null and non-empty, so for a null name the email appears once.
			viewHolder.tvName.setText((item.name != null) ? item.name
					: item.email);
			viewHolder.tvEmail.setText(item.name != null && !item.name.isEmpty() ? item.email : "");
			// Set on every bind because a recycled row keeps the previous recipient's check state.
			viewHolder.checkBox.setChecked(item.isChecked);
		}
		
		return convertView;
	}

	@Override
	public Filter getFilter() {
		return mFilter;
	}
	
	private class ContactFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			// Lower-casing both the query and each field makes the match case-insensitive; an
			// empty query matches every entry, since contains("") is true.
			String strFilter = constraint.toString().toLowerCase();
			FilterResults filterResults = new FilterResults();
			// Filtering always starts from the full list, so narrowing and then widening the query
			// brings entries back.
			final List<Recipient> list = mData;

			int count = list.size();
			// Sized to the full count, the most matches possible.
			final List<Recipient> filteredList = new ArrayList<Recipient>(count);

			Recipient r = null;
			for (int i = 0; i < count; i++) {
				r = list.get(i);
				if ((r.name != null && r.name.toLowerCase().contains(strFilter))
						|| r.email.toLowerCase().contains(strFilter)) {
					filteredList.add(r);
				}
			}
			filterResults.values = filteredList;
			filterResults.count = filteredList.size();

			return filterResults;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			// Filter calls this on the UI thread after performFiltering; swapping the list and
			// notifying redraws the rows.
			mFilteredData = (List<Recipient>) results.values;
			notifyDataSetChanged();
		}

	}

	public List<Recipient> getFilteredData() {
		return mFilteredData;
	}

	/**
	 * Replaces the displayed list without notifying, so the rows refresh only once the adapter is
	 * notified.
	 */
	public void setFilteredData(List<Recipient> mFilteredData) {
		this.mFilteredData = mFilteredData;
	}
	
}
