/*
 * Shows a doctor's walk-in queue in a RecyclerView, turning each Appointment in a shared list into
 * a header, walk-in or footer row chosen by its flags. Row taps go from the view holder through a
 * per-holder click listener that opens the walk-in details screen. The footer's upgrade button and
 * the swipe callbacks hand their work to the WalkinTouchActionListener given at construction.
 * Swipes notify that listener first and then remove the row from the same list object the caller
 * passed in, so the caller's list shrinks too.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.main.appointments.walkins.WalkinDetailsActivity;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.JsonUtil;

import java.util.List;

public class WalkinsAdapter extends RecyclerView.Adapter<WalkinsAdapter.RemovableViewHolder> implements ApptItemTouchHelperAdapter {

    /**
     * Callbacks the hosting screen implements. onWalkinMove and onWalkinCancel run from the swipe
     * handlers while the appointment is still in the list, and onUpgradePlan runs when the
     * footer's upgrade button is tapped.
     */
    public interface WalkinTouchActionListener {
        void onWalkinMove(Appointment appt);
        void onWalkinCancel(Appointment appt, int position);
        void onUpgradePlan();
    }

    /**
     * Codes returned by getItemViewType and matched in onCreateViewHolder; any code other than
     * Header, Footer and Normal inflates the generic appointment layout.
     */
    private class VIEW_TYPES {
        public static final int Header = 1;
        public static final int Normal = 2;
        public static final int Footer = 3;
        public static final int Blocked = 4;
    }

    private Context mContext;
    private UserSession userSession;
    private int mPosition;
    /**
     * Held by reference, not copied. getItemCount, getItemViewType, binding and the swipe handlers
     * all read or change this one list, so a change made by the caller needs a matching notify
     * call on the adapter.
     */
    private List<Appointment> mData;
    private String mUsername;

    private final WalkinTouchActionListener mListener;

    public WalkinsAdapter(Context context, UserSession userSession, String doctorUsername, List<Appointment> data, WalkinTouchActionListener listener) {
        mContext = context;
        this.userSession = userSession;
        this.mUsername = doctorUsername;
        mData = data;
        mListener = listener;
    }

    public void resetHolder() {
    }

    /**
     * Holds the views of every row type. A field whose id is absent from the inflated layout stays
     * null, which is why the click wiring and onClick test for null before use.
     */
    public static class RemovableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public RelativeLayout mRemoveableView;
        public TextView tvIndex;
        public TextView tvName;
        public TextView tvReason;
        public TextView tvBalance;
        public RelativeLayout imgMove;
        public RelativeLayout imgCancel;
        public Button btnUpgrade;


        public AppointmentOnItemClickListener mListener;
        public RemovableViewHolder(View itemView, AppointmentOnItemClickListener listener) {
            super(itemView);

            mListener = listener;
            mRemoveableView = (RelativeLayout) itemView.findViewById(R.id.appt_item);
            tvIndex = (TextView) itemView.findViewById(R.id.appt_index);
            tvName = (TextView) itemView.findViewById(R.id.appt_name);
            tvReason = (TextView) itemView.findViewById(R.id.appt_reason);
            tvBalance = (TextView) itemView.findViewById(R.id.appt_balance);
            imgMove = (RelativeLayout) itemView.findViewById(R.id.appt_img_move);
            btnUpgrade = (Button) itemView.findViewById(R.id.appt_btnUpgrade);

            imgCancel = (RelativeLayout) itemView.findViewById(R.id.appt_img_cancel);


            // A layout without the row container or the upgrade button gets no click handling for
            // that view.
            if (mRemoveableView != null)
                mRemoveableView.setOnClickListener(this);
            if (btnUpgrade != null)
                btnUpgrade.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mRemoveableView != null && (v.getId() == mRemoveableView.getId())) {
                // While a row is being removed, getAdapterPosition returns NO_POSITION; such taps
                // are dropped so that mData.get is never called with -1.
                if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                    mListener.onItemSelect(v, getAdapterPosition());
                }
            } else if (btnUpgrade != null && (v.getId() == btnUpgrade.getId())) {
                mListener.onUpgrade(v);
            }
        }


        /**
         * Returns the row container, which is null for layouts that lack it.
         */
        public View getSwipableView() {
            return mRemoveableView;
        }

        /**
         * Shows one swipe hint and hides the other: direction 1 reveals the cancel icon and any
         * other value reveals the move icon. INVISIBLE keeps the hidden icon's space in the
         * layout.
         */
        public void peekSwipe(int direction) {
            if(direction==1) {
                imgMove.setVisibility(View.INVISIBLE);
                imgCancel.setVisibility(View.VISIBLE);
            } else {
                imgMove.setVisibility(View.VISIBLE);
                imgCancel.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Inflates a layout by view type and attaches a listener that reads mData at click time, so a
     * tap acts on whatever item is at that position when it happens.
     */
    @Override
    public RemovableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = null;
        switch (viewType) {
            case VIEW_TYPES.Header:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_appointment_header_walkin, parent, false);
                break;
            case VIEW_TYPES.Footer:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_appointment_footer, parent, false);
                break;
            case VIEW_TYPES.Normal:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_walkin, parent, false);
                break;
            default:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_appointment, parent, false);
                break;
        }
        // A new listener is made for each holder and captures the adapter's fields, so it sees
        // later changes to mData, mContext and userSession.
        RemovableViewHolder holder = new RemovableViewHolder(v, new AppointmentOnItemClickListener() {
            @Override
            public void onItemSelect(View v, int position) {
                JsonUtil.printObjectValues(mData.get(position));
                Intent intent = new Intent(mContext, WalkinDetailsActivity.class);
                intent.putExtra("user_session", userSession);
                // The Parcelable cast selects the putExtra overload that takes a Parcelable; it
                // throws ClassCastException at run time if Appointment does not implement it.
                intent.putExtra("appointment", (Parcelable) mData.get(position));
                // The doctor viewed now: mUsername stays the one given at construction after a switch.
                intent.putExtra("intent_user", UserSingleton.getInstance(mContext).getCurrentUsername());
                // The launch is marked with a fixed tag string under the appointment-type key.
                intent.putExtra("appointment-type", "tag-walkins");
                mContext.startActivity(intent);
            }

            @Override
            public void onUpgrade(View v) {
                // Upgrade taps bypass the adapter's own state and go straight to the host's
                // onUpgradePlan.
                mListener.onUpgradePlan();
            }
        });

        switch (holder.getItemViewType()) {
            case VIEW_TYPES.Normal:
                break;
            case VIEW_TYPES.Blocked:
                break;
        }



        return holder;
    }

    /**
     * Fills in only walk-in and footer rows; header rows keep what their layout shows. Each case
     * re-reads mData at the bound position.
     */
    @Override
    public void onBindViewHolder(WalkinsAdapter.RemovableViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPES.Normal:
                if (mData.get(position) != null)
                {
                    Appointment appt = mData.get(position);
                    // The number shown is the position plus one and counts every row before it.
                    // For example, with a header at position 0, the first walk-in at position 1
                    // shows 2.
                    holder.tvIndex.setText(String.valueOf(position + 1));
                    holder.tvName.setText(appt.patient_name);
                    holder.tvReason.setText(appt.reason);
                }
                break;
            case VIEW_TYPES.Footer:
                if (mData.get(position) != null) {
                    holder.tvBalance.setText(mData.get(position).appointmentBalance);
                    // Both branches set visibility because holders are recycled: a holder that
                    // showed the button in one binding must hide it again in another. Only role
                    // "D" gets the button.
                    if (userSession.user.role.equals("D")) {
                        holder.btnUpgrade.setVisibility(View.VISIBLE);
                    } else {
                        holder.btnUpgrade.setVisibility(View.GONE);
                    }
                }
                break;
        }

    }

    public interface AppointmentOnItemClickListener {
        void onItemSelect(View v, int position);
        void onUpgrade(View v);
    }

    /**
     * The footer flag is tested first, so an item with both isFooter and isHeader set becomes a
     * Footer (3). For example, isFooter false and isHeader true gives Header (1), and neither flag
     * gives Normal (2).
     */
    @Override
    public int getItemViewType(int position) {
        Appointment walkin = mData.get(position);
        return walkin.isFooter?VIEW_TYPES.Footer:walkin.isHeader?VIEW_TYPES.Header:VIEW_TYPES.Normal;
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    /**
     * The listener gets the appointment before it leaves the list. Removing it and then calling
     * notifyItemRemoved lets RecyclerView animate out just that row and shift later positions down
     * by one.
     */
    @Override
    public void onItemSwipedRight(int position) {
        mListener.onWalkinMove(mData.get(position));
        mData.remove(position);
        notifyItemRemoved(position);
    }


    @Override
    public void onItemSwipedLeft(int position) {
        // The position passed to onWalkinCancel is the one from before removal. For example,
        // cancelling at 3 reports 3, even though the next row moves into that slot.
        mListener.onWalkinCancel(mData.get(position), position);
        mData.remove(position);
        notifyItemRemoved(position);
    }

}
