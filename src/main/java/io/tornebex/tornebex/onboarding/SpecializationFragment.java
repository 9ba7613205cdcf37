package io.tornebex.tornebex.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.Item;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.views.CustomCompleteView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;


/**
 * Edits the doctor's specializations through a token field fed by the specialization list. In the
 * onboarding modes (300, 301) actionDone posts them on the bus for the wizard to send; in the
 * profile (mode 0) the menu action sends them to the bio itself.
 */
public class SpecializationFragment extends BaseActionFragment {

    private CustomCompleteView edtSpecialization;
    private UserSession userSession;

    public SpecializationFragment() {
    }

    public static SpecializationFragment newInstance(int mode) {
        SpecializationFragment frag = new SpecializationFragment();
        Bundle bdl = new Bundle();
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    public static SpecializationFragment newInstance(UserSession userSession, int mode) {
        SpecializationFragment frag = new SpecializationFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable("user_session", userSession);
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_bio_second, container, false);
        userSession = getArguments().getParcelable("user_session");

        TextView label = (TextView) view.findViewById(R.id.tv_label);
        int mode = getArguments().getInt("mode");
        if (mode == Constants.MODE_ONBOARDING_ADMIN) {
            label.setText(getString(R.string.onboarding_admin_specialization));
            setHasOptionsMenu(false);
        } else if (mode == Constants.MODE_ONBOARDING_DOCTOR) {
            label.setText(getString(R.string.onboarding_specialization_details));
            setHasOptionsMenu(false);
        } else {
            label.setVisibility(View.GONE);
            setHasOptionsMenu(true);
        }

        edtSpecialization = (CustomCompleteView) view.findViewById(R.id.onboarding_edtSpecialization);
        edtSpecialization.performBestGuess(false);
        edtSpecialization.setThreshold(3);
        edtSpecialization.setLoadingIndicator((ProgressBar) view.findViewById(R.id.pb_loading_indicator));
        edtSpecialization.setAdapter(new AutoCompleteAdapter(getActivity(),
                TorneBexApi.getList(TorneBexApi.LIST_SPECIALIZATION)));

        if (userSession != null && userSession.user.specialization != null) {
            for (String name : userSession.user.specialization) {
                edtSpecialization.addObject(new Item(0, name));
            }
        }
        return view;
    }

    private JSONArray getSpecializations() {
        return new JSONArray(AppUtil.convertToStringList(edtSpecialization.getObjects()));
    }

    public void actionDone() {
        JSONObject params = new JSONObject();
        try {
            params.put(User.SPECIALIZATION, getSpecializations());
            EventBus.getDefault().post(new SendRequestEvent(params));
        } catch (JSONException e) {
            LogUtil.e("Exception" + e.toString());
        }
    }

    @Override
    public void menuActionDone() {
        User user = userSession.user;
        JSONObject params = user.getBioParams();
        try {
            params.put(User.SPECIALIZATION, getSpecializations());
        } catch (JSONException e) {
            LogUtil.e("Exception" + e.toString());
        }

        TorneBexRequest<User> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST,
                DoctorApi.getBio(user.username),
                User.class,
                TorneBexHelper.generateHeaders(userSession.getAuthToken()),
                params,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        showProgressBar(false);
                        Intent intent = new Intent();
                        intent.putExtra(User.TAG, response);
                        EventBus.getDefault().post(new UpdateBioEvent(intent));
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showProgressBar(false);
                    }
                });
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
        showProgressBar(true);
    }
}
