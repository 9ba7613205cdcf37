/*
 * Wraps a list of skill strings and writes it to a Parcel as a presence byte followed by the list.
 * Reading takes the same two steps in the same order.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * A doctor's skills; Parcelable so it can travel back in an Intent.
 */
public class Skills implements Parcelable {

    /**
     * May be null. The parcel keeps a null list distinct from an empty one.
     */
    public List<String> skills;

    public Skills(List<String> skills) {
        this.skills = skills;
    }

    /**
     * A presence byte keeps a null list apart from an empty one.
     */
    protected Skills(Parcel in) {
        if (in.readByte() == 0x01) {
            skills = new ArrayList<String>();
            // Whatever List type was written, the list always comes back as an ArrayList.
            in.readList(skills, String.class.getClassLoader());
        } else {
            skills = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (skills == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            // Must follow the 0x01 byte, because the reading constructor only reads a list after
            // seeing that byte.
            dest.writeList(skills);
        }
    }

    public static final Creator<Skills> CREATOR = new Creator<Skills>() {
        @Override
        public Skills createFromParcel(Parcel in) {
            return new Skills(in);
        }

        @Override
        public Skills[] newArray(int size) {
            return new Skills[size];
        }
    };
}
