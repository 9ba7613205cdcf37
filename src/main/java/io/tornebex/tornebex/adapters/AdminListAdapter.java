/*
 * Shows admin users with a name, an email and a remove button. A tap on the button hands the row's
 * User to the AdapterCallback given by the owner. A user with both first and last name shows the
 * full name above the email. Otherwise the email moves to the name line and a waiting message
 * fills the second line. Rows are recycled through a ViewHolder kept in each row's tag.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.User;

import java.util.List;

public class AdminListAdapter extends BaseAdapter {

	private final List<User> mData;

	private ViewHolder viewHolder;
	private final Context mContext;
	/**
	 * Receives remove taps. The adapter never changes mData itself, so the owner must update the
	 * list and refresh it.
	 */
	private AdapterCallback listener;

	/**
	 * Nifty view holder class.
	 */
	static class ViewHolder {
		TextView tvName;
		TextView tvEmail;
		Button btnRemove;
	}

	public AdminListAdapter(Context context, List<User> data, 
			AdapterCallback callback) {
		mContext = context;
		mData = data;
		this.listener = callback;
	}

	public interface AdapterCallback {
		public void onRemoveItem(User u);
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
			view = layoutInflater.inflate(R.layout.list_item_admin, parent, false);

			// Use the view holder pattern to reduce memory overhead from repeat findViewById calls
			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) view.findViewById(R.id.admin_name);
			viewHolder.tvEmail = (TextView) view.findViewById(R.id.admin_email);
			viewHolder.btnRemove = (Button) view.findViewById(R.id.admin_remove);

			view.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) view.getTag();
		}

		final User item = mData.get(position);
		// Set data on view holder components
		if (item != null) {
			// Both names must be non-empty to show the full name; with only one of them, the email
			// and the waiting text are shown. Neither name may be null, since isEmpty is called on
			// both.
			if(!item.first_name.isEmpty() && !item.last_name.isEmpty()) {
				viewHolder.tvName.setText(item.first_name + " " +
						item.last_name);
				viewHolder.tvEmail.setText(item.email);
			} else {
				viewHolder.tvName.setText(item.email);
				viewHolder.tvEmail.setText(mContext.getString(R.string
						.admin_still_waiting));
			}
			// A new listener is set on every bind, so a recycled row's button reports the user now
			// bound to it rather than an earlier one.
			viewHolder.btnRemove.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					listener.onRemoveItem(item);
				}
			});
		}
		return view;
	}
}
