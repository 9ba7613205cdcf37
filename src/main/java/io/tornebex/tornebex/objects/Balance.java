package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What is left on a doctor's plan; appointment is the number of free appointment slots.
 * Parcelable because User writes it into its parcel.
 */
public class Balance implements Parcelable {

    public int appointment;

    protected Balance(Parcel in) {
        appointment = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(appointment);
    }

    public static final Creator<Balance> CREATOR = new Creator<Balance>() {
        @Override
        public Balance createFromParcel(Parcel in) {
            return new Balance(in);
        }

        @Override
        public Balance[] newArray(int size) {
            return new Balance[size];
        }
    };
}
