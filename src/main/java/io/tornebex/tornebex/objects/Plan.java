/*
 * Plan is a Parcelable record made only of string fields, among them id, plan_id, name, amount,
 * currency, interval and trial data, with a name-only constructor and Parcel support.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

public class Plan implements Parcelable {
    public static final String TAG = "plan";

    /**
     * Every field, amount and counts included, is a String, so numeric use requires parsing first.
     */
    public String id;
    public String plan_id;
    public String name;
    public String amount;
    public String currency;
    public String interval;
    public String interval_count;
    public String description;
    public String expires_in;
    public String html_description;
    public String initial_plan;
    public String trial_period_days;
    public String recurring;
    public String source;
    public String type;

    /**
     * Leaves every field but name null; writeString accepts null, so such a Plan still parcels.
     */
    public Plan(String name) {
        this.name = name;
    }

    /**
     * Reads the fifteen strings in the order writeToParcel writes them, from id to type; since all
     * share one type, a mismatch silently shifts values into the wrong fields.
     */
    protected Plan(Parcel in) {
        id = in.readString();
        plan_id = in.readString();
        name = in.readString();
        amount = in.readString();
        currency = in.readString();
        interval = in.readString();
        interval_count = in.readString();
        description = in.readString();
        expires_in = in.readString();
        html_description = in.readString();
        initial_plan = in.readString();
        trial_period_days = in.readString();
        recurring = in.readString();
        source = in.readString();
        type = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order defines the layout that the Parcel constructor reads back.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(plan_id);
        dest.writeString(name);
        dest.writeString(amount);
        dest.writeString(currency);
        dest.writeString(interval);
        dest.writeString(interval_count);
        dest.writeString(description);
        dest.writeString(expires_in);
        dest.writeString(html_description);
        dest.writeString(initial_plan);
        dest.writeString(trial_period_days);
        dest.writeString(recurring);
        dest.writeString(source);
        dest.writeString(type);
    }

    public static final Creator<Plan> CREATOR = new Creator<Plan>() {
        @Override
        public Plan createFromParcel(Parcel in) {
            return new Plan(in);
        }

        @Override
        public Plan[] newArray(int size) {
            return new Plan[size];
        }
    };
}
