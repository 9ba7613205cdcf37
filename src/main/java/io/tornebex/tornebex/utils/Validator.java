/*
 * Static checks on form input: whether an EditText holds any text, and whether a character
 * sequence is a non-empty, well-formed email address.
 */
package io.tornebex.tornebex.utils;

import android.text.TextUtils;
import android.util.Patterns;
import android.widget.EditText;

public class Validator {

	public static boolean isNotEmpty(EditText edt) {
		return edt.getText().toString().length() == 0 ? false : true;
	}

	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}
}
