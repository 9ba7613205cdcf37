/*
 * Runs a paged bio onboarding wizard, either for a doctor onboarding themselves or for an admin
 * filling in a doctor's profile. Each SendRequestEvent resolves to a URL, and updateUser posts it;
 * bio fields are first merged into the locally held User. On success the session user is updated
 * and the pager may advance. Past the last page, doctor mode opens the office step, while admin
 * mode chains two requests: pass the doctor by email, then submit the office, then open the
 * success screen. Server errors go back out as CallbackRequestEvent with the request tag, and bus
 * registration follows onResume/onPause.
 */
package io.tornebex.tornebex.onboarding.doctor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import de.greenrobot.event.EventBus;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.UserSingleton;
import io.tornebex.tornebex.adapters.AdminOnboardingBioPagerAdapter;
import io.tornebex.tornebex.adapters.DoctorOnboardingBioPagerAdapter;
import io.tornebex.tornebex.api.AdminApi;
import io.tornebex.tornebex.api.DoctorApi;
import io.tornebex.tornebex.api.TorneBexApi;
import io.tornebex.tornebex.api.TorneBexHelper;
import io.tornebex.tornebex.base.BaseActivity;
import io.tornebex.tornebex.bus.CallbackRequestEvent;
import io.tornebex.tornebex.bus.SendRequestEvent;
import io.tornebex.tornebex.network.TorneBexRequest;
import io.tornebex.tornebex.network.NetworkUtils;
import io.tornebex.tornebex.network.RequestQueueSingleton;
import io.tornebex.tornebex.objects.Auth;
import io.tornebex.tornebex.objects.Office;
import io.tornebex.tornebex.objects.User;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.AffiliationsFragment;
import io.tornebex.tornebex.onboarding.NameFragment;
import io.tornebex.tornebex.onboarding.SpecializationFragment;
import io.tornebex.tornebex.onboarding.SuccessActivity;
import io.tornebex.tornebex.onboarding.SuccessFragment;
import io.tornebex.tornebex.onboarding.UsernameFragment;
import io.tornebex.tornebex.utils.Constants;
import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;
import io.tornebex.tornebex.utils.ResourceUtil;
import io.tornebex.tornebex.views.StepPageIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class OnboardingBioActivity extends BaseActivity {

    private DoctorOnboardingBioPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private ProgressBar mProgressBar;
    private TextView mTvNext;

    private StepPageIndicator mIndicator;
    public UserSession userSession;
    private Auth auth;
    private String mUserName;
    /**
     * Page count used for the page text, the indicator, its line width and the offscreen limit;
     * admin mode replaces it with Constants.BOARDING_ADMIN_MAX, doctor mode keeps 5.
     */
    private int maxItems = 5;
    /**
     * Accumulates the bio fields sent so far; each non-username request is merged with it, so
     * every later POST carries the earlier fields too.
     */
    private User user;
    /**
     * Set in admin mode only: the doctor being onboarded, supplying names, the username for URLs
     * and the email for the pass request.
     */
    private User userAdminDoctor;
    /**
     * Office taken from the intent in admin mode, posted once the doctor has been passed.
     */
    private Office userOffice;
    private int mode;
    /**
     * Username from the pending username request; it reaches the session and mUserName only after
     * the server answers.
     */
    private String tmpUserName;
    private static String WHITESPACE = " ";
    /**
     * Tag that sends a request to the username endpoint and skips the merge into user.
     */
    public static final String REQ_UPDATE_USERNAME = "request-update-bio";
    /**
     * Photo path and captured image URI are held for callers of the public getters and setters;
     * this class never reads them itself.
     */
    private String mCurrentPhotoPath = null;
    private Uri mCapturedImageURI = null;

    public static final String REQ_ADMIN_ADD_OFFICE = "request-add-doctor-office";
    public static final String REQ_ADMIN_PASS_DOCTOR = "request-pass-doctor";

    public void onEvent(SendRequestEvent e) {
        LogUtil.d("Send Request Event");
        String url;
        // url is set
        if(e.getUrl() != null){
            url = e.getUrl();
        }else{
            // setting update username url
            if(e.getTag() == REQ_UPDATE_USERNAME){
                url = DoctorApi.updateUsername(mUserName);
            }else{
            // setting update bio url
                url = TorneBexApi.getAccountDoctorApi(mUserName);
            }
        }
        updateUser(e.getParams(), url, e.isShowNext(), e.getTag());
    }

    /**
     * For a username change the params go out unchanged and the new name is held in tmpUserName.
     * For anything else the current user is serialized with Gson and merged with the params; the
     * merged object is both the request body and the new user. For example, after the name page
     * the user holds first and last name, so a later specialization request also sends both names.
     * A JSONException is printed and the request is still sent.
     */
    private void updateUser(JSONObject params, String url, boolean showNext, String tag){
        Gson gson = new Gson();
        String userJson = gson.toJson(user);

        JSONObject reqParams = params;

        if(REQ_UPDATE_USERNAME == tag){
            try {
                // A missing "username" key throws, is caught, and leaves tmpUserName at its
                // previous value.
                tmpUserName = reqParams.getString("username");
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }else{
            try {
                JSONObject currentUser = new JSONObject(userJson);
                reqParams = JsonUtil.mergeJsonObjects(currentUser, reqParams);
                user = gson.fromJson(reqParams.toString(), User.class);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        LogUtil.i("username is" + tmpUserName);


        // The Next button is made invisible while the request runs, so it cannot be tapped again
        // until a listener restores it.
        showProgressBar(true);

        UserSingleton hdSession = UserSingleton.getInstance(this);
        String authToken = hdSession.getAuthToken();

        TorneBexRequest<User> request =
                new TorneBexRequest(this,
                        Request.Method.POST,
                        url,
                        User.class,
                        TorneBexHelper.generateHeaders(authToken),
                        reqParams,
                        requestSuccessListener(showNext,tag),
                        requestFailureListener(tag));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    private Response.Listener requestSuccessListener(final boolean showNext, final String tag) {
        return new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                // A null response skips all handling, including hiding the progress bar.
                if (response != null) {
                    showProgressBar(false);
    				if(REQ_UPDATE_USERNAME == tag){
                        // Updating mUserName as well makes later URLs use the new name.
                        userSession.user.username = tmpUserName;
                        mUserName = tmpUserName;

                    }else {
                        User currentUser = userSession.user;
                        // The session user takes the server's returned values, not the merged
                        // local user.
                        currentUser.updateUser(response);
                        userSession.user = currentUser;
                    }

                    if (showNext) {
                        nextViewPagerPage();
                    }

                }
            }
        };
    }

    /**
     * Hides the progress bar and returns the parsed error body, tagged, so the fragment that sent
     * the request can react; without a parsable body nothing is posted.
     */
    private  Response.ErrorListener requestFailureListener(final String tag){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showProgressBar(false);
                if(NetworkUtils.getErrorResponseObject(error) != null){
                    JsonObject obj = NetworkUtils.getErrorResponseObject(error);
                    EventBus.getDefault().post(new CallbackRequestEvent(tag, obj));
                }
            }
        };
    }

    /*
    * onCreate Override************************************************************************
    * */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_boarding_bio);
        
        // A missing mode extra gives 0, which matches neither mode constant in initViews.
        if(getIntent() != null){
            userSession = getIntent().getParcelableExtra("user_session");
            auth = new Auth(userSession);
            mode  = getIntent().getIntExtra("mode", 0);
            // admin onboarding a doctor
            if(mode == Constants.MODE_ONBOARDING_ADMIN){
                userOffice = getIntent().getParcelableExtra("office");
                userAdminDoctor = getIntent().getParcelableExtra("user-admin-doctor");
                // The admin-mode user starts with only the doctor's names, and mUserName is the
                // doctor's username, so every request in this wizard targets the doctor's account.
                user = new User();
                user.first_name = userAdminDoctor.first_name;
                user.last_name = userAdminDoctor.last_name;
                JsonUtil.printObjectValues(user);
                mUserName = userAdminDoctor.username;

            }else{
                user = new User();
                mUserName = userSession.user.username;
            }

        }
        initViews();
    }

    private void initViews() {
        TextView tvTitle = (TextView) findViewById(R.id.toolbarTitle);
        TextView tvSubTitle = (TextView) findViewById(R.id.toolbarSubTitle);
        tvTitle.setText(getResources().getString(R.string.header_public_profile));

        mProgressBar = (ProgressBar) findViewById(R.id.pbProgressAction);
        mTvNext = (TextView) findViewById(R.id.tvNext);

        // Each mode sets its own header step and pager adapter; a mode matching neither branch
        // leaves mPagerAdapter null.
        if(mode == Constants.MODE_ONBOARDING_ADMIN){
            tvTitle.setText("Doc's public profile");
            tvSubTitle.setText("4 of 4");
            maxItems = Constants.BOARDING_ADMIN_MAX;
            mPagerAdapter = new AdminOnboardingBioPagerAdapter(getSupportFragmentManager(), userSession.user, this.mode);
        }else if(mode == Constants.MODE_ONBOARDING_DOCTOR){

            tvTitle.setText(getResources().getString(R.string.header_public_profile));
            tvSubTitle.setText("1 of 2");

            mPagerAdapter = new DoctorOnboardingBioPagerAdapter(getSupportFragmentManager(), userSession.user, this.mode);
        }


        mViewPager = (ViewPager) findViewById(R.id.vpBio);
        // An offscreen limit equal to the page count keeps every page's fragment alive, so entered
        // data is not lost when swiping between pages.
        mViewPager.setOffscreenPageLimit(maxItems);
        mViewPager.setAdapter( mPagerAdapter );

        mIndicator = (StepPageIndicator) findViewById( R.id.vpIndicator );
        mIndicator.setViewPager(mViewPager);
        mIndicator.setItemCount(maxItems);

        changePageNumText(1);

        mIndicator.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {

                // position is zero-based and the text one-based: position 2 shows "3 of 5".
                changePageNumText(position + 1);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager.SCROLL_STATE_IDLE) {

                    // When scrolling settles on index 3, the fourth page, the keyboard is hidden;
                    // on any other page Next is re-enabled.
                    if (mViewPager.getCurrentItem() == 3) {
                       hideKeyboard();
                    } else {
                        mTvNext.setEnabled(true);
                    }
                }
            }

        });
        mTvNext.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionDone();
            }
        });
    }

    /**
     * Each tap sets the adapter's progress for the current page and hands the step to that
     * fragment's own actionDone, except the setup page, which advances the pager directly. Admin
     * mode lowers every progress value by one: the name page sets 2 for a doctor but 1 for an
     * admin. The username page sets no progress.
     */
    private void actionDone() {
        LogUtil.i("action done");
        int margin = 0;
        if(mode == Constants.MODE_ONBOARDING_ADMIN){
            margin = 1;
        }

        Fragment fragment = mPagerAdapter.getRegisteredFragment(mViewPager.getCurrentItem());

        if(fragment instanceof NameFragment){
            mPagerAdapter.setProgress(2 - margin);
            ((NameFragment) fragment).actionDone();
        }else if(fragment instanceof SpecializationFragment){
            mPagerAdapter.setProgress(3 - margin);
            ((SpecializationFragment) fragment).actionDone();
         }else if(fragment instanceof AffiliationsFragment){
            mPagerAdapter.setProgress(4 - margin);
            ((AffiliationsFragment) fragment).actionDone();
        }else if(fragment instanceof OnboardingBioSetupFragment){
            mPagerAdapter.setProgress(5 - margin);
            nextViewPagerPage();
        }else if (fragment instanceof UsernameFragment) {
            ((UsernameFragment) fragment).actionDone();
        }
    }


    /**
     * Each entry in the "errors" array is looked up as a resource named "e_" plus its code, and
     * any match is logged.
     */
    private void parseError(JsonObject errorMsg){
        JsonArray errors = errorMsg.getAsJsonArray("errors");
        for (int i = 0; i < errors.size(); i++){
            JsonObject error = (JsonObject) errors.get(i);
            JsonObject hdError = ResourceUtil.getObjectResourceByName(this, "e_" + error.get("code"));
            if(hdError != null){
                LogUtil.e(hdError.toString());
            }
        }
    }

    /**
     * The end is reached when the next index equals the page count: with 5 pages, a call on index
     * 4 ends the pager. This activity is not finished in either mode.
     */
    private void nextViewPagerPage() {

        if (mViewPager.getCurrentItem() + 1 == mPagerAdapter.getCount()) {

            if(mode == Constants.MODE_ONBOARDING_ADMIN){
                passToDoctor();
            }else if(mode == Constants.MODE_ONBOARDING_DOCTOR){

                // Done with this activities.

                // Continue onboarding with office info
                Intent intent = new Intent();
                intent.setClass(this,OnboardingOfficeActivity.class);
                intent.putExtra("mode", mode);
                intent.putExtra("user_session", userSession);

                startActivity(intent);
            }else{
                LogUtil.w("Missing mode..");
            }
        } else {

            mViewPager.setCurrentItem(mViewPager.getCurrentItem() + 1);

        }
    }

    private void showProgressBar(boolean value) {
        // The progress bar and the Next button always show opposite states.
        if (value) {
            mProgressBar.setVisibility(View.VISIBLE);
            mTvNext.setVisibility(View.INVISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
            mTvNext.setVisibility(View.VISIBLE);
        }
    }

    private void changePageNumText (int page) {
        TextView pager = (TextView) findViewById(R.id.onboarding_tvPage);
        // Builds text such as "3 of 5" from R.string.of and maxItems.
        pager.setText(Integer.toString(page) + WHITESPACE + getResources().getString(R.string.of)+ WHITESPACE + Integer.toString(maxItems));
    }

    /**
     * Pass doctor.
     */
    private void passToDoctor() {
        /* pass doctor */
        String url = AdminApi.passDoctor(mUserName);
        // Body is only the doctor's email; if the put fails the request still goes out with an
        // empty object.
        JSONObject params = new JSONObject();
        try {
            params.put("email", userAdminDoctor.email);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UserSingleton hdSession = UserSingleton.getInstance(this);
        String authToken = hdSession.getAuthToken();

        TorneBexRequest<User> request =
                new TorneBexRequest(this,
                        Request.Method.POST,
                        url,
                        User.class,
                        TorneBexHelper.generateHeaders(authToken),
                        params,
                        requestAdminSuccessListener(REQ_ADMIN_PASS_DOCTOR),
                        requestAdminFailureListener(REQ_ADMIN_PASS_DOCTOR));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * The office is submitted only after a non-null pass-doctor response, which keeps the two
     * admin requests in order.
     */
    private Response.Listener requestAdminSuccessListener(final String tag) {
        return new Response.Listener<User>() {
            @Override
            public void onResponse(User response) {
                if (response != null && tag == REQ_ADMIN_PASS_DOCTOR) {
                    submitOffice();
                }
            }
        };
    }
    /**
     * Attempt office submit.
     */
    private void submitOffice() {
        // Posts the office's JSON to the doctor's office endpoint; failures go through the general
        // listener tagged as add-office.
        String url = DoctorApi.getOffice(mUserName);

        UserSingleton hdSession = UserSingleton.getInstance(this);
        String authToken = hdSession.getAuthToken();

        TorneBexRequest<Office> request =
                new TorneBexRequest(this,
                        Request.Method.POST,
                        url,
                        Office.class,
                        TorneBexHelper.generateHeaders(authToken),
                        userOffice.toJsonObject(),
                        requestSubmitOfficeSuccessListener(REQ_ADMIN_ADD_OFFICE),
                        requestFailureListener(REQ_ADMIN_ADD_OFFICE));
        RequestQueueSingleton.getInstance(this).addToRequestQueue(request);
    }

    /**
     * On success the success screen opens with the admin's own session and the admin-bio-passed
     * mode.
     */
    private Response.Listener requestSubmitOfficeSuccessListener(final String tag) {
        return new Response.Listener<Office>() {
            @Override
            public void onResponse(Office response) {
                if (response != null) {
                    /* launch success activity*/
                    Intent intent = new Intent(OnboardingBioActivity.this, SuccessActivity.class);
                    intent.putExtra("user_session", userSession);
                    intent.putExtra("mode", SuccessFragment.MODE_ADMIN_BIO_PASSED);
                    startActivity(intent);
                }
            }
        };
    }

    /**
     * Unlike requestFailureListener it leaves the progress bar unchanged, since passToDoctor never
     * shows it.
     */
    private  Response.ErrorListener requestAdminFailureListener(final String tag){
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(NetworkUtils.getErrorResponseObject(error) != null){
                    JsonObject obj = NetworkUtils.getErrorResponseObject(error);
                    EventBus.getDefault().post(new CallbackRequestEvent(tag, obj));
                }
            }
        };
    }

	@Override
	protected void onResume() {
		super.onResume();
		// Registering in onResume and unregistering in onPause means fragment events are missed
		// while the activity is in the background.
		EventBus.getDefault().register(this);
	}

	@Override
    protected void onPause() {
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService( INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( mViewPager.getWindowToken(), 0 );
    }

    @Override
    public void onWindowFocusChanged ( boolean hasFocus ) {
        super.onWindowFocusChanged( hasFocus );
        if (hasFocus) {
            // Splits the indicator's measured width evenly across pages, for example 1000 px over
            // 5 pages gives 200 px each; it waits for focus because the width has been measured by
            // then.
            mIndicator.setLineWidth( mIndicator.getMeasuredWidth() / maxItems );
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch( item.getItemId() ) {
            // The toolbar's home arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected( item );
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public String getCurrentPhotoPath() {
        return mCurrentPhotoPath;
    }

    public void setCurrentPhotoPath(String mCurrentPhotoPath) {
        this.mCurrentPhotoPath = mCurrentPhotoPath;
    }

    public Uri getCapturedImageURI() {
        return mCapturedImageURI;
    }

    public void setCapturedImageURI(Uri mCapturedImageURI) {
        this.mCapturedImageURI = mCapturedImageURI;
    }
}
