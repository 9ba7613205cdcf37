/*
 * Shows four switches for which activity notifications the user wants and saves each change to the
 * server. Initial switch states come from the "settings" object inside the session's user
 * settings, and a key missing there starts off. Each toggle writes its key into that object,
 * copies it into an org.json object and wraps its text as the string value of "settings". That
 * body is POSTed to the admin user's settings URL on the fragment's request queue, and the
 * response replaces the session settings. The queue is set up in onCreate and stopped in
 * onDestroy.
 */
package io.tornebex.tornebex.main.settings;

import io.tornebex.tornebex.network.RequestQueueSingleton;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.JsonObject;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.api.UserApi;
import io.tornebex.tornebex.network.TorneBexRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsNotificationFragment extends Fragment {

    public static final String SETTINGS = "settings";
    private UserSingleton hdSession;
    /**
     * Held per fragment: obtained in onCreate and stopped in onDestroy. updateSettings cancels
     * everything pending in it before each add.
     */
    private RequestQueue settingsRequestQueue;

    public static SettingsNotificationFragment newInstance() {
        SettingsNotificationFragment frag = new SettingsNotificationFragment();
        return frag;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        settingsRequestQueue = RequestQueueSingleton.newRequestQueue(getActivity());
        hdSession = UserSingleton.getInstance(getActivity());
        // Asks the session to refresh its settings; initViews reads whatever the session holds
        // when the view is built.
        hdSession.requestSettingsUpdate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the queue halts its dispatch, so saves still pending are not sent after the
        // fragment is destroyed.
        settingsRequestQueue.stop();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings_notification, container, false);
        initViews(view);
        return view;
    }

    public void initViews(View view) {
        SwitchCompat swAppointmentCreate = ((SwitchCompat) view.findViewById(R.id.notif_appointment_new));
        swAppointmentCreate.setChecked(getSettingsValue("activity__show_appointment-create"));

        SwitchCompat swAppointmentDelete = ((SwitchCompat) view.findViewById(R.id.notif_appointment_cancel));
        swAppointmentDelete.setChecked(getSettingsValue("activity__show_appointment-delete"));

        SwitchCompat swWalkinCreate = ((SwitchCompat) view.findViewById(R.id.notif_walkins_new));
        swWalkinCreate.setChecked(getSettingsValue("activity__show_bio-walkin-create"));

        SwitchCompat swWalkinDelete = ((SwitchCompat) view.findViewById(R.id.notif_walkins_deleted));
        swWalkinDelete.setChecked(getSettingsValue("activity__show_bio-walkin-delete"));

        // Listeners are attached only after setChecked, so loading the initial states does not
        // fire a save.
        swAppointmentCreate.setOnCheckedChangeListener(createSwitchListener("activity__show_appointment-create"));
        swAppointmentDelete.setOnCheckedChangeListener(createSwitchListener("activity__show_appointment-delete"));
        swWalkinCreate.setOnCheckedChangeListener(createSwitchListener("activity__show_bio-walkin-create"));
        swWalkinDelete.setOnCheckedChangeListener(createSwitchListener("activity__show_bio-walkin-delete"));
    }

    public CompoundButton.OnCheckedChangeListener createSwitchListener(final String notificationKey) {
        return new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The key is set on the Gson object and then again on the org.json copy built from
                // its text, so the POSTed map holds the new value along with every other current
                // key.
                getUserSettingsValue().addProperty(notificationKey, isChecked);
                try {
                    JSONObject settingsValue = new JSONObject(getUserSettingsValue().toString());
                    settingsValue.put(notificationKey, isChecked);
                    // For example, turning appointment-create on sends
                    // {"settings":"{\"activity__show_appointment-create\":true,...}"}, with the
                    // settings serialized as a string rather than a nested object.
                    updateSettings(createParams(settingsValue.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    public void updateSettings(JSONObject params) {
        String authToken = hdSession.getAuthToken();

        // The settings URL is keyed by the admin user's username from the session.
        String url = UserApi.getSettings(hdSession.getAdminUser().username);

        TorneBexRequest request = new TorneBexRequest<JsonObject>(
                getActivity(),
                Request.Method.POST,
                url,
                JsonObject.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                new Response.Listener<JsonObject>() {
                    @Override
                    public void onResponse(JsonObject response) {
                        // The server's reply replaces the session's settings, so later reads
                        // through getSettingsValue see the stored result.
                        setUserSettings(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });

        // only the latest settings update is kept
        settingsRequestQueue.cancelAll(new RequestQueue.RequestFilter() {
            // Matching every request cancels all pending saves in this queue. Each save carries
            // the full settings map, so the newest one still includes every earlier toggle.
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });

        settingsRequestQueue.add(request);
    }

    public void setUserSettings(JsonObject settings) {
        hdSession.setUserSettings(settings);
    }

    public JsonObject getUserSettings() {
        return hdSession.getUserSettings();
    }

    public JsonObject getUserSettingsValue() {
        // Returns the object under "settings" in the session's user settings; both
        // createSwitchListener and getSettingsValue read through here.
        return getUserSettings().get(SETTINGS).getAsJsonObject();
    }

    public JSONObject createParams(String settings) {
        JSONObject settingsParams = new JSONObject();

        try {
            settingsParams.put(SETTINGS, settings);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return settingsParams;
    }

    public boolean getSettingsValue(String key) {
        JsonObject settingsJson = getUserSettingsValue();

        // A null settings object or an absent key yields false, so such a switch starts off.
        return settingsJson != null && settingsJson.get(key) != null ? settingsJson.get(key)
                .getAsBoolean() : false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button acts like the back button; the call still falls through
            // to the superclass, and its result is returned.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
