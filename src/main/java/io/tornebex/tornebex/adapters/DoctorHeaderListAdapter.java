/*
 * Shows a list of users as round avatars whose look depends on selection: a photo faded when
 * unselected, or initials in a circle whose fill and text colors swap when selected. Entries
 * flagged isFooter render as an add button instead. Selection state lives in SelectableAdapter and
 * is changed through toggleSelection and read through isSelected. A tap goes from ViewHolder
 * through DoctorOnItemClickListener to the adapter, which either asks the host to add a doctor or
 * changes the selection and reports the new user through OnDoctorHeaderSelectListener.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.views.CircleImageView;
import io.tornebex.tornebex.views.TextDrawable;

import java.util.List;

public class DoctorHeaderListAdapter extends SelectableAdapter<DoctorHeaderListAdapter.ViewHolder> {

    private List<User> mData;
    private ImageLoader imageLoader;
    /**
     * One option set shared by every image load: cached in memory and on disk, rotated by EXIF
     * data, and decoded as RGB_565, which takes two bytes per pixel instead of four.
     */
    private final DisplayImageOptions options;

    private Context mContext;
    private OnDoctorHeaderSelectListener mListener;
    private UserSession userSession;

    public DoctorHeaderListAdapter(Context context, UserSession session, List<User> data, OnDoctorHeaderSelectListener listener) {
        mContext = context;
        userSession = session;
        mData = data;
        mListener = listener;
        imageLoader = ImageLoader.getInstance();
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        // The first entry is selected and reported to the listener inside the constructor, so the
        // listener must be ready before the adapter is built. An empty list, or one with only the
        // footer, produces no selection and no callback.
        if(!data.isEmpty() && !data.get(0).isFooter) {
            toggleSelection(0);
            mListener.onUserChange(mData.get(0));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null root means the layout_ attributes on the item's root view are not
        // applied from a parent.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user_head, null);
        ViewHolder viewHolder = new ViewHolder(view, new DoctorOnItemClickListener() {
            @Override
            public void onItemSelect(View view, int position, int viewType) {
                // The view type comes from the tapped holder, so a footer tap never touches the
                // selection.
                if(viewType == VIEW_TYPES.Footer) {
                    mListener.onAddDoctor();
                } else {
                    // Tapping the entry that is already selected does nothing, so onUserChange
                    // fires only when the choice actually changes.
                    if(!isSelected(position)) {
                        // Redraw the old selection and the new
                        toggleSelection(position);
                        // Fire a event to notify that the user has changed
                        mListener.onUserChange(mData.get(position));
                    }
                }
            }
        });
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        switch (getItemViewType(position)) {
            case VIEW_TYPES.Normal:
                holder.mPosition = position;
                if (mData.get(position) != null) {
                    User user = mData.get(position);
                    // A null or empty URL falls through to the initials drawable, and only one of
                    // the two image views is visible at a time.
                    if(user.image_url != null && !user.image_url.isEmpty()) {
                        holder.userInitials.setVisibility(View.GONE);
                        holder.userImage.setVisibility(View.VISIBLE);
                        imageLoader.displayImage(user.image_url, holder.userImage, options);
                        //if its unselected turn the opacity down
                        holder.userImage.setAlpha(isSelected(position) ? 1.f : .4f);
                    } else {
                        holder.userImage.setVisibility(View.GONE);
                        holder.userInitials.setVisibility(View.VISIBLE);
                        // Display initials when there is no image; colors depend on selection
                        int fillColor = isSelected(position) ? mContext.getResources().getColor(R.color.blue) : Color.WHITE;
                        int textColor = isSelected(position) ? Color.WHITE : mContext.getResources().getColor(R.color.muted_gray);
                        holder.userInitials.setImageDrawable(getTextDrawable(getInitials(user), fillColor, textColor));
                    }
                }
                return;
            case VIEW_TYPES.Footer:
                // The footer reuses the initials styling, a gray border at width 6 and font size
                // 36, but draws the add icon on a white fill.
                TextDrawable placeHolder = TextDrawable.builder().beginConfig()
                        .withBorder(6)
                        .textColor(mContext.getResources().getColor(R.color.muted_gray))
                        .borderColor(mContext.getResources().getColor(R.color.muted_gray))
                        .fontSize(36)
                        .bold()
                        .endConfig().buildRound(mContext.getResources().getDrawable(R.drawable.ic_add_gray), Color.WHITE);

                holder.userInitials.setImageDrawable(placeHolder);
                return;
        }
    }

    /**
     * Text and border share textColor; a selected user gets white text and border on a blue fill,
     * an unselected one gray on white.
     */
    public TextDrawable getTextDrawable(String initials, int fillColor, int textColor) {
        return TextDrawable.builder().beginConfig()
                    .withBorder(6)
                    .textColor(textColor)
                    .borderColor(textColor)
                    .fontSize(36)
                    .bold()
                .endConfig().buildRound(initials, fillColor);
    }

    /**
     * isEmpty is called on both names, so neither may be null.
     */
    private String getInitials(User user) {
        // Takes the first letter of each name, uppercased, so "ana" and "reyes" become "AR". A
        // doctor who has not given a name yet has none.
        String initials = (user.first_name.isEmpty() ? "" : user.first_name.substring(0, 1))
                + (user.last_name.isEmpty() ? "" : user.last_name.substring(0, 1));
        return initials.toUpperCase();
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The isFooter flag alone decides the row type; every other entry is a Normal avatar.
        User user = mData.get(position);
        return user.isFooter ? VIEW_TYPES.Footer : VIEW_TYPES.Normal;
    }


    /**
     * The whole item is clickable, and each tap reports the current adapter position together with
     * this holder's view type.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView userInitials;
        public CircleImageView userImage;
        public int mPosition;
        public DoctorOnItemClickListener mListener;

        public ViewHolder(View view, DoctorOnItemClickListener listener) {
            super(view);
            mListener = listener;
            userInitials = (ImageView) view.findViewById(R.id.user_initials);
            userImage = (CircleImageView) view.findViewById(R.id.user_image);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            mListener.onItemSelect(view, getAdapterPosition(), getItemViewType());
        }
    }

    public interface DoctorOnItemClickListener {
        void onItemSelect(View view, int position, int viewType);
    }

    public interface OnDoctorHeaderSelectListener {
        void onUserChange(User user);
        void onAddDoctor();
    }

    /**
     * Row types returned by getItemViewType and compared in the click handler.
     */
    public class VIEW_TYPES {
        public static final int Normal = 1;
        public static final int Footer = 2;
    }
}
