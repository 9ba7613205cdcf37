/*
 * Feeds a RecyclerView from one list of Appointment entries, where each entry's isFooter and
 * isHeader flags and its type choose one of four row kinds: header, footer, blocked or normal.
 * Header, footer and appointment rows each inflate their own layout, and the appointment layout
 * serves both normal and blocked rows. onCreateViewHolder gives each holder a click listener that
 * forwards taps and the upgrade button to the AppointmentTouchActionListener. Swipe callbacks come
 * in through ApptItemTouchHelperAdapter and are passed on with the swiped Appointment. Footer rows
 * read the user role from the held UserSession to decide whether the upgrade button shows.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.DateUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AppointmentsAdapter extends RecyclerView.Adapter<AppointmentsAdapter.RemovableViewHolder>
        implements ApptItemTouchHelperAdapter {

    /**
     * The list is held as passed in, and header and footer rows are entries in it, so an adapter
     * position indexes mData directly.
     */
    private List<Appointment> mData;
    private Context mContext;
    /**
     * Receives select, upgrade, move and cancel events; the swipe methods skip the call when it is
     * null.
     */
    private AppointmentTouchActionListener mListener;
    private String mUsername;
    /**
     * Read only when a footer is bound, to check the user's role.
     */
    private UserSession userSession;

    public AppointmentsAdapter(Context context, UserSession usersession, String user, List<Appointment> data, AppointmentTouchActionListener listener) {
        mContext = context;
        this.userSession = usersession;
        mData = data;
        mUsername = user;
        mListener = listener;
    }


    /**
     * Only delegates to the base class.
     */
    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        super.registerAdapterDataObserver(observer);
    }

    // Create new views (invoked by the layout manager)
    @Override
    public RemovableViewHolder onCreateViewHolder(ViewGroup parent,
                                                  int viewType) {
        // create a new view
        View view;

        // Normal and Blocked share one layout, and any unknown type also falls back to it.
        switch (viewType) {
            case VIEW_TYPES.Header:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_appointment_header, parent, false);
                break;
            case VIEW_TYPES.Footer:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_appointment_footer, parent, false);
                break;
            case VIEW_TYPES.Normal:
            case VIEW_TYPES.Blocked:

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_appointment, parent, false);

                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_appointment, parent, false);
                break;

        }

        // The anonymous listener reads the mListener field at click time, so a later setListener
        // call also reaches holders that already exist.
        RemovableViewHolder viewHolder = new RemovableViewHolder(view, new AppointmentOnItemClickListener() {
            @Override
            public void onItemSelect(View caller, int position) {
                mListener.onAppointmentSelect(position);
            }

            @Override
            public void onUpgrade(View caller) {
                mListener.onUpgradePlan();
            }
        });


        return viewHolder;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(RemovableViewHolder holder, final int position) {
        // - get element from your dataset at this position
        // - replace the contents of the view with that element
        switch (getItemViewType(position)) {
            case VIEW_TYPES.Header:

                // A header binds no content; only the position is recorded.
                holder.mPosition = position;
                break;

            case VIEW_TYPES.Normal:
            case VIEW_TYPES.Blocked:

                holder.mPosition = position;
                // The entry cannot be null here in practice, because getItemViewType has already
                // read its fields for this position.
                if (mData.get(position) != null) {
                    Appointment appt = mData.get(position);
                    LogUtil.d("iscurrent" + appt.isCurrent);
                    int primaryColor = mContext.getResources().getColor(R.color.primary);
                    int primaryLightColor = mContext.getResources().getColor(R.color.primary_light);
                    int whiteColor = mContext.getResources().getColor(R.color.white);

                    // A current appointment gets the blue rounded background with white time and
                    // AM/PM text.
                    if (appt.isCurrent) {
                        holder.relTime.setBackgroundResource(R.drawable.bg_blue_rounded);
                        holder.tvTime.setTextColor(whiteColor);
                        holder.tvMarker.setTextColor(whiteColor);
                    } else {
                        // light color for status N, primary color otherwise
                        holder.relTime.setBackgroundResource(0);
                        // Status N rows are drawn in the light primary color and all other
                        // statuses in the primary color; setting every text view each time
                        // overwrites colors left from a recycled row.
                        if (appt.status == Appointment.Status.N) {
                            holder.tvName.setTextColor(primaryLightColor);
                            holder.tvReason.setTextColor(primaryLightColor);
                            holder.tvTime.setTextColor(primaryLightColor);
                            holder.tvMarker.setTextColor(primaryLightColor);
                        } else {
                            holder.tvName.setTextColor(primaryColor);
                            holder.tvReason.setTextColor(primaryColor);
                            holder.tvTime.setTextColor(primaryColor);
                            holder.tvMarker.setTextColor(primaryColor);
                        }

                    }

                    if (appt.start_time != null) {
                        // start_time must match the ISO-like pattern with a numeric zone. It is
                        // shown in 12-hour "hh:mm" form, and the marker comes from Calendar.AM_PM,
                        // so an appointment at 14:05 local time shows "02:05" and "PM".
                        Date dateApt = DateUtil.parseStringToDateFormat(appt.start_time, "yyyy-MM-dd'T'HH:mm:ssZ");
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(dateApt);
                        holder.tvTime.setText("" + DateUtil.convertDateToFormat(cal.getTime(), "hh:mm"));

                        if (cal.get(Calendar.AM_PM) == Calendar.AM)
                            holder.tvMarker.setText("AM");
                        else
                            holder.tvMarker.setText("PM");

                    }
                    // Blocked entries show a fixed label in place of a patient, and their reason
                    // line is "<start month and day> until <end month, day and 12-hour time>".
                    // Both ends are parsed with parseStringToDate rather than the explicit pattern
                    // used above.
                    if (appt.type == Appointment.Type.B) {
                        holder.tvName.setText("Blocked time");
                        holder.tvReason.setText(DateUtil.convertDateToFormat(DateUtil.parseStringToDate(appt.start_time), "MMM d") + " until " + DateUtil.convertDateToFormat(DateUtil.parseStringToDate(appt.end_time), "MMM d hh:mm a"));
                    } else {
                        holder.tvName.setText(appt.patient_name);
                        holder.tvReason.setText(appt.reason);
                    }


                }
                break;

            case VIEW_TYPES.Footer:


                holder.mPosition = position;
                if (mData.get(position) != null) {
                    // The footer entry carries the balance as ready-made text in
                    // appointmentBalance.
                    holder.tvBalance.setText(mData.get(position).appointmentBalance);
                    // userSession and its user must be non-null whenever a footer row is bound;
                    // only role "D" sees the upgrade button.
                    if (userSession.user.role.equals("D"))
                        holder.btnUpgrade.setVisibility(View.VISIBLE);
                    else
                        holder.btnUpgrade.setVisibility(View.GONE);
                }
                break;

        }

    }

    public AppointmentTouchActionListener getListener() {
        return mListener;
    }

    public void setListener(AppointmentTouchActionListener mListener) {
        this.mListener = mListener;
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {

        // The count includes header and footer entries, since they live in the same list.
        return mData.size();
    }

    /**
     * A right swipe asks the listener to move the appointment at that position, and a left swipe
     * asks it to cancel.
     */
    @Override
    public void onItemSwipedRight(int position) {
        if (mListener != null) {
            mListener.onAppointmentMove(mData.get(position), position);
        }
    }

    @Override
    public void onItemSwipedLeft(int position) {
        if (mListener != null) {
            mListener.onAppointmentCancel(mData.get(position), position);
        }
    }

    public UserSession getUserSession() {
        return userSession;
    }

    public void setUserSession(UserSession userSession) {
        this.userSession = userSession;
    }

    @Override
    public int getItemViewType(int position) {

        // The checks run in order: footer flag, then header flag, then type. An entry with both
        // flags is treated as a footer.
        return (mData.get(position).isFooter) ? VIEW_TYPES.Footer : (mData.get(position).isHeader) ? VIEW_TYPES.Header :
                (mData.get(position).type == Appointment.Type.B) ? VIEW_TYPES.Blocked : VIEW_TYPES.Normal;

    }

    /**
     * Connects a holder's click handling to the adapter without the static holder class needing a
     * reference to the adapter.
     */
    public interface AppointmentOnItemClickListener {
        void onItemSelect(View caller, int position);

        void onUpgrade(View caller);
    }

    /**
     * A single holder class serves all four row kinds. findViewById returns null for views that
     * are absent from the inflated layout, so header and footer holders have null time and name
     * fields and appointment holders lack the balance and button; the null checks below depend on
     * this.
     */
    public static class RemovableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * Set on every bind; clicks use getAdapterPosition instead.
         */
        public int mPosition;
        public FrameLayout mBase;
        /**
         * The appt_item view, which is both the tap target and the view that getSwipableView hands
         * out for swiping.
         */
        public View mRemoveableView;
        public RelativeLayout relTime;
        public TextView tvTime;
        public TextView tvMarker;
        public TextView tvName;
        public TextView tvReason;

        public TextView tvBalance;
        public Button btnUpgrade;

        public RelativeLayout imgMove;
        public RelativeLayout imgCancel;
        public AppointmentOnItemClickListener mListener;

        public RemovableViewHolder(View view, AppointmentOnItemClickListener listener) {
            super(view);
            mListener = listener;
            mRemoveableView = view.findViewById(R.id.appt_item);
            mBase = (FrameLayout) view.findViewById(R.id.appt_base);
            relTime = (RelativeLayout) view.findViewById(R.id.appt_time);

            tvTime = (TextView) view.findViewById(R.id.appt_start_time);
            tvMarker = (TextView) view.findViewById(R.id.appt_start_time_marker);
            tvName = (TextView) view.findViewById(R.id.appt_name);
            tvReason = (TextView) view.findViewById(R.id.appt_reason);

            tvBalance = (TextView) view.findViewById(R.id.appt_balance);
            btnUpgrade = (Button) view.findViewById(R.id.appt_btnUpgrade);

            imgMove = (RelativeLayout) view.findViewById(R.id.appt_img_move);
            imgCancel = (RelativeLayout) view.findViewById(R.id.appt_img_cancel);

            if (mRemoveableView != null) {
                mRemoveableView.setOnClickListener(this);
            }
            if (btnUpgrade != null) {
                btnUpgrade.setOnClickListener(this);
            }

        }

        @Override
        public void onClick(View v) {
            // Views are matched by id. The NO_POSITION check drops taps on a holder that has been
            // removed or not yet laid out.
            if ((mRemoveableView != null) && (v.getId() == mRemoveableView.getId())) {
                if (getAdapterPosition() != RecyclerView.NO_POSITION) mListener.onItemSelect(v,
                        getAdapterPosition());
            } else if ((btnUpgrade != null) && (v.getId() == btnUpgrade.getId())) {
                mListener.onUpgrade(v);
            }
        }

        public View getSwipableView() {
            return mRemoveableView;
        }

        /**
         * Direction 1 reveals the cancel icon behind the row, and any other value reveals the move
         * icon. It assumes an appointment layout, because imgMove and imgCancel are null in header
         * and footer holders.
         */
        public void peekSwipe(int direction) {
            if (direction == 1) {
                imgMove.setVisibility(View.INVISIBLE);
                imgCancel.setVisibility(View.VISIBLE);


            } else {
                imgMove.setVisibility(View.VISIBLE);
                imgCancel.setVisibility(View.INVISIBLE);

            }
        }
    }

    /**
     * Values that getItemViewType returns and both switches branch on; they must stay distinct.
     */
    public class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
        public static final int Blocked = 4;

    }

    /**
     * Callbacks the host implements to act on rows; positions are adapter positions.
     */
    public interface AppointmentTouchActionListener {

        void onAppointmentCancel(Appointment appointment, int position);

        void onAppointmentMove(Appointment appointment, int position);

        void onAppointmentSelect(int position);

        void onUpgradePlan();
    }
}
