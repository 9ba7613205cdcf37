/*
 * Shows a user's bio for review and posts a merge-bio request to the server when the approve
 * button is pressed. Its arguments must hold the viewer's UserSession under Constants.USER_SESSION
 * and the reviewed User under USER_REVIEW_BIO. onCreateView reads both, and the click handler
 * builds the URL from the session's username and the bio's id. The request carries auth headers
 * built from UserSingleton's token and goes to the shared request queue, with listeners created
 * for the tag REQ_MERGE_BIO.
 */
package io.tornebex.tornebex.review;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.Constants;

public class ReviewBioFragment extends Fragment {

    /**
     * Key for the reviewed User in the arguments; ReviewActivity reads its intent extra under this
     * same key.
     */
    public static final String USER_REVIEW_BIO = "userReviewBio";
    public static final String REQ_MERGE_BIO = "request-merge-bio";

    private User userBio;

    /**
     * Writes bioUser into the caller's bundle and uses that same bundle as the arguments, so bdl
     * must not be null and the caller's bundle gains the entry.
     */
    public static ReviewBioFragment newInstance(Bundle bdl, User bioUser) {
        ReviewBioFragment frag = new ReviewBioFragment();
        bdl.putParcelable(USER_REVIEW_BIO, bioUser);
        frag.setArguments(bdl);
        return frag;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_review_bio, container, false);
        // Final so the click listener can capture it; the session must be present, since the click
        // handler reads its user.
        final UserSession userSession = getArguments().getParcelable(Constants.USER_SESSION);
        userBio = getArguments().getParcelable(USER_REVIEW_BIO);
        Button btnApprove = (Button) view.findViewById(R.id.btnApprove);
        btnApprove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSingleton hdSession = UserSingleton.getInstance(getActivity());
                String authToken = hdSession.getAuthToken();
                String url = DoctorApi.mergeBio(userSession.user.username, userBio.id);
                // Sends a POST whose response is parsed as a User; the result comes back only
                // through the two listeners made for the REQ_MERGE_BIO tag.
                TorneBexRequest<User> request = new TorneBexRequest<>(
                        getActivity(),
                        Request.Method.POST,
                        url,
                        User.class,
                        TorneBexHelper.generateHeaders(authToken),
                        null,
                        requestSuccessListener(REQ_MERGE_BIO),
                        requestFailureListener(REQ_MERGE_BIO)
                );
                RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
            }
        });
        return view;
    }
    
    private Response.Listener requestSuccessListener(final String tag) {
        return new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                if(REQ_MERGE_BIO == tag) {

                }
            }
        };
    }

    private Response.ErrorListener requestFailureListener(final String tag) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(NetworkUtils.getErrorResponseObject(error) != null) {
                    NetworkUtils.getErrorResponseObject(error);
                }
            }
        };
    }
}
