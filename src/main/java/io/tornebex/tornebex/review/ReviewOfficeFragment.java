/*
 * Has only a factory: newInstance stores the given User under "userReviewBio" in the caller's
 * bundle and sets that bundle as the arguments, as ReviewBioFragment does, with no view of its
 * own.
 */
package io.tornebex.tornebex.review;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.tornebex.tornebex.objects.User;

public class ReviewOfficeFragment extends Fragment {

    public static final String USER_REVIEW_BIO = "userReviewBio";
    public static final String REQ_MERGE_BIO = "request-merge-bio";

    private User userBio;

    public static ReviewOfficeFragment newInstance(Bundle bdl, User bioUser) {
        ReviewOfficeFragment frag = new ReviewOfficeFragment();
        bdl.putParcelable(USER_REVIEW_BIO, bioUser);
        frag.setArguments(bdl);
        return frag;
    }
}
