package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An appointment, walk-in or blocked time, told apart by type. Times are ISO strings
 * ("yyyy-MM-dd'T'HH:mm:ssZ"). isHeader, isFooter, isCurrent and appointmentBalance are set by the
 * lists that show it, never by the server.
 */
public class Appointment implements Parcelable {

    /**
     * P is a scheduled appointment, W a walk-in and B blocked time. The server sends the names.
     */
    public enum Type {
        P, W, B
    }

    /**
     * N is drawn dimmed in the list. Other values from the server are read as null.
     */
    public enum Status {
        N
    }

    public static final String ID = "id";
    public static final String TRACK_ID = "track_id";
    public static final String TYPE = "type";
    public static final String PATIENT_NAME = "patient_name";
    public static final String EMAIL = "email";
    public static final String MOBILE_NUMBER = "mobile_number";
    public static final String REASON = "reason";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String DURATION = "duration";
    public static final String OFFICE = "office";
    public static final String HMO = "hmo";
    public static final String HMO_NUMBER = "hmo_number";

    public int id;
    public String track_id;
    public Type type;
    public Status status;

    public String patient_name;
    public String email;
    public String mobile_number;
    public String reason;

    public String start_time;
    public String end_time;
    public String date;
    public int duration;

    public Office office;
    public Hmo hmo;
    public String hmo_number;
    public List<Hmo> hmos;

    public String appointmentBalance;
    public boolean isHeader;
    public boolean isFooter;
    public boolean isCurrent;

    public Appointment(Type type) {
        this.type = type;
    }

    /**
     * Read order must match writeToParcel field for field.
     */
    protected Appointment(Parcel in) {
        id = in.readInt();
        track_id = in.readString();
        String typeName = in.readString();
        type = typeName != null ? Type.valueOf(typeName) : null;
        String statusName = in.readString();
        status = statusName != null ? Status.valueOf(statusName) : null;
        patient_name = in.readString();
        email = in.readString();
        mobile_number = in.readString();
        reason = in.readString();
        start_time = in.readString();
        end_time = in.readString();
        date = in.readString();
        duration = in.readInt();
        office = (Office) in.readValue(Office.class.getClassLoader());
        hmo = (Hmo) in.readValue(Hmo.class.getClassLoader());
        hmo_number = in.readString();
        // The presence byte keeps a null hmos list apart from an empty one.
        if (in.readByte() == 0x01) {
            hmos = new ArrayList<Hmo>();
            in.readList(hmos, Hmo.class.getClassLoader());
        } else {
            hmos = null;
        }
        appointmentBalance = in.readString();
        isHeader = in.readByte() != 0x00;
        isFooter = in.readByte() != 0x00;
        isCurrent = in.readByte() != 0x00;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The enums go by name; office and hmo by writeValue, so null survives.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(track_id);
        dest.writeString(type != null ? type.name() : null);
        dest.writeString(status != null ? status.name() : null);
        dest.writeString(patient_name);
        dest.writeString(email);
        dest.writeString(mobile_number);
        dest.writeString(reason);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeValue(office);
        dest.writeValue(hmo);
        dest.writeString(hmo_number);
        if (hmos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(hmos);
        }
        dest.writeString(appointmentBalance);
        dest.writeByte((byte) (isHeader ? 0x01 : 0x00));
        dest.writeByte((byte) (isFooter ? 0x01 : 0x00));
        dest.writeByte((byte) (isCurrent ? 0x01 : 0x00));
    }

    public static final Parcelable.Creator<Appointment> CREATOR = new Parcelable.Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };

    /**
     * Body for creating an appointment or walk-in. office goes as its id and hmo as its name; a
     * null hmo (self payment) and other null values leave their keys out. id and track_id are sent
     * once the server has given them, so a walk-in being scheduled can be told apart.
     */
    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        try {
            if (id != 0) {
                json.put(ID, id);
            }
            json.put(TRACK_ID, track_id);
            json.put(TYPE, type != null ? type.name() : null);
            json.put(PATIENT_NAME, patient_name);
            json.put(EMAIL, email);
            json.put(MOBILE_NUMBER, mobile_number);
            json.put(REASON, reason);
            json.put(START_TIME, start_time);
            json.put(END_TIME, end_time);
            json.put(DURATION, duration);
            if (office != null) {
                json.put(OFFICE, office.id);
            }
            if (hmo != null) {
                json.put(HMO, hmo.name);
                json.put(HMO_NUMBER, hmo_number);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
