/*
 * Supplies auto-complete suggestions from a remote list. The filter's performFiltering fires
 * search with the typed text and returns the current items at once. The Volley reply later
 * replaces mItems, but only when it answers the text asked for most recently, and notifies the
 * view. getCount and getItem read mItems directly, so what is shown comes from the reply rather
 * than from the filter results.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Item;
import io.tornebex.tornebex.objects.ItemList;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Suggestions for a token field from a look-up list of the backend (specializations, hospitals,
 * HMOs): the typed text is sent as like_search and the reply's items are shown by name.
 */
public class AutoCompleteAdapter extends ArrayAdapter<Object> implements Filterable {

    /**
     * Each request asks for the first page of at most this many items.
     */
    private static final int LIMIT = 10;

    private final String mListUrl;
    private List<Item> mItems = new ArrayList<>();
    /**
     * Volatile because the filter writes it on its worker thread and the Volley reply, delivered
     * on the main thread, reads it.
     */
    private volatile String mQuery;

    public AutoCompleteAdapter(Context context, String listUrl) {
        // Rows use simple_dropdown_item_line, with the text put in text1.
        super(context, R.layout.simple_dropdown_item_line, R.id.text1);
        mListUrl = listUrl;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Asks the list for the text. The reply replaces the suggestions when it answers the latest
     * text asked for; the view shows them as the data changes.
     */
    private void search(final String text) {
        // Recorded before sending, so an earlier reply is dropped: typing "ca" then "car" ignores
        // the answer for "ca" if it arrives later.
        mQuery = text;
        JSONObject params = new JSONObject();
        try {
            params.put(ItemList.LIKE, text);
            params.put(ItemList.LIMIT, LIMIT);
            params.put(ItemList.PAGE, 1);
        } catch (JSONException e) {
            LogUtil.e(e.toString());
        }
        GsonRequest<ItemList> request = new GsonRequest<>(Request.Method.GET,
                GsonRequest.buildUrl(mListUrl, params), ItemList.class, null,
                new Response.Listener<ItemList>() {
                    @Override
                    public void onResponse(ItemList response) {
                        // Null replies or item lists keep the current suggestions.
                        if (text.equals(mQuery) && response != null && response.items != null) {
                            mItems = response.items;
                            notifyDataSetChanged();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors are logged only and the current suggestions stay.
                        LogUtil.e("list search failed: " + error);
                    }
                });
        RequestQueueSingleton.getInstance(getContext()).addToRequestQueue(request);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The reply comes later (search); until then the current suggestions stay.
                if (constraint != null) {
                    // A null constraint, when the text is cleared, sends no request.
                    search(constraint.toString());
                }
                FilterResults results = new FilterResults();
                results.values = mItems;
                results.count = mItems.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The results are not used; the counts come from mItems.
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The text placed in the field for a picked suggestion is the item's name.
                return ((Item) resultValue).name;
            }
        };
    }
}
