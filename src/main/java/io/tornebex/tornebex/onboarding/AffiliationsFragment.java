/*
 * Lets the user edit affiliations as tokens in an autocomplete field, prefilled from the session
 * user's stored names. The "mode" argument sets the label text and whether an options menu is
 * shown: the admin and doctor onboarding modes show the label and no menu, and any other mode
 * hides the label and turns the menu on. On the menu path, updateBio changes the session user,
 * POSTs the bio, and then either posts an UpdateBioEvent carrying the server's user or puts the
 * old list back. The session is optional, and only the menu path depends on it.
 */
package io.tornebex.tornebex.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.adapters.AutoCompleteAdapter;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.bus.UpdateBioEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Item;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.Toaster;
import io.tornebex.tornebex.views.CustomCompleteView;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Edits the user's affiliations through an autocomplete token field. It has two save paths.
 * actionDone posts the picked names on the bus as a SendRequestEvent. menuActionDone sends the
 * selected objects straight to the bio endpoint.
 */
public class AffiliationsFragment extends BaseActionFragment {

    private CustomCompleteView edtAffiliations;
    private AutoCompleteAdapter adapter;
    /**
     * Null when the fragment was built with newInstance(int). loadValues then adds nothing, and
     * updateBio needs this to be set.
     */
    private UserSession userSession;

    public AffiliationsFragment() {
    }

    /**
     * Builds the fragment without a session, so the token field starts empty.
     */
    public static AffiliationsFragment newInstance(int mode) {
        AffiliationsFragment frag = new AffiliationsFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    public static AffiliationsFragment newInstance(UserSession userSession, int mode) {
        AffiliationsFragment frag = new AffiliationsFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable("user_session", userSession);
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_bio_third, container, false);
        userSession = getArguments().getParcelable("user_session");
        if (userSession != null) {
            JsonUtil.printObjectValues(userSession.user);
        }

        TextView label = (TextView) view.findViewById(R.id.tv_label);
        if (Constants.MODE_ONBOARDING_ADMIN == getArguments().getInt("mode")) {
            label.setText(getString(R.string.onboarding_admin_affiliations));
            setHasOptionsMenu(false);
        } else if (Constants.MODE_ONBOARDING_DOCTOR == getArguments().getInt("mode")) {
            setHasOptionsMenu(false);
            label.setText(getString(R.string.onboarding_affiliations_details));
        } else {
            label.setVisibility(View.GONE);
            setHasOptionsMenu(true);
        }

        edtAffiliations = (CustomCompleteView) view.findViewById(R.id.onboarding_edtAffiliations);
        edtAffiliations.performBestGuess(false);
        edtAffiliations.setThreshold(3);
        edtAffiliations.setLoadingIndicator((ProgressBar) view.findViewById(R.id.pb_loading_indicator));
        adapter = new AutoCompleteAdapter(getActivity(), TorneBexApi.getList(TorneBexApi.LIST_HOSPITAL));
        edtAffiliations.setAdapter(adapter);

        // The prefill runs on every view creation, so a recreated view gets its tokens again from
        // the session user rather than from anything typed earlier.
        loadValues();

        return view;
    }

    /**
     * Turns each stored name into a token with id 0, because the session keeps names only. For
     * example, ["St. Mary"] gives one token, Item(0, "St. Mary"). A null session or a null list
     * leaves the field empty.
     */
    private void loadValues() {
        if (userSession != null) {
            if (userSession.user.affiliations != null) {
                for (String name : userSession.user.affiliations) {
                    edtAffiliations.addObject(new Item(0, name));
                }
            }
        }
    }


    /**
     * Builds {"affiliations": [...]} from the token names and leaves the session user untouched.
     * For example, tokens A and B give {"affiliations":["A","B"]}. If a JSONException is thrown it
     * is only logged, and no event is posted.
     */
    public void actionDone() {
        JSONObject params = new JSONObject();

        try {
            // The names of the picked tokens: the field's text holds only the token separators.
            List<String> list = AppUtil.convertToStringList(edtAffiliations.getObjects());
            JSONArray array = new JSONArray(list);
            params.put("affiliations", array);
            LogUtil.d(params.toString());
            LogUtil.d("Post Request Event");
            EventBus.getDefault().post(new SendRequestEvent(params));
        } catch (JSONException e) {
            LogUtil.e("Exception" + e.toString());
        }
    }

    /**
     * Precondition: userSession must be set, and only the session factory sets it. The headers
     * carry the session's auth token, and the URL is the bio endpoint for the username.
     * getUpdateParams reads user.affiliations, so the new list has to be assigned before the
     * request is built.
     */
    private void updateBio(List<Object> affiliations) {
        User user = userSession.user;
        String authToken = userSession.getAuthToken();
        String url = DoctorApi.getBio(user.username);
        // The session's user object is changed before the request is sent; a failure puts the
        // earlier list back.
        final List<String> savedAffiliations = user.affiliations;
        user.affiliations = AppUtil.convertToStringList(affiliations);

        TorneBexRequest<User> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST,
                url,
                User.class,
                TorneBexHelper.generateHeaders(authToken),
                getUpdateParams(user),
                new Response.Listener<User>() {
                    // On success the progress bar is hidden, and the server's User, not the
                    // locally edited one, is passed on through dismissFragment.
                    @Override
                    public void onResponse(User response) {
                        LogUtil.d("Success");
                        showProgressBar(false);
                        JsonUtil.printObjectValues(response);
                        dismissFragment(response);
                    }
                },
                new Response.ErrorListener() {
                    // On failure the in-memory session user gets its previous list back, so a
                    // failed save leaves no partial change behind, and a toast reports the error.
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        System.out.println(error);
                        showProgressBar(false);
                        LogUtil.d("Error");
                        user.affiliations = savedAffiliations;
                        Toaster.show(getActivity(), "Error saving affiliations", Toast.LENGTH_SHORT);
                    }
                });

        // The progress bar is shown after the request is queued; whichever way the request ends,
        // one of the listeners above hides it.
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        showProgressBar(true);
    }

    /**
     * Starts from the user's general bio fields and sets "affiliations" to the current
     * user.affiliations as a JSON array, replacing anything getBioParams put under that key. If a
     * JSONException is thrown it is printed, and the params are returned without that key.
     */
    public JSONObject getUpdateParams(User user) {
        JSONObject params = user.getBioParams();
        try {
            JSONArray affiliations = new JSONArray(user.affiliations);
            params.put("affiliations", affiliations);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JsonUtil.printObjectValues(params);
        return params;
    }

    /**
     * Wraps the updated user in an Intent under "DOC" and posts it as an UpdateBioEvent. The
     * fragment is not removed here; whoever subscribes to that event decides what happens next.
     */
    private void dismissFragment(User updatedUser) {
        Intent intent = new Intent();
        intent.putExtra("DOC", updatedUser);
        EventBus.getDefault().post(new UpdateBioEvent(intent));
    }

    /**
     * Menu save path: sends the current token objects through updateBio.
     */
    @Override
    public void menuActionDone() {
        updateBio(edtAffiliations.getObjects());
    }
}
