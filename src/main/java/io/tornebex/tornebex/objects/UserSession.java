/*
 * Holds the login state: the tokens, the signed-in User, a reference User, a role and an office
 * list. Only access_token, refresh_token, token_type, scope, user, reference, role and officeList
 * travel through the parcel, read in the order they are written. getAuthToken builds the
 * authorization string, isLoggedIn checks the three fields a session needs, and getDoctor searches
 * the signed-in user's doctors.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

public class UserSession implements Parcelable {

    public static final int IS_USER = 1;
    public static final String TAG = "user_session";
    public static final String AUTH = "auth";

    public int _id;
    public JsonObject settings;

	public String access_token;
	public String refresh_token;
    public String fb_access_token;
    public String fb_refresh_token;
	public String token_type;
    public String scope;
    public User user;
    public User reference;
    public String role;
    public int is_admin;

    public List<Office> officeList;

    public UserSession(){

    }

    /**
     * Joins token_type and access_token with one space; for example, "Bearer" and "abc" give
     * "Bearer abc". The static form needs a non-null session.
     */
    public static String getAuthToken(UserSession session) {
        return session.token_type+ " "+ session.access_token;
    }

    public String getAuthToken() {
        return token_type+ " "+ access_token;
    }

    /**
     * True only when both tokens and user are set; token_type and scope are not checked.
     */
    public boolean isLoggedIn() {
        return access_token != null && refresh_token != null && user != null;
    }

    /**
     * The byte before officeList is 0x01 when a list follows; otherwise officeList stays null.
     */
    protected UserSession(Parcel in) {
        access_token = in.readString();
        refresh_token = in.readString();
        token_type = in.readString();
        scope = in.readString();
        user = (User) in.readValue(User.class.getClassLoader());
        reference = (User) in.readValue(User.class.getClassLoader());
        role = in.readString();

        if (in.readByte() == 0x01) {
            officeList = new ArrayList<>();
            in.readList(officeList, User.class.getClassLoader());
        } else {
            officeList = null;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(access_token);
        dest.writeString(refresh_token);
        dest.writeString(token_type);
        dest.writeString(scope);
        dest.writeValue(user);
        dest.writeValue(reference);
        dest.writeString(role);
        if (officeList == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(officeList);
        }

    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<UserSession> CREATOR = new Parcelable.Creator<UserSession>() {
        @Override
        public UserSession createFromParcel(Parcel in) {
            return new UserSession(in);
        }

        @Override
        public UserSession[] newArray(int size) {
            return new UserSession[size];
        }
    };

    /**
     * Scans user.doctors and returns the first doctor whose username equals the argument, or null
     * if none match. user and its doctors list must be non-null, and each doctor checked must have
     * a username.
     */
    public User getDoctor(String username) {
        List<User> doctorList = this.user.doctors;
        for (User doctor: doctorList) {
            if (doctor.username.equals(username)) {
                return doctor;
            }
        }
        return null;
    }
}
