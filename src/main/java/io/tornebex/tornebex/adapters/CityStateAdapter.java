/*
 * Fills an autocomplete drop-down with either states or cities, chosen once by mode, from a server
 * search that runs in the background. getFilter's filter calls searchStates or searchCities, which
 * send at most one request per text and return null while it is pending. When the answer arrives,
 * found stores it and runs the filter again with the same text, which now returns the stored list
 * so that publishResults can swap it in. getFilter must be called before any answer arrives,
 * because found runs mFilter. mAskedQuery, mFoundQuery and mFound are the state shared between the
 * filter thread and the response callbacks.
 */
package io.tornebex.tornebex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.City;
import io.tornebex.tornebex.objects.CityList;
import io.tornebex.tornebex.objects.State;
import io.tornebex.tornebex.objects.StateList;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CityStateAdapter extends BaseAdapter implements Filterable {
    /**
     * Any mode other than LIST_STATE behaves as the city list.
     */
    public final static int LIST_CITY = 100;
    public final static int LIST_STATE = 101;
    public final int mode;
    private final String stateSlug;
    private final String countryCode;
    /**
     * Both lists are replaced, never changed in place, when results are published.
     */
    private List<City> mCity = new ArrayList<>();
    private List<State> mState = new ArrayList<>();
    private String baseUrl;
    private Context mContext;
    // The last text asked of the server, and the last answer with the text it was for.
    private volatile String mAskedQuery;
    /**
     * mFoundQuery and mFound are written together in found. They are volatile because response
     * callbacks write them while the filter's worker thread reads them.
     */
    private volatile String mFoundQuery;
    private volatile List<?> mFound;
    /**
     * Holds the filter most recently returned by getFilter, since each call builds a new one.
     */
    private Filter mFilter;

    /**
     * url is the search endpoint. When it is null, both search methods return null without sending a
     * request.
     */
    public CityStateAdapter(Context context, int mode, String url, String code, String state) {
        super();
        mContext = context;
        baseUrl = url;
        this.mode = mode;
        LogUtil.d("baseurl " + url);
        countryCode = code;
        stateSlug = state;
    }

    @Override
    public int getCount() {
        if (mode == LIST_STATE)
            return mState.size();
        else
            return mCity.size();
    }

    @Override
    public Object getItem(int position) {

        if (mode == LIST_STATE)
            return mState.get(position);
        else
            return mCity.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable across result changes.
        return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A recycled row is reused; list_item_small must contain an android.R.id.text1 TextView.
        if (convertView == null) {
            view = ((LayoutInflater) mContext.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE)).inflate
                    (R.layout.list_item_small, parent, false);
        }
        String name = "";

        if (mode == LIST_STATE) {
            State s = mState.get(position);
            name = s.name;
        } else {

            City c = mCity.get(position);
            name = c.name;
        }

        TextView textView = (TextView) view.findViewById(android.R.id.text1);
        textView.setText(name);
        return view;
    }

    @Override
    public Filter getFilter() {
        // The search methods do not wait for the network: a text is asked once and, when its answer
        // comes, the filter runs again to show it. publishResults runs on the UI thread, where the
        // lists are swapped.
        Filter filter = mFilter = new Filter() {

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {


                FilterResults filterResults = new FilterResults();
                // A null constraint yields an empty result with count 0, which leads
                // publishResults to invalidate.
                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    LogUtil.d("Start Filtering");
                    if (mode == LIST_STATE) {
                        List<State> states = searchStates(constraint.toString());
                        // Assign the data to the FilterResults

                        filterResults.values = states;
                        // A pending request returns null, which is counted as no results.
                        filterResults.count = states != null ? states.size() : 0;
                    } else {
                        List<City> cities = searchCities(constraint.toString());
                        // Assign the data to the FilterResults
                        filterResults.values = cities;
                        filterResults.count = cities != null ? cities.size() : 0;
                    }

                }
                LogUtil.d("returning results");
                return filterResults;
            }

            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // An empty answer, including one that is still waiting, keeps the old list and
                // only invalidates. For example, typing "ca" invalidates first; when the reply
                // comes, the filter runs again, finds the stored list and swaps it in.
                if (results != null && results.count > 0) {
                    LogUtil.d("publishResult");
                    LogUtil.d("results");
                    if (mode == LIST_STATE) {
                        mState = (List<State>) results.values;
                    } else {
                        mCity = (List<City>) results.values;
                    }
                    LogUtil.d(results.values.toString());
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
        return filter;
    }

    /**
     * Returns the states matching queryString within countryCode once the server has answered;
     * until then, or on a request error, null.
     */
    @SuppressWarnings("unchecked")
    private List<State> searchStates(final String queryString) {
        if (baseUrl == null)
            return null;
        LogUtil.d("base url");
        LogUtil.d("base url" + baseUrl);
        // The same JSON object is passed both to buildUrl and as the request body.
        JSONObject requestBody = new JSONObject();
        try {
            requestBody.put("limit", -1);

            requestBody.put("search_country_code", countryCode);

            requestBody.put("search_slug", queryString);

            requestBody.put("page", 1);

        } catch (JSONException e) {
            // A JSONException is only logged, and the request still goes out with whatever keys
            // were put.
            e.printStackTrace();
        }
        String token = UserSingleton.getInstance(mContext).getAuthToken();


        // The stored answer is checked before the pending one: a text already answered is served
        // without the network, a text still awaited returns null without a second request, and any
        // other text is sent and becomes mAskedQuery, so replies to older texts are dropped in
        // found.
        if (queryString.equals(mFoundQuery))
            return (List<State>) mFound;
        if (queryString.equals(mAskedQuery))
            return null;
        mAskedQuery = queryString;

        final TorneBexRequest<StateList> itemsRequest = new TorneBexRequest<>(mContext, Request.Method.GET,
                GsonRequest.buildUrl(baseUrl, requestBody), StateList.class, TorneBexHelper.generateHeaders(token), requestBody,
                new Response.Listener<StateList>() {
                    @Override
                    public void onResponse(StateList list) {
                        // list.items may be null; found ignores a null list.
                        found(queryString, list.items);
                    }
                }, mLookUpError);

        // The request is queued and the method returns at once; the result arrives later through
        // found.
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(itemsRequest);

        return null;

    }

    /**
     * Same as searchStates, but for cities, also narrowed to stateSlug.
     */
    @SuppressWarnings("unchecked")
    private List<City> searchCities(final String queryString) {
        if (baseUrl == null)
            return null;
        LogUtil.d("base url");
        LogUtil.d("base url" + baseUrl);
        JSONObject requestBody = new JSONObject();
        try {


            // Cities are also narrowed by stateSlug, which states do not send.
            requestBody.put("search_slug", queryString);
            requestBody.put("search_state_slug", stateSlug);
            requestBody.put("search_country_code", countryCode);

            requestBody.put("limit", -1);
            requestBody.put("page", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String token = UserSingleton.getInstance(mContext).getAuthToken();

        if (queryString.equals(mFoundQuery))
            return (List<City>) mFound;
        if (queryString.equals(mAskedQuery))
            return null;
        mAskedQuery = queryString;

        final TorneBexRequest<CityList> itemsRequest = new TorneBexRequest<>(mContext, Request.Method.GET,
                GsonRequest.buildUrl(baseUrl, requestBody), CityList.class, TorneBexHelper.generateHeaders(token), requestBody,
                new Response.Listener<CityList>() {
                    @Override
                    public void onResponse(CityList list) {
                        found(queryString, list.items);
                    }
                }, mLookUpError);

        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(itemsRequest);

        return null;

    }

    /** Keeps the answer for the text last asked and runs the filter again to show it. */
    private void found(String queryString, List<?> items) {
        // Only the reply to the text still awaited is kept. For example, if "te" is asked and then
        // "tex", a late "te" reply fails this check and is dropped. The refilter then hits the
        // stored list in the search method.
        if (queryString.equals(mAskedQuery) && items != null) {
            mFound = items;
            mFoundQuery = queryString;
            mFilter.filter(queryString);
        }
    }

    /** A failed look-up may be asked again. */
    private final Response.ErrorListener mLookUpError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Clearing mAskedQuery lets the next filter of the same text send a new request, and
            // it also makes any late reply for an earlier text fail the check in found.
            mAskedQuery = null;
        }
    };
}
