/*
 * A token autocomplete field whose tokens are Item objects. Each token is drawn by inflating a
 * dropdown row layout and showing the item's name. Typed text that is committed as a token becomes
 * a new Item built from 0 and that text. An optional progress bar is shown when filtering starts
 * and hidden when the filter reports completion. Without a bar, filtering runs the same way.
 */
package io.tornebex.tornebex.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tokenautocomplete.TokenCompleteTextView;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.objects.Item;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

public class CustomCompleteView extends TokenCompleteTextView {
    private ProgressBar mLoadingIndicator;

    public CustomCompleteView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setLoadingIndicator(ProgressBar progressBar) {
        mLoadingIndicator = progressBar;
    }

    @Override
    protected View getViewForObject(Object object) {
        // The cast requires every token object to be an Item; any other type throws
        // ClassCastException.
        Item item = (Item) object;

        LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot false, the parent only supplies layout params, and the row is handed
        // back to the token widget instead of being added to the parent.
        LinearLayout view = (LinearLayout)inflater.inflate(R.layout.simple_dropdown_item_line, (ViewGroup)getParent(), false);

        LogUtil.d("GetViewForObject()");
        JsonUtil.printObjectValues(object);

        TextView name = (TextView)view.findViewById(R.id.text1);
        name.setText(item.name);

        return view;
    }

    @Override
    protected Object defaultObject(String completionText) {
        return new Item(0, completionText);
    }

    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        // The bar is shown before the superclass starts filtering, so it is visible for the whole
        // query.
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.VISIBLE);
        super.performFiltering(text, keyCode);
    }

    @Override
    public void onFilterComplete(int count) {
        // The bar is hidden first, then the superclass handles the count of results.
        if (mLoadingIndicator != null)
            mLoadingIndicator.setVisibility(View.GONE);
        super.onFilterComplete(count);
    }


}
