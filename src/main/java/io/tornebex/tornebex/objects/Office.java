/*
 * Office is a Parcelable record of an office's details, a time interval, a SchedType and lists of
 * schedules, Hmo entries, members and invites. It is copied across a Parcel field by field, turned
 * into a JSON object by toJsonObject, looked up in lists by id, merged from another Office either
 * partially or fully, and its schedules can be rendered as grouped text. toJsonObject delegates to
 * Hmo.toStringArray and Schedule.toJsonArray, so which schedules appear depends on whether any Hmo
 * entries exist.
 */
package io.tornebex.tornebex.objects;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Office implements Parcelable{
    public static final String TAG = "office";

    public static final String ID = "id";
    public static final String NAME = "name";
    public static final String LOCATION = "location";
    public static final String CONTACT = "contact_number";
    public static final String STATE = "state";
    public static final String CITY = "city";

    public static final String TIME_INTERVAL = "time_interval";

    public static final int DEFAULT_INTERVAL = 15;

    public static final String SCHEDULES = "schedules";
    public static final String HMOS = "hmos";

    public int id;
    public String slug;
    public String name;
    public String location;
    public String contact_number;
    public String image_url;
    public String fb_group_id;

    public String state;
    public String city;

    /**
     * Zero counts as unset in updateOffice, so a partial merge can never change it to 0.
     */
    public int time_interval;

    public SchedType type;
    public List<Schedule> schedules;
    public List<Hmo> hmos;
    public List<User> members;
    public List<User> invites;

    public Office() {
    }

    public Office(String name, String location, int time_interval) {
        this.name = name;
        this.location = location;
        this.time_interval = time_interval;
    }

    /**
     * Order must match writeToParcel exactly: id, slug, name, location, state, city, fb_group_id,
     * image_url, contact_number, time_interval, type, then the four flagged lists.
     */
    protected Office(Parcel in) {
        id = in.readInt();
        slug = in.readString();
        name = in.readString();
        location = in.readString();
        state = in.readString();
        city = in.readString();
        fb_group_id = in.readString();
        image_url = in.readString();
        contact_number = in.readString();
        time_interval = in.readInt();
        // readValue returns whatever writeValue stored, including null when type was unset.
        type = (SchedType) in.readValue(SchedType.class.getClassLoader());
        // Each list is preceded by a presence byte; 0x01 means a list follows, anything else
        // leaves the field null.
        if (in.readByte() == 0x01) {
            schedules = new ArrayList<Schedule>();
            in.readList(schedules, Schedule.class.getClassLoader());
        } else {
            schedules = null;
        }
        if (in.readByte() == 0x01) {
            hmos = new ArrayList<Hmo>();
            in.readList(hmos, Hmo.class.getClassLoader());
        } else {
            hmos = null;
        }
        if (in.readByte() == 0x01) {
            members = new ArrayList<User>();
            in.readList(members, User.class.getClassLoader());
        } else {
            members = null;
        }
        if (in.readByte() == 0x01) {
            invites = new ArrayList<User>();
            in.readList(invites, User.class.getClassLoader());
        } else {
            invites = null;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(slug);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(state);
        dest.writeString(city);
        dest.writeString(fb_group_id);
        dest.writeString(image_url);
        dest.writeString(contact_number);
        dest.writeInt(time_interval);
        dest.writeValue(type);
        if (schedules == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(schedules);
        }
        if (hmos == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(hmos);
        }
        if (members == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(members);
        }
        if (invites == null) {
            dest.writeByte((byte) (0x00));
        } else {
            dest.writeByte((byte) (0x01));
            dest.writeList(invites);
        }
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Office> CREATOR = new Parcelable.Creator<Office>() {
        @Override
        public Office createFromParcel(Parcel in) {
            return new Office(in);
        }

        @Override
        public Office[] newArray(int size) {
            return new Office[size];
        }
    };

    /**
     * Builds a JSON object of the editable fields, leaving out id, slug, image_url, fb_group_id,
     * type, members and invites; a JSONException is printed and the partly filled object is still
     * returned.
     */
    public JSONObject toJsonObject(){
        JSONObject json = new JSONObject();

        try {
            json.put(NAME, name);
            json.put(LOCATION, location);
            json.put(STATE, state);
            json.put(CITY, city);
            json.put(CONTACT, contact_number);
            json.put(TIME_INTERVAL, time_interval);
            JSONArray hmos = Hmo.toStringArray(this.hmos);
            json.put(HMOS, hmos);
            // Schedules of type H are kept only when the office has at least one Hmo entry; with
            // an empty hmos list they are filtered out.
            JSONArray schedules = Schedule.toJsonArray(this.schedules, this.hmos.size() != 0);
            json.put(SCHEDULES, schedules);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Linear scan giving the position of the first office with a matching id, or -1 when none
     * matches; with duplicate ids the earliest wins.
     */
    public static int findIndex(List<Office> officeList, int id){
        int i;
        for(i = 0;i < officeList.size(); i++){
            if(officeList.get(i).id == id){
                return i;
            }
        }
        return -1;
    }

    /**
     * Same scan as findIndex but returns the Office itself, and returns null both for a null list
     * and for no match.
     */
    public static Office findOffice(List<Office> officeList, int id){
        if(officeList != null) {
            for (Office office : officeList) {
                if (office.id == id)
                    return office;
            }
            return null;
        }
        return null;
    }

    /**
     * Partial merge: each field is replaced only when newOffice supplies a non-null value
     * (non-zero for time_interval), so a sparse update keeps existing values. Lists are taken by
     * reference, and id, slug, type, members and invites are never touched.
     */
    public void updateOffice(Office newOffice){
        name = newOffice.name != null ? newOffice.name : name;
        location = newOffice.location != null ? newOffice.location : location;
        contact_number = newOffice.contact_number != null ? newOffice.contact_number : contact_number;
        state = newOffice.state != null ? newOffice.state : state;
        city = newOffice.city != null ? newOffice.city : city;

        time_interval = newOffice.time_interval != 0 ? newOffice.time_interval : time_interval;

        hmos = newOffice.hmos != null ? newOffice.hmos : hmos;

        schedules = newOffice.schedules != null ? newOffice.schedules : schedules;
    }

    /**
     * Overwrites the same fields updateOffice merges, nulls and a 0 interval included, so anything
     * missing in newOffice clears the current value.
     */
    public void forceUpdateOffice(Office newOffice){
        name = newOffice.name;
        location = newOffice.location;
        contact_number = newOffice.contact_number;
        state = newOffice.state;
        city = newOffice.city;

        time_interval = newOffice.time_interval;

        hmos = newOffice.hmos;

        schedules = newOffice.schedules;
    }

    /**
     * Renders one line per distinct time, each line being the day symbols of that group followed
     * by the time; a non-null schedType skips schedules of other types, null keeps all.
     */
    public static String getSchedValue(Context context, List<Schedule> schedules, SchedType schedType) {
        Map<String, List<Schedule>> map = new HashMap<>();
        //group by time
        for(Schedule schedule: schedules){
            if(schedType != null && SchedType.of(schedule.type) != schedType) continue;
            // Key is str_time when present, else start_time-end_time; start 09:00 and end 12:00
            // give 09:00-12:00, so two days with that range share one line.
            String timeKey;
            if(schedule.str_time != null){
                timeKey = schedule.str_time;
            }else{
                timeKey = schedule.start_time + "-" + schedule.end_time;
            }
            if(map.get(timeKey) == null){
                List<Schedule> timeSchedules = new ArrayList<>();
                map.put(timeKey, timeSchedules);
            }
            map.get(timeKey).add(schedule);
        }
        ArrayList<String> scheduleString = new ArrayList<>();
        // HashMap iteration order is unspecified, so output lines need not follow input order.
        for(Map.Entry<String, List<Schedule>> entry: map.entrySet()){
            String timeKey = entry.getKey();
            List<Schedule> timeSchedules = entry.getValue();
            String s = "";
            for(Schedule schedule : timeSchedules){
                // day may be numeric or a constant name: a number goes through Day.of, otherwise
                // Day.valueOf is applied to the raw string.
                try{
                    int i = Integer.parseInt(schedule.day);
                    s += Day.of(i).toSym(context);
                    LogUtil.d("int day"+schedule.day);
                }catch (NumberFormatException e){
                    s += Day.valueOf(schedule.day).toSym(context);
                    LogUtil.d("str day"+schedule.day);
                }
            }
            // Each line is the concatenated symbols, a space, then the time key; lines are joined
            // with newlines.
            scheduleString.add(s + " " + timeKey);
        }
        return TextUtils.join("\n", scheduleString);
    }

}
