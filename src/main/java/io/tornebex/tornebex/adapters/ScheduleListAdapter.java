/*
 * Displays a flat list of Schedule entries in a RecyclerView; each row shows a day symbol, a start
 * time, an end time and a remove button. Each ViewHolder forwards remove clicks, with its current
 * adapter position, to a callback created in onCreateViewHolder. That callback deletes the entry
 * from the shared list, animates the removal and passes the list to the ScheduleUpdateListener.
 * The adapter keeps and changes the list it was given, so the listener receives that same list
 * object.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.List;

public class ScheduleListAdapter extends RecyclerView.Adapter<ScheduleListAdapter.ViewHolder> {

    private List<Schedule> mData;
    private UserSession userSession;
    private Context mContext;
    /**
     * Told after each removal, with the list as it stands after the change.
     */
    private ScheduleListAdapter.ScheduleUpdateListener mListener;

    public ScheduleListAdapter(Context mContext, UserSession userSession, List<Schedule> data, ScheduleUpdateListener listener) {
        this.mContext = mContext;
        this.userSession = userSession;
        this.mData = data;
        this.mListener = listener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        public TextView tvDay;
        public TextView tvStartTime;
        public TextView tvEndTime;
        public ImageButton btnRemove;
        /**
         * Set to the bind position; remove clicks use getAdapterPosition instead, which stays
         * current after earlier rows are removed.
         */
        public int mPosition;
        /**
         * Receives this row's remove taps.
         */
        public ScheduleViewClickListener mListener;

        public static interface ScheduleViewClickListener {
            public void onRemove(View caller, int position);
        }

        public ViewHolder(View view, ScheduleViewClickListener listener) {
            super(view);
            tvDay = (TextView) view.findViewById(R.id.sched_tvDay);
            tvStartTime = (TextView) view.findViewById(R.id.sched_startTime);
            tvEndTime = (TextView) view.findViewById(R.id.sched_endTime);
            btnRemove = (ImageButton) view.findViewById(R.id.sched_btnRemove);
            mListener = listener;
            btnRemove.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // Only clicks on the remove button are forwarded; the holder is registered only as
            // that button's listener.
            if (view.getId() == btnRemove.getId()) {
                mListener.onRemove(view, getAdapterPosition());
            }
        }

    }

    public static interface ScheduleUpdateListener {
        public void updateSchedule(List<Schedule> list);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ScheduleListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_schedule, null);
        // Each holder gets its own callback, but all of them act on the adapter's shared mData and
        // mListener.
        ScheduleListAdapter.ViewHolder viewHolder = new ScheduleListAdapter.ViewHolder(view, new ScheduleListAdapter.ViewHolder.ScheduleViewClickListener() {
            @Override
            public void onRemove(View caller, int position) {
                LogUtil.d("onremove");
                // A second tap while the row is animating out has no position; it is ignored.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // Removing from the list before notifyItemRemoved keeps getItemCount in step with
                // the animation. Example: removing position 1 of three entries leaves two, and the
                // old entry 2 moves to position 1.
                mData.remove(position);
                notifyItemRemoved(position);
                mListener.updateSchedule(mData);
            }
        });
        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(ScheduleListAdapter.ViewHolder holder, int position)  {
        holder.mPosition = position;
        // A null entry leaves the row as it was last bound.
        if (mData.get(position) != null) {
            Schedule sched = mData.get(position);
            // sched.day holds the day number as text and is parsed for Day.of; non-numeric text
            // throws NumberFormatException.
            holder.tvDay.setText(Day.of(Integer.parseInt(sched.day))
                    .toSym(mContext));
            // Stored times go through DateUtil.getDisplayTime before they are shown.
            holder.tvStartTime.setText(DateUtil.getDisplayTime(sched.start_time));
            holder.tvEndTime.setText(DateUtil.getDisplayTime(sched.end_time));
        }

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return mData.size();
    }

}
