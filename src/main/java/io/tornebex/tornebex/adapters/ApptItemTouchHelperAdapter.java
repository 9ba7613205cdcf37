package io.tornebex.tornebex.adapters;

/**
 * Swipe callbacks, each given the adapter position of the swiped row.
 */
public interface ApptItemTouchHelperAdapter {
    //methods to communicate with ItemTouchHelper
    void onItemSwipedRight(int position);
    void onItemSwipedLeft(int position);
}
