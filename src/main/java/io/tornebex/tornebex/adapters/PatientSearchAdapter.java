/*
 * Suggests patients in a drop-down by running its filter twice for each text. On the first pass
 * nothing is found for the text, so performFiltering sends search and returns empty results, which
 * invalidate the list. When the reply arrives it stores the patients with their text and calls
 * filter again. That second pass returns the stored patients, and publishResults makes them the
 * adapter's list. mAskedQuery, mFoundQuery and mFound are shared between the filter's worker
 * thread and the main thread, hence volatile.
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
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Appointment;
import io.tornebex.tornebex.objects.AppointmentList;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Suggests the doctor's patients for what is typed in the name field: each new text is asked of
 * the server (the patient path) and the patients it returns are shown, as Appointments carrying
 * the patient's name, e-mail, mobile number and HMOs.
 */
public class PatientSearchAdapter extends BaseAdapter implements Filterable {

    private final Context mContext;
    private final String baseUrl;
    /**
     * Replaced, never changed in place, by publishResults.
     */
    private List<Appointment> mPatients = new ArrayList<>();

    public PatientSearchAdapter(Context context, String url) {
        mContext = context;
        baseUrl = url;
    }

    @Override
    public int getCount() {
        return mPatients.size();
    }

    @Override
    public Appointment getItem(int position) {
        return mPatients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.simple_dropdown_item_line, parent, false);
        }
        ((TextView) view.findViewById(R.id.text1)).setText(mPatients.get(position).patient_name);
        return view;
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    /**
     * Each new text asks the server once, without waiting; its answer is kept for that text and the
     * filter runs again to show it.
     */
    private final Filter mFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or blank constraint yields empty results and sends no request.
            String query = constraint != null ? constraint.toString().trim() : "";
            if (!query.isEmpty()) {
                // Trace: typing "ann" finds neither field set and calls search; the reply sets
                // mFoundQuery to "ann" and filters again, and this branch then returns its
                // patients.
                if (query.equals(mFoundQuery)) {
                    results.values = mFound;
                    results.count = mFound.size();
                } else if (!query.equals(mAskedQuery)) {
                    search(query);
                }
            }
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Empty results, including an empty answer, leave mPatients as it was and mark the
            // data invalid.
            if (results != null && results.count > 0) {
                mPatients = (List<Appointment>) results.values;
                notifyDataSetChanged();
            } else {
                notifyDataSetInvalidated();
            }
        }

        @Override
        public CharSequence convertResultToString(Object resultValue) {
            // Picking a row puts the patient's name in the field.
            return ((Appointment) resultValue).patient_name;
        }
    };

    /**
     * The text last sent; it is cleared on error.
     */
    private volatile String mAskedQuery;
    /**
     * The text that mFound answers; only that exact text returns mFound.
     */
    private volatile String mFoundQuery;
    private volatile List<Appointment> mFound = new ArrayList<>();

    /**
     * The patients whose name, e-mail or number holds the text; a request error leaves the list as
     * it was.
     */
    private void search(final String queryString) {
        // Set before sending, so replies for older text fail the check in onResponse and are
        // dropped.
        mAskedQuery = queryString;
        JSONObject params = new JSONObject();
        try {
            params.put("search_patient_name", queryString);
            params.put("limit", -1);
            params.put("page", 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The auth token is read from the session on every search.
        String token = UserSingleton.getInstance(mContext).getAuthToken();
        TorneBexRequest<AppointmentList> request = new TorneBexRequest<>(mContext, Request.Method.GET,
                GsonRequest.buildUrl(baseUrl, params), AppointmentList.class,
                TorneBexHelper.generateHeaders(token), null,
                new Response.Listener<AppointmentList>() {
                    @Override
                    public void onResponse(AppointmentList response) {
                        // A reply without items changes nothing.
                        if (queryString.equals(mAskedQuery) && response.items != null) {
                            mFound = response.items;
                            mFoundQuery = queryString;
                            // Runs the filter again on its worker thread, this time taking the
                            // found branch.
                            mFilter.filter(queryString);
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Clearing it lets the same text be asked again on the next filter pass.
                        mAskedQuery = null;
                    }
                });
        RequestQueueSingleton.getInstance(mContext).addToRequestQueue(request);
    }
}
