package io.tornebex.tornebex.onboarding.doctor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.utils.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The bio set-up page: a photo taken with the camera and a summary. The wizard's Next only moves
 * on from this page, so the summary and the photo are posted (without moving on) when the page
 * stops being the one shown. In the wizard the photo's path is kept by OnboardingBioActivity.
 */
public class OnboardingBioSetupFragment extends Fragment {

    private static final int REQ_TAKE_PHOTO = 1;

    private ImageView imgPhoto;
    private EditText edtSummary;
    private boolean isShown;
    private String sentSummary = "";

    public OnboardingBioSetupFragment() {
    }

    public static OnboardingBioSetupFragment newInstance() {
        return new OnboardingBioSetupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding_bio_setup, container, false);
        imgPhoto = (ImageView) view.findViewById(R.id.onboarding_imgPhoto);
        edtSummary = (EditText) view.findViewById(R.id.onboarding_edtSummary);

        imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });

        if (getActivity() instanceof OnboardingBioActivity
                && ((OnboardingBioActivity) getActivity()).getCapturedImageURI() != null) {
            imgPhoto.setImageURI(((OnboardingBioActivity) getActivity()).getCapturedImageURI());
        }
        return view;
    }

    private void takePhoto() {
        File file = new File(getActivity().getExternalFilesDir(null), "bio-photo.jpg");
        Uri uri = Uri.fromFile(file);
        if (getActivity() instanceof OnboardingBioActivity) {
            ((OnboardingBioActivity) getActivity()).setCurrentPhotoPath(file.getAbsolutePath());
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        try {
            startActivityForResult(intent, REQ_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            LogUtil.w("No camera app: " + e);
        }
    }

    /**
     * Only a photo the camera delivered becomes the captured image that the summary's request sends.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQ_TAKE_PHOTO && resultCode == Activity.RESULT_OK
                && getActivity() instanceof OnboardingBioActivity) {
            OnboardingBioActivity bio = (OnboardingBioActivity) getActivity();
            bio.setCapturedImageURI(Uri.fromFile(new File(bio.getCurrentPhotoPath())));
            imgPhoto.setImageURI(bio.getCapturedImageURI());
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isShown && !isVisibleToUser) {
            sendSummary();
        }
        isShown = isVisibleToUser;
    }

    private void sendSummary() {
        if (edtSummary == null) {
            return;
        }
        String summary = edtSummary.getText().toString();
        if (summary.length() == 0 || summary.equals(sentSummary)) {
            return;
        }
        JSONObject params = new JSONObject();
        try {
            params.put(User.SUMMARY, summary);
            if (getActivity() instanceof OnboardingBioActivity
                    && ((OnboardingBioActivity) getActivity()).getCapturedImageURI() != null) {
                params.put(User.IMAGE_URL, ((OnboardingBioActivity) getActivity()).getCapturedImageURI().toString());
            }
        } catch (JSONException e) {
            LogUtil.e("Exception" + e.toString());
        }
        sentSummary = summary;
        EventBus.getDefault().post(new SendRequestEvent(params, false));
    }
}
