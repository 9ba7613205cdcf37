package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * code is the country code that list searches filter by. Parcelable because User writes it into
 * its parcel.
 */
public class Country implements Parcelable {

    public String code;

    protected Country(Parcel in) {
        code = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
    }

    public static final Creator<Country> CREATOR = new Creator<Country>() {
        @Override
        public Country createFromParcel(Parcel in) {
            return new Country(in);
        }

        @Override
        public Country[] newArray(int size) {
            return new Country[size];
        }
    };
}
