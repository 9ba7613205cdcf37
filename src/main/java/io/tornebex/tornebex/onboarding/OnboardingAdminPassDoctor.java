/*
 * Offers an administrator two ways to finish a doctor's profile during onboarding, on step 4 of
 * the admin flow. "Set bio" forwards the session, doctor and office parcelables to
 * OnboardingBioActivity and closes this screen. "Pass" runs two requests in order: it hands the
 * profile to the doctor by email, then, only after that succeeds, posts the office under the
 * doctor's username and opens SuccessActivity in MODE_ADMIN_PASSED. A failure in either request is
 * posted on the EventBus as a CallbackRequestEvent tagged with the request constant.
 */
package io.tornebex.tornebex.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.AdminApi;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.CallbackRequestEvent;
import io.tornebex.tornebex.bus.UpdateToolbarEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.doctor.OnboardingBioActivity;
import io.tornebex.tornebex.utils.Constants;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingAdminPassDoctor extends Fragment {


    private UserSession userSession;
    private User userAdminDoctor;
    private Office userOffice;

    /**
     * The success listener compares tags with ==, so only these constant instances, not equal
     * strings built elsewhere, select a branch.
     */
    private static final String REQ_ADMIN_PASS_DOCTOR = "request-admin-pass-doctor";
    private static final String REQ_ADMIN_ADD_OFFICE = "request-admin-add-office";

    public static OnboardingAdminPassDoctor newInstance(Bundle bdl) {
        OnboardingAdminPassDoctor frag = new OnboardingAdminPassDoctor();
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_layout_two_options, container, false);

        // getArguments() must not be null here, so the fragment has to be created through
        // newInstance with a bundle holding these three keys.
        userSession = getArguments().getParcelable("user_session");
        userAdminDoctor = getArguments().getParcelable("user-admin-doctor");
        userOffice = getArguments().getParcelable("office");

        // Produces the "4 of N" subtitle, where N is Constants.BOARDING_ADMIN_MAX.
        String subtitle = UpdateToolbarEvent.getPagingLabel(4, getResources().getString(R.string.of), Constants.BOARDING_ADMIN_MAX);
        EventBus.getDefault().post(new UpdateToolbarEvent(getString(R.string.header_doc_profile), subtitle));


        TextView tvLabel = (TextView) rootView.findViewById(R.id.text1);
        tvLabel.setText(getResources().getString(R.string.onboarding_doc_profile_details));

        Button btn1 = (Button) rootView.findViewById(R.id.btnPositive);
        Button btn2 = (Button) rootView.findViewById(R.id.btnNegative);
        btn1.setText(getResources().getString(R.string.admin_set_bio));
        btn2.setText(getResources().getString(R.string.admin_pass_bio));

        btn1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OnboardingBioActivity.class);
                intent.putExtra("mode", Constants.MODE_ONBOARDING_ADMIN);
                // The casts select the Parcelable overload of putExtra for the generic
                // getParcelable results.
                intent.putExtra("user_session", (Parcelable) getArguments().getParcelable("user_session"));
                intent.putExtra("user-admin-doctor", (Parcelable) getArguments().getParcelable("user-admin-doctor"));
                intent.putExtra("office", (Parcelable) getArguments().getParcelable("office"));
                startActivity(intent);
                // Passing zero for both animations removes the transition; finish() keeps this
                // screen out of the back stack.
                getActivity().overridePendingTransition(0, 0);
                getActivity().finish();
            }
        });

        btn2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passToDoctor();
            }
        });

        return rootView;
    }

    private void passToDoctor() {
        // The target is the doctor's username, and the body carries the doctor's email; the auth
        // token belongs to the signed-in admin.
        String url = AdminApi.passDoctor(userAdminDoctor.username);
        JSONObject params = new JSONObject();
        try {
            params.put("email", userAdminDoctor.email);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        String authToken = hdSession.getAuthToken();
        // No progress indicator is shown, so the Pass button stays usable while the request is in
        // flight.
        final TorneBexRequest request = new TorneBexRequest<User>(getActivity(),
                Request.Method.POST, url, User.class, TorneBexHelper.generateHeaders(authToken), params,
                    requestSuccessListener(REQ_ADMIN_PASS_DOCTOR), requestFailureListener(REQ_ADMIN_PASS_DOCTOR));
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    private void submitOffice() {
        // Requires a non-null office argument, because toJsonObject() is called on it when the
        // request is built.
        String url = DoctorApi.getOffice(userAdminDoctor.username);
        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        String authToken = hdSession.getAuthToken();
        TorneBexRequest<Office> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST, url, Office.class, TorneBexHelper.generateHeaders(authToken), userOffice.toJsonObject(),
                requestSubmitOfficeSuccessListener(REQ_ADMIN_ADD_OFFICE), requestFailureListener(REQ_ADMIN_ADD_OFFICE));
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }

    private Response.Listener requestSuccessListener(final String tag){
        return new Response.Listener<User>(){

            @Override
            public void onResponse(User response) {
                if(response != null) {
                    // Office responses never arrive here, because submitOffice uses
                    // requestSubmitOfficeSuccessListener.
                    if(tag == REQ_ADMIN_PASS_DOCTOR) {
                        submitOffice();
                    } else if (tag == REQ_ADMIN_ADD_OFFICE) {

                    }
                }
            }
        };
    }

    private Response.Listener requestSubmitOfficeSuccessListener(final String tag){
        return new Response.Listener<Office>(){

            @Override
            public void onResponse(Office response) {
                // The user left the screen before the office was added: there is nothing to open.
                if (getActivity() == null) {
                    return;
                }
                if(response != null) {
                    // The success screen starts without finish(), so this activity stays below it
                    // in the back stack.
                    Intent intent = new Intent(getActivity(), SuccessActivity.class);
                    intent.putExtra("user_session", userSession);
                    intent.putExtra("mode", SuccessFragment.MODE_ADMIN_PASSED);
                    startActivity(intent);
                }
            }
        };
    }


    private Response.ErrorListener requestFailureListener (final String tag) {
        return new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Errors without a parseable body are dropped; the others are posted with the tag
                // so a subscriber can tell which step failed.
                JsonObject errorResponse = NetworkUtils.getErrorResponseObject(error);
                if (errorResponse != null) {
                    CallbackRequestEvent event = new CallbackRequestEvent(tag, errorResponse);
                    EventBus.getDefault().post(event);
                }
            }
        };
    }
}
