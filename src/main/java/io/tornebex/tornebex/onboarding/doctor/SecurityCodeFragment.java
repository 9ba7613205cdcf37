package io.tornebex.tornebex.onboarding.doctor;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import io.tornebex.tornebex.objects.User;

/**
 * Verify with security code: the account to verify (its mobile number and email) and the mode
 * it was asked in.
 */
public class SecurityCodeFragment extends Fragment {

    public static SecurityCodeFragment newInstance(User doc, int mode) {
        SecurityCodeFragment frag = new SecurityCodeFragment();
        Bundle bdl = new Bundle();
        bdl.putParcelable(User.TAG, doc);
        bdl.putInt("mode", mode);
        frag.setArguments(bdl);
        return frag;
    }
}
