package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

/**
 * One work experience entry of a doctor's profile. Dates are "yyyy-MM-dd"; an empty end_date
 * means the position is current. Parcelable for Bundles, and Serializable because the edit screen
 * hands its results back in a serialized HashMap.
 */
public class Experience implements Parcelable, Serializable {

    public int id;
    public String company;
    public String title;
    public String location;
    public String description;
    public String start_date;
    public String end_date;

    public Experience() {
    }

    /**
     * Reads must follow writeToParcel's order exactly.
     */
    protected Experience(Parcel in) {
        id = in.readInt();
        company = in.readString();
        title = in.readString();
        location = in.readString();
        description = in.readString();
        start_date = in.readString();
        end_date = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(company);
        dest.writeString(title);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeString(start_date);
        dest.writeString(end_date);
    }

    public static final Creator<Experience> CREATOR = new Creator<Experience>() {
        @Override
        public Experience createFromParcel(Parcel in) {
            return new Experience(in);
        }

        @Override
        public Experience[] newArray(int size) {
            return new Experience[size];
        }
    };

    /**
     * Entries are the same when their server ids are, so an edited copy still matches the listed
     * entry in contains and remove.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Experience)) return false;
        return id == ((Experience) o).id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
