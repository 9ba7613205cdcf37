package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One education entry of a doctor's profile: school name, degree and the years. Parcelable for
 * Bundles, and Serializable because the edit screen hands its results back in a serialized
 * HashMap.
 */
public class Education implements Parcelable, Serializable {

    public int id;
    public String name;
    public String degree;
    public String start_year;
    public String end_year;

    public Education() {
    }

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    protected Education(Parcel in) {
        id = in.readInt();
        name = in.readString();
        degree = in.readString();
        start_year = in.readString();
        end_year = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(degree);
        dest.writeString(start_year);
        dest.writeString(end_year);
    }

    public static final Creator<Education> CREATOR = new Creator<Education>() {
        @Override
        public Education createFromParcel(Parcel in) {
            return new Education(in);
        }

        @Override
        public Education[] newArray(int size) {
            return new Education[size];
        }
    };

    /**
     * Entries are the same when their server ids are, so an edited copy still matches the listed
     * entry in contains and remove.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Education)) return false;
        return id == ((Education) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
