/*
 * ObjectList is a Parcelable container that can carry several lists at once (offices, doctors,
 * admins, Hmo entries, schedules, notifications, plans, emails, errors) plus a max_pages count.
 * writeToParcel and the Parcel constructor walk the fields in one fixed order, each list preceded
 * by a presence byte, 0x01 for present and 0x00 for null, so a null list comes back as null rather
 * than as an empty list. Notifications travel as one Gson JSON string instead of a Parcel list.
 * The errors list is neither written nor read, so it is null after unparceling.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ObjectList implements Parcelable {

    public List<Office> offices;
    public List<User> doctors;
    public List<User> admins;
    public List<Hmo> hmos;
    public List<Schedule> schedules;
    public List<Notification> items;
    public List<Plan> plans;
    public List<String> emails;
    public List<ApiError> errors;

    public int max_pages;

    public ObjectList() {
    }

    /**
     * Reads offices, doctors, admins, hmos, schedules, items, plans, emails, then max_pages,
     * exactly as written; a new field must be inserted at the same position on both sides.
     */
    protected ObjectList(Parcel in) {
        // A byte of 0x01 means a list follows; any other byte leaves the field null and consumes
        // nothing more for it.
        if (in.readByte() == 0x01) {
            offices = new ArrayList<Office>();
            in.readList(offices, Office.class.getClassLoader());
        } else {
            offices = null;
        }
        if (in.readByte() == 0x01) {
            doctors = new ArrayList<User>();
            in.readList(doctors, User.class.getClassLoader());
        } else {
            doctors = null;
        }
        if (in.readByte() == 0x01) {
            admins = new ArrayList<User>();
            in.readList(admins, User.class.getClassLoader());
        } else {
            admins = null;
        }
        if (in.readByte() == 0x01) {
            hmos = new ArrayList<Hmo>();
            in.readList(hmos, Hmo.class.getClassLoader());
        } else {
            hmos = null;
        }
        if (in.readByte() == 0x01) {
            schedules = new ArrayList<Schedule>();
            in.readList(schedules, Schedule.class.getClassLoader());
        } else {
            schedules = null;
        }
        if (in.readByte() == 0x01) {
            items = new ArrayList<Notification>();
            // Notification is not Parcelable, so the list travels as its JSON text.
            items.addAll(Arrays.asList(new Gson().fromJson(in.readString(), Notification[].class)));
        } else {
            items = null;
        }
        if (in.readByte() == 0x01) {
            plans = new ArrayList<Plan>();
            in.readList(plans, Plan.class.getClassLoader());
        } else {
            plans = null;
        }
        if (in.readByte() == 0x01) {
            emails = new ArrayList<String>();
            in.readList(emails, String.class.getClassLoader());
        } else {
            emails = null;
        }
        // max_pages comes last, after every flag and list, matching the final writeInt.
        max_pages = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * An empty list is written as present with zero elements, so it comes back as an empty
     * ArrayList, unlike a null list.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (offices == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(offices);
        }
        if (doctors == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(doctors);
        }
        if (admins == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(admins);
        }
        if (hmos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(hmos);
        }
        if (schedules == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(schedules);
        }
        if (items == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // Stored as a single string, so the matching read must call readString at this same
            // position.
            dest.writeString(new Gson().toJson(items));
        }
        if (plans == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(plans);
        }
        if (emails == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(emails);
        }
        dest.writeInt(max_pages);
    }

    public static final Parcelable.Creator<ObjectList> CREATOR = new Parcelable.Creator<ObjectList>() {
        @Override
        public ObjectList createFromParcel(Parcel in) {
            return new ObjectList(in);
        }

        @Override
        public ObjectList[] newArray(int size) {
            return new ObjectList[size];
        }
    };
}
