/*
 * Base fragment that gives subclasses one action-bar "next" item plus a loading item. It inflates
 * that menu, caches both items each time the menu is prepared, and sends taps on the next item to
 * the subclass's menuActionDone. The cached items are only assigned in onPrepareOptionsMenu, so
 * showProgressBar and hideMenuItems depend on that call having run first.
 */
package io.tornebex.tornebex.base;

import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import io.tornebex.tornebex.R;

public abstract class BaseActionFragment extends Fragment {

    private MenuItem menuItemNext;
    private MenuItem menuItemLoading;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (hasOptionsMenu()) {
            // Drops items already in the menu so only the items from R.menu.next remain.
            menu.clear();
            inflater.inflate(R.menu.next, menu);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menuItemNext = menu.findItem(R.id.action_next);
        menuItemLoading = menu.findItem(R.id.action_progressBar);
        menuItemNext.setEnabled(true);
        menuItemNext.setTitle(getActionMenuTitle());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
            case R.id.action_next:
                menuActionDone();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the two items: true shows the loading item and hides next, and false does the reverse;
     * nothing changes when the fragment has no options menu.
     */
    public void showProgressBar(boolean isShow) {
        if (hasOptionsMenu()) {
            menuItemNext.setVisible(!isShow);
            menuItemLoading.setVisible(isShow);
        }
    }

    public void hideMenuItems() {
        menuItemLoading.setVisible(false);
        menuItemNext.setVisible(false);
    }

    public abstract void menuActionDone();

    /**
     * Subclasses may override this to relabel the next item; by default it uses the done string.
     */
    public String getActionMenuTitle() {
        return getString(R.string.done);
    }
}
