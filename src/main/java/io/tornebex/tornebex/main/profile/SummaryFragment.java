/*
 * Edits the doctor's free-text summary and posts it to the bio API. When created with a
 * UserSession argument, it prefills the field from that session's user and takes the URL and token
 * from that session; otherwise the URL and token come from UserSingleton. The base class's save
 * action calls menuActionDone, which hides the keyboard and queues a POST of {"summary": text}. On
 * success the returned Summary is posted in an UpdateBioEvent. On failure the error is only logged
 * and the screen stays open.
 */
package io.tornebex.tornebex.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateBioEvent;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Summary;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles summary update. Updates the value via the bio API.
 */
public class SummaryFragment extends BaseActionFragment {

    private EditText edtValue;

    private MenuItem mProgressBar;
    private MenuItem mSave;

    public static final String SUMMARY = "key-summary";
    private UserSession userSession;

    public static SummaryFragment newInstance() {
        SummaryFragment frag = new SummaryFragment();
        return frag;
    }

    /**
     * Passing a session makes loadValues and updateBio use it instead of UserSingleton.
     */
    public static SummaryFragment newInstance(UserSession userSession) {
        SummaryFragment frag = new SummaryFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable("user_session", userSession);
        frag.setArguments(bdl);
        return frag;
    }

    /**
     * The URL and token come from the passed session when one was supplied, and otherwise from
     * UserSingleton through TorneBexApi.
     */
    private void updateBio() {

        String url;
        String authToken;
        if (userSession != null) {
            User user = userSession.user;
            url = DoctorApi.getBioUrl(user.username, DoctorApi.BIO_SUMMARY);
            authToken = userSession.getAuthToken();
        } else {
            url = TorneBexApi.getBioUrl(UserSingleton.getInstance(getActivity()).getUsername(), TorneBexApi.BIO_SUMMARY);
            authToken = UserSingleton.getInstance(getActivity()).getAuthToken();
        }

        // The body is built from the field's text at the moment of saving.
        GsonRequest<Summary> req = new GsonRequest<Summary>(
                Request.Method.POST,
                url,
                Summary.class,
                TorneBexHelper.generateHeaders(authToken),
                getUpdateParams(edtValue.getText().toString()),
                requestSuccessListener(),
                requestFailListener());

        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(req);

    }

    private Response.Listener  requestSuccessListener() {
        return new Response.Listener<Summary>() {
            @Override
            public void onResponse(Summary response) {
                // A null response leaves the progress state unchanged and posts nothing.
                if (response != null) {
                    showProgressBar(false);
                    dismissFragment(response);
                }
            }
        };
    }

    private Response.ErrorListener requestFailListener() {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Nothing is posted and the fragment stays open with the text intact, so the user
                // can save again.
                showProgressBar(false);
                LogUtil.d(error.toString());
            }
        };
    }

    public JSONObject getUpdateParams(String text) {
        JSONObject params = new JSONObject();

        try {
            // For example, the text "Ten years in cardiology" becomes {"summary": "Ten years in
            // cardiology"}.
            params.put("summary", text);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return params;

    }

    /**
     * The success listener only passes a non-null summary, so the finish branch runs only for an
     * explicit null. Receivers get the object under "summary" and ProfileFragment.REQ_BASIC under
     * "fragmentTag".
     */
    private void dismissFragment(Summary summary) {
        if (summary != null) {
            Intent intent = new Intent();
            intent.putExtra("summary", summary);
            intent.putExtra("fragmentTag", ProfileFragment.REQ_BASIC);
            EventBus.getDefault().post(new UpdateBioEvent(intent));
        } else {
            if (isAdded()) {
                getActivity().finish();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_summary, container, false);
        edtValue = (EditText) view.findViewById (R.id.edtValue);

        setHasOptionsMenu(true);

        // The session must be read before loadValues, which prefills the field from it.
        if (getArguments() != null && getArguments().getParcelable("user_session") != null) {
            userSession = getArguments().getParcelable("user_session");
        }

        EventBus.getDefault ().post (new UpdateActionBarTitleEvent (getString (R.string.header_add_summary)));
        loadValues();

        return view;
    }

    /**
     * Without a session the field starts empty.
     */
    private void loadValues() {
        if (userSession != null) {
            edtValue.setText(userSession.user.summary);
        }
    }

    @Override
    public void menuActionDone() {
        // The keyboard is hidden only while attached, but the request is queued either way.
        if (isAdded()) {
            AppUtil.hideKeyboard(getActivity(), getView());
        }
        updateBio();
    }

    @Override
    public String getActionMenuTitle() {
        // Label for the action item the base class shows.
        return getString(R.string.save);
    }
}
