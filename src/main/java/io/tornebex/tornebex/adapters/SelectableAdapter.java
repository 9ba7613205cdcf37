package io.tornebex.tornebex.adapters;

import android.support.v7.widget.RecyclerView;

/**
 * A RecyclerView adapter with one selected position at most. Toggling a position that is not
 * selected moves the selection there and redraws the old and the new row.
 */
public abstract class SelectableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private int selectedPosition = RecyclerView.NO_POSITION;

    public boolean isSelected(int position) {
        return position == selectedPosition;
    }

    public void toggleSelection(int position) {
        int previous = selectedPosition;
        selectedPosition = isSelected(position) ? RecyclerView.NO_POSITION : position;
        if (previous != RecyclerView.NO_POSITION) {
            notifyItemChanged(previous);
        }
        if (selectedPosition != RecyclerView.NO_POSITION) {
            notifyItemChanged(selectedPosition);
        }
    }
}
