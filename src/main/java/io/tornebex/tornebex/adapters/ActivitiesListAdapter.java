/*
 * Binds Notification items to rows showing the message and how long ago it was created. getView
 * reuses recycled rows through a ViewHolder kept in each row's tag.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Notification;
import io.tornebex.tornebex.utils.DateUtil;

import java.util.Date;
import java.util.List;

public class ActivitiesListAdapter extends BaseAdapter {

	private final List<Notification> mData;

	/**
	 * Reassigned on every getView call to the holder of the row being bound; it carries nothing
	 * between calls.
	 */
	private ViewHolder viewHolder;
	private final Context mContext;
	/**
	 * Reference time for every row, set once in the constructor. Relative times are measured
	 * against it, so they do not advance while this adapter lives.
	 */
	private Date date;

	/**
	 * Nifty view holder class.
	 */
	static class ViewHolder {
		TextView tvNotification;
		TextView tvMoment;
	}

	public ActivitiesListAdapter(Context context, List<Notification>
			data) {
		mContext = context;
		// The list reference is kept as given, so changes made by the owner appear after
		// notifyDataSetChanged.
		mData = data;
		date = new Date();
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
			view = layoutInflater.inflate(R.layout.list_item_activity, parent, false);

			// Use the view holder pattern to reduce memory overhead from repeat findViewById calls
			viewHolder = new ViewHolder();
			viewHolder.tvNotification = (TextView) view.findViewById(R.id.activities_message);
			viewHolder.tvMoment = (TextView) view.findViewById(R.id.activities_moment);

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}
		Notification item = mData.get(position);
		// Set data on view holder components
		if (item != null) {
			viewHolder.tvNotification.setText(item.message);
			// created_on is parsed and compared with the reference date, with seconds as the
			// smallest unit. For example, a notification 90 seconds older than the adapter shows
			// as 1 minute ago.
			viewHolder.tvMoment.setText(DateUtils.getRelativeTimeSpanString
					(DateUtil
					.parseStringToDate(item.created_on).getTime(), date
							.getTime(),
					DateUtils.SECOND_IN_MILLIS));
		}
		return view;
	}
}
