/*
 * Drives a RecyclerView over one mixed list of Objects, where each entry's runtime class picks its
 * row: Schedule entries become editable time rows, Header entries become labels, Integer entries
 * become duration rows and Space entries become blank spacers. getItemViewType maps the class to a
 * VIEW_TYPES constant, onCreateViewHolder inflates the matching layout and wires its click
 * callbacks, and onBindViewHolder fills the views from the same list. Clicks travel from the
 * holders through their own listener interfaces back to the adapter, which forwards them to the
 * host's ScheduleUpdateListener. getScheduleList and getInterval read results back out of that
 * shared list.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.main.office.schedules.ScheduleListFragment;
import io.tornebex.tornebex.objects.Day;
import io.tornebex.tornebex.objects.Schedule;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

public class ComplexScheduleRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The constructor keeps the caller's list reference, so removals made here show up in the
     * caller's list and changes made there show up here after a notify call.
     */
    private List<Object> mData;
    private ScheduleUpdateListener mListener;
    private UserSession mUserSession;
    private Context mContext;
    private String mUsername;


    public ComplexScheduleRecyclerViewAdapter(Context context, UserSession session, List<Object> data, ScheduleUpdateListener listener) {
        mContext = context;
        mData = data;
        mUserSession = session;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder;

        // The viewType comes from getItemViewType; -1, given to entries of any other class or to
        // null, falls to the default branch and gets the header layout.
        switch (viewType) {
            case VIEW_TYPES.Header:
                view = inflater.inflate(R.layout.list_header_schedule, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
            case VIEW_TYPES.Schedule:
                view = inflater.inflate(R.layout.list_item_schedule, parent, false);
                viewHolder = new ScheduleViewHolder(view, new ScheduleViewHolder.ScheduleViewClickListener() {
                    @Override
                    public void onRemove(View caller, int position) {
                        try {
                            // Removing before notifyItemRemoved keeps the list and the
                            // RecyclerView's idea of its positions in step, and the host then gets
                            // the Schedule entries that remain, not the whole mixed list.
                            mData.remove(position);
                            notifyItemRemoved(position);
                            mListener.updateSchedule(getScheduleList());
                        }
                        catch(ArrayIndexOutOfBoundsException e) {
                            LogUtil.e(e.toString());
                        }
                    }

                    @Override
                    public void onUpdateTime(TextView caller, int position, boolean isStartTime) {
                        // The position is an index into the whole mixed list, not into
                        // getScheduleList; with a header at 0 the first schedule row reports 1.
                        mListener.editScheduleTime(position, isStartTime);
                    }
                });
                break;
            case VIEW_TYPES.Duration:
                view = inflater.inflate(R.layout.list_item_duration, parent, false);
                viewHolder = new DurationViewHolder(view, new DurationViewHolder.DurationViewClickListener() {
                    @Override
                    public void onUpdate(View caller, int position) {
                        // The row's position is passed, not the duration value it shows; the host
                        // reads the value from the list itself.
                        mListener.updateDuration(position);
                    }
                });
                break;
            case VIEW_TYPES.Space:
                view = inflater.inflate(R.layout.layout_item_space, parent, false);
                viewHolder = new SpaceViewHolder(view);
                break;
            default:
                view = inflater.inflate(R.layout.list_header_schedule, parent, false);
                viewHolder = new HeaderViewHolder(view);
                break;
        }
        return viewHolder;
    }

    /**
     * Keeps list order and skips headers, durations and spacers; an empty list or one with no
     * Schedule gives an empty list.
     */
    public List<Schedule> getScheduleList() {
        List<Schedule> schedule = new ArrayList<>();
        for(Object item : mData) {
            if (item instanceof Schedule) {
                schedule.add((Schedule)item);
            }
        }
        return schedule;
    }

    /**
     * Returns the first Integer in list order, or 0 when there is none; for [Header, 30, Schedule]
     * the result is 30.
     */
    public int getInterval() {
        int interval = 0;
        for(Object item : mData) {
            if (item instanceof Integer) {
                interval = (int)item;
                break;
            }
        }
        return interval;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Space rows, and rows of an unknown type, have nothing to fill and are left as inflated.
        switch (holder.getItemViewType()) {
            case VIEW_TYPES.Header:
                HeaderViewHolder vhHeader = (HeaderViewHolder) holder;
                setupHeaderViewHolder(vhHeader, position);
                break;
            case VIEW_TYPES.Schedule:
                ScheduleViewHolder vhSched = (ScheduleViewHolder) holder;
                setupScheduleViewHolder(vhSched, position);
                break;
            case VIEW_TYPES.Duration:
                DurationViewHolder vhDuration = (DurationViewHolder) holder;
                setupDurationViewHolder(vhDuration, position);
                break;
        }
    }

    private void setupDurationViewHolder(DurationViewHolder holder, int position) {
        if (mData.get(position) != null) {
            // The cast unboxes an Integer; only Integer entries are given the Duration type, so
            // this holds for each row routed here.
            holder.tvDuration.setText(getDurationString((int) mData.get(position)));
        }
    }

    public String getDurationString(int duration) {
        return DateUtil.formatDuration(duration);
    }

    public void setupHeaderViewHolder(HeaderViewHolder holder, int position) {
        if (mData.get(position) != null) {
            ScheduleListFragment.Header title = (ScheduleListFragment.Header) mData.get(position);
            holder.tvLabel.setText(title.label);
            // Only the duration header gets the hour-glass icon; other headers keep whatever image
            // the layout sets.
            if(ScheduleListFragment.Header.DURATION == title.id) {
                holder.imgIcon.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_hour_glass));
            }
        }
    }

    public void setupScheduleViewHolder(ScheduleViewHolder holder, int position) {
        // The position is stored before the null check so the holder always carries the row it was
        // last bound to.
        holder.mPosition = position;
        if (mData.get(position) != null) {
            Schedule sched = (Schedule) mData.get(position);
            // sched.day is parsed as a number before Day.of maps it to a short symbol, so a
            // non-numeric day throws NumberFormatException here.
            holder.tvDay.setText(Day.of(Integer.parseInt(sched.day)).toSym(mContext));
            holder.tvStartTime.setText(DateUtil.getDisplayTime(sched.start_time));
            holder.tvEndTime.setText(DateUtil.getDisplayTime(sched.end_time));
        }
    }


    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order and the first match wins; a null entry matches none of them and
        // yields -1.
        return (mData.get(position) instanceof Schedule) ? VIEW_TYPES.Schedule
                : (mData.get(position) instanceof ScheduleListFragment.Header) ? VIEW_TYPES.Header
                : (mData.get(position) instanceof Integer) ? VIEW_TYPES.Duration
                : (mData.get(position) instanceof ScheduleListFragment.Space) ? VIEW_TYPES.Space : -1;
    }

    /**
     * One click handler serves the remove button and both time labels, telling them apart by view
     * id.
     */
    public static class ScheduleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvDay;
        public TextView tvStartTime;
        public TextView tvEndTime;
        public ImageButton btnRemove;
        public ScheduleViewClickListener mListener;
        public int mPosition;

        public ScheduleViewHolder(View view, ScheduleViewClickListener listener) {
            super(view);
            tvDay = (TextView) view.findViewById(R.id.sched_tvDay);
            tvStartTime = (TextView) view.findViewById(R.id.sched_startTime);
            tvEndTime = (TextView) view.findViewById(R.id.sched_endTime);
            btnRemove = (ImageButton) view.findViewById(R.id.sched_btnRemove);
            mListener = listener;

            btnRemove.setOnClickListener(this);
            tvStartTime.setOnClickListener(this);
            tvEndTime.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == btnRemove.getId()) {
                // getAdapterPosition is read at click time, so a row shifted by an earlier removal
                // reports its current index; RecyclerView can return NO_POSITION while a layout
                // update is pending.
                mListener.onRemove(view, getAdapterPosition());
            } else if(view.getId() == tvStartTime.getId()) {
                mListener.onUpdateTime((TextView) view, getAdapterPosition(), true);
            } else if(view.getId() == tvEndTime.getId()) {
                mListener.onUpdateTime((TextView) view, getAdapterPosition(), false);
            }
        }

        /**
         * Implemented by the adapter in onCreateViewHolder; isStart is true for the start-time
         * label and false for the end-time label.
         */
        public interface ScheduleViewClickListener {
            void onRemove(View view, int position);
            void onUpdateTime(TextView caller, int position, boolean isStart);
        }
    }

    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private TextView tvLabel;
        private ImageView imgIcon;

        public HeaderViewHolder(View view) {
            super(view);
            tvLabel = (TextView) view.findViewById(R.id.header_tvHeader);
            imgIcon = (ImageView) view.findViewById(R.id.header_imgHeader);
        }
    }

    /**
     * Holds the single duration label, which is also its only clickable view.
     */
    public static class DurationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView tvDuration;
        public DurationViewClickListener mListener;
        public DurationViewHolder(View view, DurationViewClickListener listener) {
            super(view);
            tvDuration = (TextView) view.findViewById(R.id.sched_duration);
            mListener = listener;
            tvDuration.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == tvDuration.getId()) {
                mListener.onUpdate(view, getAdapterPosition());
            }
        }

        public interface DurationViewClickListener {
            void onUpdate(View view, int position);
        }
    }

    public static class SpaceViewHolder extends RecyclerView.ViewHolder {
        public SpaceViewHolder(View view) {
            super(view);
        }
    }

    /**
     * Implemented by the host screen; the adapter calls it after a removal, a duration tap or a
     * time-label tap.
     */
    public interface ScheduleUpdateListener {
        void updateSchedule(List<Schedule> schedule);
        void updateDuration(int duration);
        void editScheduleTime(int position, boolean isStartTime);
    }

    /**
     * The four values are distinct and none equals -1, so the fallback type from getItemViewType
     * never collides with a real row.
     */
    public class VIEW_TYPES {
        public static final int Header    = 1;
        public static final int Schedule = 2;
        public static final int Duration   = 3;
        public static final int Space   = 4;
    }
}
