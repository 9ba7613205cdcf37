/*
 * Edits the doctor's skills as one comma-separated text field and posts them to the bio API. Save
 * in the options menu splits the text into a list, sends it with the stored auth token, and swaps
 * the save item for a progress item until the request finishes. Both outcomes post an
 * UpdateBioEvent on the default EventBus with a Skills object: the server's object on success, or
 * one built from the typed list on failure. The menu items are looked up in onPrepareOptionsMenu,
 * so showProgressBar needs the menu to have been prepared.
 */
package io.tornebex.tornebex.main.profile;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateBioEvent;
import io.tornebex.tornebex.network.GsonRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Skills;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SkillsFragment extends Fragment {

    /**
     * Both items are assigned in onPrepareOptionsMenu; showProgressBar toggles them.
     */
    private MenuItem mProgressBar;
    private MenuItem mSave;

    private EditText edtSkills;

    public static SkillsFragment newInstance() {
        SkillsFragment frag = new SkillsFragment();
        return frag;
    }

    private void updateBio() {

        String url = TorneBexApi.getBioUrl(UserSingleton.getInstance(getActivity()).getUsername(), TorneBexApi.BIO_SKILL);

        JSONObject params = new JSONObject();

        List<String> list = null;

        try {
            // The regex also removes spaces around each comma: "surgery , triage,  ECG" becomes
            // ["surgery", "triage", "ECG"]. Spaces at the very start and end are kept, and empty
            // text gives one empty string.
            list = Arrays.asList (edtSkills.getText ().toString ().split ("\\s*,\\s*"));
            JSONArray array = new JSONArray (list);
            params.put ("skills", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String authToken = UserSingleton.getInstance(getActivity()).getAuthToken();

        GsonRequest<Skills> request = new GsonRequest<Skills>(
                Request.Method.POST,
                url,
                Skills.class,
                TorneBexHelper.generateHeaders(authToken),
                params,
                requestSuccessListener(),
                requestFailListener(list));

        // The progress item is shown before the request is queued, and both listeners hide it
        // again.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);

    }

    private Response.Listener  requestSuccessListener() {
        return new Response.Listener<Skills>() {
            @Override
            public void onResponse(Skills response) {
                // A null response leaves the progress item showing and posts nothing.
                if (response != null) {
                    showProgressBar(false);

                    LogUtil.w("Success: " + response);
                    LogUtil.i(response.toString());

                    dismissFragment(response);
                }
            }
        };
    }

    private Response.ErrorListener requestFailListener(final List<String> skills) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressBar(false);
                LogUtil.d(error.toString());
                // Even on failure the typed list is reported, wrapped in a new Skills, so
                // listeners get the local edit although the server did not confirm it.
                dismissFragment(new Skills (skills));
            }
        };
    }

    /**
     * Both listeners above pass a non-null Skills, so only the first branch runs from them.
     * Receivers get the object under "skills" and ProfileFragment.REQ_SUMMARY under "fragmentTag".
     */
    private void dismissFragment(Skills skills) {
        if (skills != null) {
            Intent intent = new Intent();
            intent.putExtra("skills", skills);
            intent.putExtra("fragmentTag", ProfileFragment.REQ_SUMMARY);
            EventBus.getDefault().post(new UpdateBioEvent(intent));
        } else {
            if (isAdded()) {
                EventBus.getDefault().post(new UpdateBioEvent(new Intent()));
            }
        }
    }

    private void showProgressBar(boolean isVisible) {
        mProgressBar.setVisible(isVisible);
        mSave.setVisible( !isVisible);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_skills, container, false);

        setHasOptionsMenu(true);

        LogUtil.d ("update action bar");
        // The title event is posted each time the view is created.
        EventBus.getDefault ().post (new UpdateActionBarTitleEvent (getString (R.string.header_add_skills)));

        edtSkills = (EditText) view.findViewById (R.id.edtSkills);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Any items already in the menu are removed before R.menu.save is inflated.
        menu.clear();
        inflater.inflate(R.menu.save, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The lookups are repeated on every prepare, so the fields follow the current menu.
        mProgressBar = menu.findItem(R.id.action_progressBar);
        mSave = menu.findItem(R.id.action_save);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            // The up button behaves like back.
            case android.R.id.home:
                getActivity().onBackPressed();
                break;

            case R.id.action_save:
                updateBio();
                break;

            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
