/*
 * Carries a single string through a Parcel, written and read as one value.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Reply to a summary update; Parcelable so it can travel back in an Intent.
 */
public class Summary implements Parcelable {

    public String summary;

    protected Summary(Parcel in) {
        // Reads back exactly what writeString wrote, including null.
        summary = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(summary);
    }

    public static final Creator<Summary> CREATOR = new Creator<Summary>() {
        @Override
        public Summary createFromParcel(Parcel in) {
            return new Summary(in);
        }

        @Override
        public Summary[] newArray(int size) {
            return new Summary[size];
        }
    };
}
