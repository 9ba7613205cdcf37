/*
 * Fills the name fields from the session held by UserSingleton, and shows either the photo
 * captured during this edit or the server image through ImageLoader. takePhoto stores a fixed file
 * path on ProfileEditActivity before the camera runs. onActivityResult turns that path into the
 * captured URI that both the preview and updateBio read. menuActionDone checks both names, then
 * updateBio sends them, with that URI if there is one. The host must be a ProfileEditActivity,
 * since getEditActivity casts to it.
 */
package io.tornebex.tornebex.main.profile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActionFragment;
import io.tornebex.tornebex.bus.UpdateBioEvent;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.utils.AppUtil;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * Edits the doctor's name and photo. The photo is taken with the camera into a file whose path
 * ProfileEditActivity keeps; saving POSTs the bio and ends through UpdateBioEvent with the
 * server's User under "DOC".
 */
public class BasicInfoFragment extends BaseActionFragment {

    private static final int REQ_TAKE_PHOTO = 1;

    private EditText edtFirstName, edtLastName;
    private ImageView imgPhoto;
    private UserSession userSession;

    public static BasicInfoFragment newInstance() {
        return new BasicInfoFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_basic_info, container, false);
        setHasOptionsMenu(true);
        // Read here and kept for updateBio, which takes the username and auth token from it.
        userSession = UserSingleton.getInstance(getActivity()).getUserSession();

        edtFirstName = (EditText) view.findViewById(R.id.edtBasicFname);
        edtLastName = (EditText) view.findViewById(R.id.edtBasicLname);
        imgPhoto = (ImageView) view.findViewById(R.id.imgBasicPhoto);
        edtFirstName.setText(userSession.user.first_name);
        edtLastName.setText(userSession.user.last_name);

        // The capture is kept on the activity, so a recreated view still shows it instead of the
        // server image.
        Uri captured = getEditActivity().getCapturedImageURI();
        if (captured != null) {
            imgPhoto.setImageURI(captured);
        } else if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().displayImage(userSession.user.image_url, imgPhoto);
        }
        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        return view;
    }

    private ProfileEditActivity getEditActivity() {
        return (ProfileEditActivity) getActivity();
    }

    private void takePhoto() {
        // The file name is the same every time, so a new capture overwrites the previous one in
        // the app's external files directory.
        File file = new File(getActivity().getExternalFilesDir(null), "profile-photo.jpg");
        // Stored before the camera starts so onActivityResult can find the file afterwards.
        getEditActivity().setCurrentPhotoPath(file.getAbsolutePath());
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        try {
            // Without a camera app the exception is only logged and nothing else changes.
            startActivityForResult(intent, REQ_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            LogUtil.w("No camera app: " + e);
        }
    }

    /**
     * Only a photo the camera delivered becomes the captured image that saving sends.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            // Built from the stored path rather than from the result Intent, since EXTRA_OUTPUT
            // told the camera to write to that file.
            Uri uri = Uri.fromFile(new File(getEditActivity().getCurrentPhotoPath()));
            getEditActivity().setCapturedImageURI(uri);
            imgPhoto.setImageURI(uri);
        }
    }

    @Override
    public void menuActionDone() {
        // The keyboard is hidden only while attached, because getActivity is needed for it.
        if (isAdded()) {
            AppUtil.hideKeyboard(getActivity(), getView());
        }
        // When a field is empty its error stays shown and no request is sent.
        if (isValid()) {
            updateBio();
        }
    }

    @Override
    public String getActionMenuTitle() {
        return getString(R.string.save);
    }

    private boolean isValid() {
        boolean valid = true;
        // Every field is checked even after a failure, so each empty field gets its own error.
        for (EditText field : new EditText[]{edtFirstName, edtLastName}) {
            // Trimmed first, so a name of only spaces counts as empty.
            if (field.getText().toString().trim().isEmpty()) {
                field.setError(getString(R.string.error_general_required));
                valid = false;
            }
        }
        return valid;
    }

    private void updateBio() {
        JSONObject params = new JSONObject();
        try {
            params.put(User.FIRST_NAME, edtFirstName.getText().toString().trim());
            params.put(User.LAST_NAME, edtLastName.getText().toString().trim());
            // Added only after a capture, and it holds the local file URI string of the photo, not
            // a server address.
            if (getEditActivity().getCapturedImageURI() != null) {
                params.put(User.IMAGE_URL, getEditActivity().getCapturedImageURI().toString());
            }
        } catch (JSONException e) {
            // A JSON failure is only printed; the request still goes out with whatever fields were
            // put.
            e.printStackTrace();
        }
        TorneBexRequest<User> request = new TorneBexRequest<>(getActivity(),
                Request.Method.POST,
                DoctorApi.getBio(userSession.user.username),
                User.class,
                TorneBexHelper.generateHeaders(userSession.getAuthToken()),
                params,
                new Response.Listener<User>() {
                    @Override
                    public void onResponse(User response) {
                        // Both callbacks hide the progress bar shown before the request was
                        // queued.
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
                        NetworkUtils.getErrorResponseObject(error);
                    }
                });
        // Shown before queuing so it is already visible when either callback hides it.
        showProgressBar(true);
        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(request);
    }
}
