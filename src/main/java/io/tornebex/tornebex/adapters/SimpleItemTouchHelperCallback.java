/*
 * Handles swipe gestures on RecyclerView rows through ItemTouchHelper and reports finished swipes
 * to an ApptItemTouchHelperAdapter. Long-press dragging is off and onMove never accepts a move, so
 * swipes are the only gesture acted on, and only while isSwipeEnabled is true. During a swipe,
 * onChildDraw tells AppointmentsAdapter and WalkinsAdapter holders which direction is peeking and
 * moves only their swipable child view. onSelectedChanged turns the surrounding SwipeRefreshLayout
 * off during a swipe, so the two gestures do not compete.
 */
package io.tornebex.tornebex.adapters;

import android.graphics.Canvas;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import io.tornebex.tornebex.utils.LogUtil;

public class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {

	private final ApptItemTouchHelperAdapter mAdapter;
	private final SwipeRefreshLayout mSwipeRefreshLayout;
	/**
	 * Toggled by setIsSwipeEnabled; ItemTouchHelper reads it through isItemViewSwipeEnabled.
	 */
	private boolean isSwipeEnabled = true;
	
	public SimpleItemTouchHelperCallback(final ApptItemTouchHelperAdapter adapter, SwipeRefreshLayout swipeRefreshLayout) {
		mAdapter = adapter;
		mSwipeRefreshLayout = swipeRefreshLayout;
	}

	@Override
	public boolean isLongPressDragEnabled() {
		return false;
	}
	
	public void setIsSwipeEnabled(boolean isEnabled) {
		this.isSwipeEnabled = isEnabled;
	}

	@Override
	public boolean isItemViewSwipeEnabled() {
		return isSwipeEnabled;
	}

	@Override
	public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
		// A row must be dragged past 90% of its width before it counts as swiped; a shorter drag
		// springs back.
		return 0.9f;
	}

	@Override
	public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		final int dragFlags;
		final int swipeFlags;
		final int returnFlags;

		// Grid layouts get drag flags in all four directions and no swipe flags, so grid items
		// never swipe.
		if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
			returnFlags = makeMovementFlags(dragFlags, 0);
		} else {
			dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
			// Only items of view type 2 can be swiped
			swipeFlags = viewHolder.getItemViewType() == 2 ? ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT : 0;
			returnFlags = makeMovementFlags(dragFlags, swipeFlags);
		}
		return returnFlags;
	}

	@Override
	public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source,
		RecyclerView.ViewHolder target) {
		// Returning false means no move is ever accepted.
		return false;
	}

	@Override
	public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
		// The position is read when the swipe completes; any other direction value is ignored.
		if (direction == ItemTouchHelper.LEFT) {
			mAdapter.onItemSwipedLeft(viewHolder.getAdapterPosition());
		} else if (direction == ItemTouchHelper.RIGHT) {
			mAdapter.onItemSwipedRight(viewHolder.getAdapterPosition());
		}
	}

	
	@Override
	public void onChildDraw (Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
		if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {

			// dX > 0 is a rightward swipe (move) and sends 0, which shows the move icon; a leftward
			// or zero offset (cancel) sends 1, which shows the cancel icon.
			if (dX > 0) {
				peekSwipe(viewHolder, 0);
			} else {
				peekSwipe(viewHolder, 1);
			}

			// Only the swipable inner view is moved by dX, so whatever lies behind it stays in
			// place.
			getDefaultUIUtil().onDraw(c, recyclerView,
					getSwipeableView(viewHolder), dX, dY, actionState, isCurrentlyActive);

		} else {
			super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
		}
	}

	/**
	 * Returns the inner view to move for the two removable holder types, and the whole row for any
	 * other holder.
	 */
	public View getSwipeableView(RecyclerView.ViewHolder viewHolder) {
		if (viewHolder instanceof AppointmentsAdapter.RemovableViewHolder) {
			return ((AppointmentsAdapter.RemovableViewHolder) viewHolder).getSwipableView();
		} else if (viewHolder instanceof WalkinsAdapter.RemovableViewHolder) {
			return ((WalkinsAdapter.RemovableViewHolder) viewHolder).getSwipableView();
		} else {
			return viewHolder.itemView;
		}
	}

	/**
	 * dir is 0 for a rightward swipe and 1 otherwise, as set in onChildDraw; other holder types
	 * ignore the call.
	 */
	public void peekSwipe(RecyclerView.ViewHolder viewHolder, int dir) {
		if (viewHolder instanceof AppointmentsAdapter.RemovableViewHolder) {
			((AppointmentsAdapter.RemovableViewHolder) viewHolder).peekSwipe(dir);
		} else if (viewHolder instanceof WalkinsAdapter.RemovableViewHolder) {
			((WalkinsAdapter.RemovableViewHolder) viewHolder).peekSwipe(dir);
		}
	}

	@Override
	public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
		super.clearView(recyclerView, viewHolder);
		// getDefaultUIUtil resets the movement applied in onChildDraw; a NullPointerException from
		// the reset is logged instead of being thrown.
		try {
			getDefaultUIUtil().clearView(getSwipeableView(viewHolder));
		} catch (NullPointerException e) {
			LogUtil.e(e.toString());
		}
	}

	@Override
	public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
		super.onSelectedChanged(viewHolder, actionState);
		// The refresh layout is optional; when it is null, a selection change runs only the
		// default handling.
		if (mSwipeRefreshLayout != null) {
			// Disable swipe refresh while the user is swiping an item
			boolean enable = actionState != ItemTouchHelper.ACTION_STATE_SWIPE;
			mSwipeRefreshLayout.setEnabled(enable);
		}
	}
}
