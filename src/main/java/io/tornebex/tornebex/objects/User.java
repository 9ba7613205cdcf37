/*
 * Models a user profile, whether a doctor, an admin or a nested doctor entry, that moves between
 * Android components as a Parcelable and feeds JSON request bodies. The Parcel constructor reads
 * fields in exactly the order writeToParcel writes them. Each list is preceded by a presence byte,
 * and nested Users in doctors and duplicates are parcelled recursively in the same format. The
 * params methods pick small subsets of fields for signup and bio requests, and getLogUser gives a
 * short JSON string. updateUser merges a partial User into this one.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {

    public static final String USER = "user";
    public static final String CHANNEL = "channel";
    public static final String AFFILIATIONS = "affiliations";
    public static final String EMAIL = "email";
    public static final String MOBILE_NUMBER = "mobile_number";

    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";
    public static final String USER_NAME = "username";
    public static final String ROLE = "role";
    public static final String USERADMIN_STATUS = "useradmin__status";
    public static final String IMAGE_URL = "image_url";
    public static final String SPECIALIZATION = "specialization";

    public static final String BIRTHDAY = "birthday";
    public static final String PRC_NUMBER = "prc_number";
    public static final String COUNTRY_CODE = "country_code";
    public static final String STATUS = "status";
    public static final String STATE = "state";
    public static final String ACTIVE = "active";
    public static final String SUMMARY = "summary";
    public static final String SKILLS = "skills";


    /**
     * Values for useradmin__status; "C" is also USERNAME_STATUS_CHANGED, so compare each code only
     * against its own field.
     */
    public static final String USERADMIN_CONFIRM = "C";
    public static final String USERADMIN_PENDING = "P";

    /**
     * Values for username_status.
     */
    public static final String USERNAME_STATUS_OPEN = "O";
    public static final String USERNAME_STATUS_CHANGED = "C";
    public static final String USERNAME_STATUS_TEMP_CHANGED = "D";
    public static final String USERNAME_STATUS_LOCKED = "L";

    /**
     * Values for role; ROLE_DOCTOR shares the letter "D" with USERNAME_STATUS_TEMP_CHANGED.
     */
    public static final String ROLE_ADMIN = "A";
    public static final String ROLE_DOCTOR = "D";
    public static final String DOCTORS_COUNT = "doctors_count";
    public static final String ADMINS_COUNT = "admins_count";

    public static final String TAG = "DOC";

    public static final String DOCTORS = "doctors";
    public static final String DUPLICATES = "duplicates";

    public static final String ID = "id";
    public static final String SPECIALIZATION_SINCE = "specialization_since";
    public static final String CODE = "code";

    /**
     * Written to the parcel as an int, so a user whose id was never set arrives as 0 rather than
     * null.
     */
    public int id;
    public String fb_access_token;
    public String fb_refresh_token;
	public String prc_number;
	public String mobile_number;
	public String email;
	public String birthday;
    public String code;

	public String country_code;
	public String first_name;
	public String username;
	public String last_name;
	public String role;
    public String active;
	public String status;
	public String username_status;
	public String image_url;
    public String channel;
    public String summary;
    /**
     * Each list below that is parcelled gets a presence byte first, so null and empty lists stay
     * distinct after a round trip.
     */
    public List<String> specialization;
    public String specialization_since;
    public List<String> affiliations;
    public String useradmin__status;

    public List<Education> educations;
    public List<Experience> experiences;
    public List<String> skills;
    public Plan plan;
    public Balance balance;
    public Country country;
    /**
     * Nested users; doctors and duplicates are parcelled recursively, each element going through
     * User.CREATOR.
     */
    public List<User> doctors;
    public List<User> duplicates;
    public List<User> admins;

    public List<Office> officeList;

	public boolean isFooter;

	/**
	 * Sets only the four signup fields; every other field stays at its default, null for
	 * references and 0 for id.
	 */
	public User (String prc_number, String mobile_number, String email, String birthday) {
		this.prc_number = prc_number;
		this.mobile_number = mobile_number;
		this.email = email;
		this.birthday = birthday;
	}

	public User() {

	}

    /**
     * Reads in the same order writeToParcel writes, so adding, removing or moving a read on only
     * one side shifts every later value. A list is read only when its flag byte is 0x01; any other
     * byte leaves the field null.
     */
    protected User(Parcel in) {
        id = in.readInt();
        fb_access_token = in.readString();
        fb_refresh_token = in.readString();
        prc_number = in.readString();
        mobile_number = in.readString();
        email = in.readString();
        birthday = in.readString();
        code = in.readString();
        country_code = in.readString();
        first_name = in.readString();
        username = in.readString();
        last_name = in.readString();
        role = in.readString();
        active = in.readString();
        status = in.readString();
        username_status = in.readString();
        image_url = in.readString();
        channel = in.readString();
        summary = in.readString();
        if (in.readByte() == 0x01) {
            specialization = new ArrayList<String>();
            in.readList(specialization, String.class.getClassLoader());
        } else {
            specialization = null;
        }
        specialization_since = in.readString();
        if (in.readByte() == 0x01) {
            affiliations = new ArrayList<String>();
            in.readList(affiliations, String.class.getClassLoader());
        } else {
            affiliations = null;
        }
        if (in.readByte() == 0x01) {
            educations = new ArrayList<Education>();
            in.readList(educations, Education.class.getClassLoader());
        } else {
            educations = null;
        }
        if (in.readByte() == 0x01) {
            experiences = new ArrayList<Experience>();
            in.readList(experiences, Experience.class.getClassLoader());
        } else {
            experiences = null;
        }
        if (in.readByte() == 0x01) {
            skills = new ArrayList<String>();
            in.readList(skills, String.class.getClassLoader());
        } else {
            skills = null;
        }
        // readValue restores a null that writeValue stored, so plan, balance and country need no
        // separate presence byte.
        plan = (Plan) in.readValue(Plan.class.getClassLoader());
        balance = (Balance) in.readValue(Balance.class.getClassLoader());
        country = (Country) in.readValue(Country.class.getClassLoader());
        if (in.readByte() == 0x01) {
            doctors = new ArrayList<User>();
            in.readList(doctors, User.class.getClassLoader());
        } else {
            doctors = null;
        }
        if (in.readByte() == 0x01) {
            duplicates = new ArrayList<User>();
            in.readList(duplicates, User.class.getClassLoader());
        } else {
            duplicates = null;
        }
        // Last value in the stream, matching the final write in writeToParcel.
        useradmin__status = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Mirror of the Parcel constructor; any change to the order here must be repeated there. For
     * example, a User with skills null writes 0x00 at that point, and the reader then leaves
     * skills null and moves on to plan.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(fb_access_token);
        dest.writeString(fb_refresh_token);
        dest.writeString(prc_number);
        dest.writeString(mobile_number);
        dest.writeString(email);
        dest.writeString(birthday);
        dest.writeString(code);
        dest.writeString(country_code);
        dest.writeString(first_name);
        dest.writeString(username);
        dest.writeString(last_name);
        dest.writeString(role);
        dest.writeString(active);
        dest.writeString(status);
        dest.writeString(username_status);
        dest.writeString(image_url);
        dest.writeString(channel);
        dest.writeString(summary);
        // Flag 0x00 means null and 0x01 means a list follows, which tells the reader whether to
        // expect list data.
        if (specialization == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(specialization);
        }
        dest.writeString(specialization_since);
        if (affiliations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(affiliations);
        }
        if (educations == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(educations);
        }
        if (experiences == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(experiences);
        }
        if (skills == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(skills);
        }
        dest.writeValue(plan);
        dest.writeValue(balance);
        dest.writeValue(country);
        if (doctors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(doctors);
        }
        if (duplicates == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(duplicates);
        }
        dest.writeString(useradmin__status);
    }

    /**
     * Android looks up this field by name when unparcelling a User, including each nested User in
     * doctors and duplicates.
     */
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };


    /**
     * Android's JSONObject.put removes the key when given a null value, so unset fields are simply
     * absent from the body. On a JSONException the stack trace is printed and the partly filled
     * object is still returned.
     */
    public JSONObject getDoctorSignupParams() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put(PRC_NUMBER, prc_number);
			jsonObject.put(EMAIL, email);
			jsonObject.put(BIRTHDAY, birthday);
			jsonObject.put(COUNTRY_CODE, country_code);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

    /**
     * Sends only email and country_code, with the same null and exception handling as the doctor
     * variant.
     */
    public JSONObject getAdminSignupParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(EMAIL, email);
            jsonObject.put(COUNTRY_CODE, country_code);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Sends only first_name and last_name.
     */
    public JSONObject getBioParams() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(FIRST_NAME, first_name);
            jsonObject.put(LAST_NAME, last_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * Returns the JSON as a string; for example, id 7 and username "ann" with both names null
     * yields an object holding only id and username.
     */
    public String getLogUser() {

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(ID, id);
            jsonObject.put(USER_NAME, username);
            jsonObject.put(FIRST_NAME, first_name);
            jsonObject.put(LAST_NAME, last_name);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

    /**
     * Each listed field takes the incoming value only when it is non-null, so a null in
     * updatedUser never erases existing data. Fields not named here, such as id, email, role and
     * country_code, keep their current values. Lists and plan are assigned by reference, so
     * afterwards both objects share the same instances.
     */
    public void updateUser(User updatedUser) {

        first_name = updatedUser.first_name != null ? updatedUser.first_name : first_name ;
        last_name = updatedUser.last_name != null ? updatedUser.last_name : last_name ;
        username = updatedUser.username != null ? updatedUser.username : username ;
        status = updatedUser.status != null ? updatedUser.status : status ;
        active = updatedUser.active != null ? updatedUser.active : active ;
        image_url = updatedUser.image_url != null ? updatedUser.image_url : image_url ;
        specialization = updatedUser.specialization != null ? updatedUser.specialization: specialization ;
        specialization_since = updatedUser.specialization_since != null ? updatedUser.specialization_since : specialization_since ;
        affiliations = updatedUser.affiliations != null ? updatedUser.affiliations: affiliations ;
        birthday = updatedUser.birthday != null ? updatedUser.birthday: birthday;
        summary = updatedUser.summary != null ? updatedUser.summary : summary;
        educations = updatedUser.educations != null ? updatedUser.educations : educations;
        experiences = updatedUser.experiences != null  ? updatedUser.experiences : experiences;
        skills = updatedUser.skills != null ? updatedUser.skills : skills;
        plan = updatedUser.plan != null ? updatedUser.plan : plan;

    }

}
