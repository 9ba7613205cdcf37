/*
 * Shows the signed-in doctor's profile and keeps it in step with edits made in other screens. On
 * creation it queues a bio fetch; when the response arrives it is merged into the session user
 * and, if the view exists, initViews re-binds the screen from it. Each section label opens
 * ProfileEditActivity with a request code, and onActivityResult routes the returned intent by that
 * code to the matching update method. Every edit goes through updateUser, which changes the
 * UserSingleton session user and points mUser at it. The update methods write to widgets and lists
 * that initViews creates, so initViews must run first.
 */
package io.tornebex.tornebex.main.profile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.linearlistview.LinearListView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.MainActivity;
import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.EducationListAdapter;
import io.tornebex.tornebex.adapters.ExperienceListAdapter;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.bus.UpdateTitleDateEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Education;
import io.tornebex.tornebex.objects.Experience;
import io.tornebex.tornebex.objects.Summary;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.review.ReviewActivity;
import io.tornebex.tornebex.review.ReviewBioFragment;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    /**
     * The user the views are drawn from. It is set in onCreate and replaced by updateUser after
     * each merge, and initViews and every update method read it without a null check.
     */
    private User mUser;
    private UserSession userSession;
    /**
     * Backing list handed to the education adapter. updateEducationList refills this same
     * instance, so the adapter never needs to be given a new list.
     */
    private List<Education> mEducationData;
    private EducationListAdapter mEducationAdapter;
    private List<Experience> mExperienceData;
    private ExperienceListAdapter mExperienceAdapter;
    /**
     * Placeholder from R.string.none. It is loaded at the top of initViews, before the update
     * calls that show it for empty sections.
     */
    private String strEmpty;

    private ImageView imgUser;
    private TextView tvSummary;
    private TextView tvAffiliations;
    private TextView tvSpecialization;
    private TextView tvEducationEmpty;
    private TextView tvExperienceEmpty;
    private LinearListView listEducation;
    private LinearListView listExperience;
    private ImageLoader imageLoader;

    /**
     * Each code is sent to ProfileEditActivity both as the "request-mode" extra and as the
     * startActivityForResult code, so onActivityResult can tell which section was edited.
     * REQ_SKILLS has no case there, so it only merges the returned "DOC" user.
     */
    public static final int REQ_BASIC = 101;
    public static final int REQ_SPECIALIZATIONS = 102;
    public static final int REQ_AFFILIATIONS = 103;
    public static final int REQ_SUMMARY = 104;
    public static final int REQ_EDUCATION = 105;
    public static final int REQ_EXPERIENCE = 106;
    public static final int REQ_SKILLS = 107;

    public static Fragment newInstance() {
        return new ProfileFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The shared ImageLoader must be initialised before updateUserPhoto calls displayImage on
        // it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getActivity()));
        imageLoader = ImageLoader.getInstance();

        EventBus.getDefault().post(new UpdateTitleDateEvent(getString(R.string.menu_profile)));
        // The cast requires the host activity to be MainActivity.
        userSession = ((MainActivity) getActivity()).getUserSession();

        // This only queues the request. Volley delivers the response later on the main thread,
        // after mUser below has been assigned.
        getUserBio();

        mUser = userSession.user;
    }

    /**
     * Also re-run by updateBasicInfo after a basic-info edit, so that the whole profile is
     * refreshed from the server.
     */
    public void getUserBio() {
        TorneBexRequest<User> req = UserSingleton.createBioUpdateRequest(userSession, new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                // The response is merged into the session user first. The views are then re-bound,
                // but only while the fragment is attached and has its view (not on the back stack).
                updateUser(response);
                if (isAdded() && getView() != null) {
                    initViews(getView());
                    // A duplicate profile of this doctor is a bio to review and merge.
                    if (response.duplicates != null && !response.duplicates.isEmpty()) {
                        // Only the first duplicate is handed to ReviewActivity, along with the
                        // current session.
                        startActivity(new Intent(getActivity(), ReviewActivity.class).putExtra("user_session", userSession)
                                .putExtra(ReviewBioFragment.USER_REVIEW_BIO, response.duplicates.get(0)));
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure is only printed, so the views keep whatever they already show.
                System.out.println(error);
            }
        }, true);

        RequestQueueSingleton.getInstance(getActivity()).addToRequestQueue(req);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);
    }

    /**
     * Called from onViewCreated and again after each bio fetch. Each call finds the widgets again
     * and builds new adapters and click listeners instead of patching the existing ones.
     */
    private void initViews(View view) {
        strEmpty = getString(R.string.none);

        imgUser = (ImageView) view.findViewById(R.id.imgUser);

        tvSummary = (TextView) view.findViewById(R.id.user_summary);

        tvSummary = (TextView) view.findViewById(R.id.user_summary);
        tvSpecialization = (TextView) view.findViewById(R.id.user_specializations);
        tvAffiliations = (TextView) view.findViewById(R.id.user_affiliations);
        tvEducationEmpty = (TextView) view.findViewById (R.id.user_education);
        tvExperienceEmpty = (TextView) view.findViewById (R.id.user_experience);

        listEducation = (LinearListView) view.findViewById(R.id.user_education_list);
        // With no user or no educations a fresh empty list is used, so the adapter and
        // checkEmptyListViews get a non-null list.
        mEducationData = getUser() != null && getUser().educations != null? getUser ().educations : new ArrayList<Education> ();

        mEducationAdapter = new EducationListAdapter(getActivity(), mEducationData, R.layout.linear_row);
        listEducation.setAdapter(mEducationAdapter);

        listExperience = (LinearListView) view.findViewById(R.id.user_experience_list);
        mExperienceData = getUser() != null && getUser().experiences != null? getUser ().experiences : new ArrayList<Experience>();

        mExperienceAdapter = new ExperienceListAdapter(getActivity(), mExperienceData, R.layout.linear_row_exp);
        listExperience.setAdapter(mExperienceAdapter);

        // Each section label opens the editor in the mode given by its request code.
        view.findViewById(R.id.user_imgbasic).setOnClickListener(createOnClickListener(REQ_BASIC));
        view.findViewById(R.id.user_summary_label).setOnClickListener(createOnClickListener(REQ_SUMMARY));
        view.findViewById(R.id.user_specializations_label).setOnClickListener(createOnClickListener(REQ_SPECIALIZATIONS));
        view.findViewById(R.id.user_affiliations_label).setOnClickListener(createOnClickListener(REQ_AFFILIATIONS));
        view.findViewById(R.id.user_education_label).setOnClickListener(createOnClickListener(REQ_EDUCATION));
        view.findViewById(R.id.user_experience_label).setOnClickListener(createOnClickListener(REQ_EXPERIENCE));
        view.findViewById(R.id.user_skills_label).setOnClickListener(createOnClickListener(REQ_SKILLS));

        TextView tvName = (TextView) view.findViewById(R.id.user_name);
        tvName.setText ("Dr. " + mUser.first_name + " " + mUser.last_name);

        TextView tvUrl = (TextView) view.findViewById(R.id.user_website);
        // The text shown comes from getDoctorWebsite, but a tap opens the URL from getDoctorUrl.
        tvUrl.setText(TorneBexApi.getDoctorWebsite(mUser.username));
        tvUrl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(TorneBexApi.getDoctorUrl(mUser.username))));
            }
        });

        TextView tvPrc = (TextView) view.findViewById (R.id.user_license);
        // A missing licence number is passed to the format string as "" instead of null.
        tvPrc.setText(getString(R.string.profile_physician_license,
                mUser.prc_number != null ? mUser.prc_number : ""));

        TextView tvBirthday = (TextView) view.findViewById(R.id.user_birthday);
        tvBirthday.setText(getString(R.string.born_on, TorneBexHelper.parseFormattedDate(mUser.birthday)));

        // These fill the widgets found above and depend on strEmpty, which is set at the top of
        // this method.
        updateUserPhoto ();
        updateSummary();
        updateSpecializations();
        updateAffiliations();
        checkEmptyListViews();
    }

    public User getUser() {
        return mUser;
    }

    /**
     * Builds one listener per request code. The code is captured by the anonymous class, so it
     * must be final.
     */
    private View.OnClickListener createOnClickListener(final int requestCode) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startEditActivity(requestCode);
            }
        };

    }

    private void startEditActivity(int requestCode) {
        Intent intent = new Intent(getActivity(), ProfileEditActivity.class);
        // The session sent to the editor comes from UserSingleton, not from the userSession field.
        intent.putExtra("user_session", UserSingleton.getInstance(getActivity()).getUserSession());
        intent.putExtra("request-mode", requestCode);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the profile untouched. On RESULT_OK, data is read without a
        // null check, so the editor must return an intent.
        if (resultCode == Activity.RESULT_OK) {
            // check the returned user
            User newUser = data.getParcelableExtra("DOC");
            if (newUser != null) {
                updateUser(newUser);
            }

            // do what should be done for each fragment
            switch (requestCode) {
                case REQ_BASIC:
                    // The returned intent is ignored; the full bio is fetched again instead.
                    updateBasicInfo(data);
                    break;

                case REQ_SPECIALIZATIONS:
                    updateSpecializations();
                    break;

                case REQ_AFFILIATIONS:
                    updateAffiliations();
                    break;

                case REQ_SUMMARY:
                    updateUserSummary(data);
                    break;

                case REQ_EDUCATION:
                    updateUserEducationList(data);
                    break;

                case REQ_EXPERIENCE:
                    updateUserExperienceList(data);
                    break;

                default:
                    break;
            }
        }

    }

    public void updateBasicInfo (Intent data) {
        getUserBio();
    }

    public void updateUserSummary(Intent data) {
        // A blank User carrying only the new summary is passed to updateUser. The "summary" extra
        // must be present, because summary.summary is read without a check.
        User newUser = new User ();
        Summary summary = data.getParcelableExtra("summary");
        newUser.summary = summary.summary;
        updateUser(newUser);
        updateSummary();
    }

    public void updateSummary () {
        // A null or empty summary both show the placeholder.
        if (mUser.summary != null && !mUser.summary.isEmpty()) {
            tvSummary.setText(mUser.summary);
        } else {
            tvSummary.setText(strEmpty);
        }
    }

    public void updateSpecializations() {

        if (mUser.specialization != null) {
            String specializationString = TextUtils.join(", ", mUser.specialization);
            // The names are joined with ", " and then " since " and specialization_since are
            // appended, e.g. ["Cardiology", "Surgery"] with since X gives "Cardiology, Surgery
            // since X".
            tvSpecialization.setText(specializationString + " since " + mUser.specialization_since);
        } else {
            tvSpecialization.setText(strEmpty);
        }
    }

    /**
     * Hands the partial user to the session user's own updateUser, then points mUser at that
     * session user so later view updates read the result.
     */
    public void updateUser(User user) {
        UserSingleton hdSession = UserSingleton.getInstance(getActivity());
        hdSession.getUserSession().user.updateUser(user);
        mUser = hdSession.getUserSession().user;
    }

    public void updateAffiliations() {

        if (mUser.affiliations != null && !mUser.affiliations.isEmpty()) {
            // For example, ["A", "B"] is shown as "A, B". A null or empty list shows the
            // placeholder.
            String affiliationsString = TextUtils.join(", ", mUser.affiliations);
            tvAffiliations.setText(affiliationsString);
        } else {
            tvAffiliations.setText(strEmpty);
        }
    }

    public void updateUserEducationList(Intent data) {
        User newUser = new User();
        // The "education" extra key must match what the editor returns.
        newUser.educations = data.getParcelableArrayListExtra("education");
        updateUser(newUser);
        updateEducationList();
    }

    public void updateEducationList() {

        // The list is refilled in place because the adapter holds this same instance;
        // notifyDataSetChanged then redraws the rows.
        mEducationData.clear();
        mEducationData.addAll(mUser.educations);

        mEducationAdapter.notifyDataSetChanged();
        checkEmptyListViews();
    }

    /**
     * Shows or hides the placeholder for each list separately. It runs at the end of initViews and
     * after every list refresh.
     */
    public void checkEmptyListViews() {
        if (mEducationData.isEmpty()) {
            tvEducationEmpty.setText(strEmpty);
            tvEducationEmpty.setVisibility(View.VISIBLE);
        } else {
            tvEducationEmpty.setVisibility(View.GONE);
        }

        if (mExperienceData.isEmpty()) {
            tvExperienceEmpty.setText(strEmpty);
            tvExperienceEmpty.setVisibility(View.VISIBLE);
        } else {
            tvExperienceEmpty.setVisibility(View.GONE);
        }
    }


    public void updateUserExperienceList(Intent data) {
        User newUser = new User();
        // The "experience" extra key must match what the editor returns.
        newUser.experiences = data.getParcelableArrayListExtra("experience");
        updateUser(newUser);
        updateExperienceList();
    }

    public void updateExperienceList() {
        // The list is refilled in place for the same reason as the education list.
        mExperienceData.clear();
        mExperienceData.addAll(mUser.experiences);

        mExperienceAdapter.notifyDataSetChanged();

        checkEmptyListViews();
    }

    public void updateUserPhoto() {
        // RGB_565 drops alpha to use less memory per pixel. The default user image is shown while
        // loading and when image_url is null or empty, and results are cached in memory and on
        // disk.
        DisplayImageOptions displayImageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.img_user)
                .showImageOnLoading(R.drawable.img_user)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.displayImage(mUser.image_url, imgUser, displayImageOptions);
    }

}
