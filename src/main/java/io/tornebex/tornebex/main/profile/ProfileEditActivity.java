/*
 * Hosts one profile-editing screen, chosen by the REQUEST_MODE intent extra, and passes bus events
 * between its fragments and the calling activity. processRequest maps the mode to a fragment and
 * shows it in R.id.container, and MoveToFragmentEvent pushes further fragments onto the back
 * stack. An UpdateListEvent tagged education or experience stores a bundle, which onBackPressed
 * returns as the result once the back stack is empty. UpdateBioEvent returns its intent and
 * finishes at once. isStickyAvailable reports true to the base class.
 */
package io.tornebex.tornebex.main.profile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MenuItem;

import io.tornebex.tornebex.R;
import io.tornebex.tornebex.base.BaseEventActivity;
import io.tornebex.tornebex.bus.MoveToFragmentEvent;
import io.tornebex.tornebex.bus.UpdateActionBarTitleEvent;
import io.tornebex.tornebex.bus.UpdateBioEvent;
import io.tornebex.tornebex.bus.UpdateListEvent;
import io.tornebex.tornebex.objects.UserSession;
import io.tornebex.tornebex.onboarding.AffiliationsFragment;
import io.tornebex.tornebex.onboarding.EducationListFragment;
import io.tornebex.tornebex.onboarding.ExperienceListFragment;
import io.tornebex.tornebex.onboarding.SpecializationFragment;
import io.tornebex.tornebex.utils.JsonUtil;

public class ProfileEditActivity extends BaseEventActivity {
    public static final String REQUEST_MODE = "request-mode";
    private int mode;
    /**
     * Last education or experience result bundle; while it is null, back behaves as usual.
     */
    private Bundle dataList;
    /**
     * Photo path and URI are kept here for fragments to set and read through the accessors; this
     * class never sets them itself.
     */
    private String mCurrentPhotoPath;
    private Uri mCapturedImageURI;

    public void onEvent(UpdateActionBarTitleEvent e){
        setTitle(e.getTitle());
    }

    @Override
    protected boolean isStickyAvailable() {
        return true;
    }

    public void onEvent(UpdateListEvent e){
        // Other tags are ignored, so only these two lists can hand data back.
        if("education".equals(e.tag) || "experience".equals(e.tag)){
            dataList = e.bdl;
        }
    }

    public void onEvent(UpdateBioEvent e){
        // Ends the activity with the event's intent as an OK result, without waiting for back.
        setResult(RESULT_OK, e.getIntent());
        finish();
    }

    public void onEvent(MoveToFragmentEvent e){
        // Added to the back stack so that back returns to the previous fragment; only the first
        // fragment is shown without a back stack entry.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, e.getFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_container);
        if(getIntent()!=null){
            // -1 is the default when the extra is missing, so a missing mode throws before any
            // fragment is created.
            mode = getIntent().getIntExtra(REQUEST_MODE,-1);
            if(mode == -1){
                throw new IllegalArgumentException("Request mode should be passed as intent extra!");
            }
            processRequest();
        }
        JsonUtil.printObjectValues(getIntent().getIntExtra(REQUEST_MODE,-1));
    }

    private void processRequest(){
        Fragment reqFragment = null;
        // Read once and passed as it is to each fragment factory that takes a session.
        UserSession userSession = getIntent().getParcelableExtra("user_session");
        switch (mode){
            case ProfileFragment.REQ_BASIC:
                setTitle(getString(R.string.header_basic_info));
                reqFragment = BasicInfoFragment.newInstance();
                break;
            case ProfileFragment.REQ_SPECIALIZATIONS:
                setTitle(getString(R.string.specializations));
                reqFragment = SpecializationFragment.newInstance(userSession,0);
                break;
            case ProfileFragment.REQ_AFFILIATIONS:
                setTitle(getString(R.string.affiliations));
                reqFragment = AffiliationsFragment.newInstance(userSession,0);
                break;
            case ProfileFragment.REQ_SUMMARY:
                setTitle(getString(R.string.summary));
                reqFragment = SummaryFragment.newInstance(userSession);
                break;
            case ProfileFragment.REQ_EDUCATION:
                setTitle(getString(R.string.education));
                reqFragment = EducationListFragment.newInstance(userSession);
                break;
            case ProfileFragment.REQ_EXPERIENCE:
                setTitle(getString(R.string.experience));
                reqFragment = ExperienceListFragment.newInstance(userSession);
                break;
            case ProfileFragment.REQ_SKILLS:
                setTitle(getString(R.string.skills));
                reqFragment = SkillsFragment.newInstance();
                break;
            default:
                break;
        }

        // Any mode outside 101 to 107 ends up here and throws. After a recreation the fragment
        // manager has restored the screens shown, so they are not replaced.
        if(reqFragment == null){
            throw new IllegalArgumentException("Request mode fragment not found!");
        } else if(getSupportFragmentManager().findFragmentById(R.id.container) == null){
            replaceFragment(reqFragment);
        }
    }

    /**
     * The title from processRequest and from UpdateActionBarTitleEvent both end up on the support
     * action bar.
     */
    public void setTitle(String title){
        getSupportActionBar().setTitle(title);
    }

    private void replaceFragment(Fragment fragment){
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container,fragment)
                .commit();
    }

    @Override
    public void onBackPressed() {

        // Example: on the experience list with no fragment pushed, count is 0 and a stored
        // dataList goes back as the OK result; with a detail fragment pushed, count is 1 and back
        // pops it instead.
        int count = getSupportFragmentManager().getBackStackEntryCount();
        // Education and experience lists hand their changes back to the caller.
        if(count == 0 && dataList!=null && (mode == ProfileFragment.REQ_EDUCATION ||
                mode == ProfileFragment.REQ_EXPERIENCE)){
            Intent intent = new Intent();
            intent.putExtras(dataList);
            setResult(RESULT_OK, intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts like back, so list results are returned the same way.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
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
