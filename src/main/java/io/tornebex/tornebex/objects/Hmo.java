/*
 * Hmo is a Parcelable record with an id, a name and an hmo_number; it can be passed through a
 * Parcel and turned into a JSON array of names.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import org.json.JSONArray;

public class Hmo implements Parcelable{
    public static final String TAG = "hmo";

    public int id;
    public String name;
    public String hmo_number;

    public Hmo(String name) {
        this.name = name;
    }

    public Hmo(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads id, name and hmo_number in the same order writeToParcel writes them, so reordering
     * either side shifts every later field.
     */
    protected Hmo(Parcel in) {
        id = in.readInt();
        name = in.readString();
        hmo_number = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(hmo_number);
    }

    public static final Creator<Hmo> CREATOR = new Creator<Hmo>() {
        @Override
        public Hmo createFromParcel(Parcel in) {
            return new Hmo(in);
        }

        @Override
        public Hmo[] newArray(int size) {
            return new Hmo[size];
        }
    };

    /**
     * Collects only each name, in list order: a list of two Hmo objects gives a two-element array
     * of strings, and ids and numbers are dropped.
     */
    public static JSONArray toStringArray(List<Hmo> hmoList) {
        JSONArray hmos = new JSONArray();
        for (Hmo hmo : hmoList) {
            hmos.put(hmo.name);
        }
        return hmos;
    }
}
