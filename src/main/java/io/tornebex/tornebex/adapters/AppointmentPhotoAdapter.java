/*
 * Shows photos, given as image URIs, in a RecyclerView grid. Each one is loaded with Universal
 * Image Loader, and taps are reported by position to an OnImageItemSelectListener. While an image
 * loads, its cell shows a loading drawable and a progress bar. The loader's callbacks fill the bar
 * from 0 to 100 and hide it when loading completes or fails. All cells share one set of display
 * options built in the constructor.
 */
package io.tornebex.tornebex.adapters;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import io.tornebex.tornebex.R;

import java.util.List;

public class AppointmentPhotoAdapter extends
		RecyclerView.Adapter<AppointmentPhotoAdapter.ImageViewHolder> {

	private List<String> mData;
	/**
	 * Images are cached in memory and on disk, follow EXIF orientation, and decode to RGB_565,
	 * which takes two bytes per pixel instead of four and has no alpha.
	 */
	private final DisplayImageOptions options;
	/**
	 * Public and replaceable; every tap calls it with the bound position.
	 */
	public OnImageItemSelectListener mListener;

	public AppointmentPhotoAdapter(List<String> data, OnImageItemSelectListener listener) {
		this.mData = data;
		this.mListener = listener;
		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.spinner_loading)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	public static class ImageViewHolder extends RecyclerView.ViewHolder {

		public ImageView imgPhoto;

		public ProgressBar pbLoading;

		public ImageViewHolder(View view) {
			super(view);
			imgPhoto = (ImageView) view.findViewById(R.id.image);
			pbLoading = (ProgressBar) view.findViewById(R.id.progress);
		}
	}

	@Override
	public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item_image, parent, false);
		ImageViewHolder viewHolder = new ImageViewHolder(view);
		return viewHolder;
	}

	@Override
	public void onBindViewHolder(final ImageViewHolder holder, final int position) {
		ImageLoader.getInstance().displayImage(mData.get(position), holder
						.imgPhoto, options,
				new SimpleImageLoadingListener() {
					@Override
					public void onLoadingStarted(String imageUri, View view) {
						holder.pbLoading.setProgress(0);
						holder.pbLoading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
						holder.pbLoading.setVisibility(View.GONE);
					}

					@Override
					public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
						holder.pbLoading.setVisibility(View.GONE);
					}
				}, new ImageLoadingProgressListener() {
					@Override
					public void onProgressUpdate(String imageUri, View view, int current, int total) {
						// 100.0f makes the division floating point, so it is not truncated; for
						// example, 30 of 120 bytes gives 25.
						holder.pbLoading.setProgress(Math.round(100.0f * current / total));
					}
				});
		// Attach a ClickListener to the entire layout when a data item is tapped.
		holder.itemView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports the position this cell was given at its latest bind.
				mListener.onImageClick(position);
			}
		});
	}

	/**
	 * Implemented by the owner to act on a tapped photo, identified by its index in the URI list.
	 */
	public interface OnImageItemSelectListener {
		public void onImageClick(int position);
	}

	@Override
	public int getItemCount() {
		return mData.size();
	}

}
