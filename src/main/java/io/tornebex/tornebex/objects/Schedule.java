/*
 * Schedule is a Parcelable record with an id, day, start and end times, a type code and an
 * optional preformatted time string. It parcels its six strings in fixed order, converts to JSON
 * objects and arrays, finds entries by day and filters by SchedType, logging each schedule through
 * JsonUtil and LogUtil as it goes.
 */
package io.tornebex.tornebex.objects;

import android.os.Parcel;
import android.os.Parcelable;

import io.tornebex.tornebex.utils.JsonUtil;
import io.tornebex.tornebex.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Schedule implements Parcelable {

    public static final String DAY = "day";
    public static final String START_TIME = "start_time";
    public static final String END_TIME = "end_time";
    public static final String TYPE = "type";

    public String id;
    public String day;
    public String start_time;
    public String end_time;
    public String type;
    public String str_time;

    public Schedule(String day, String type) {
        this.day = day;
        this.type = type;
    }

    /**
     * Read order id, day, start_time, end_time, type, str_time must match writeToParcel.
     */
    protected Schedule(Parcel in) {
        id = in.readString();
        day = in.readString();
        start_time = in.readString();
        end_time = in.readString();
        type = in.readString();
        str_time = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(day);
        dest.writeString(start_time);
        dest.writeString(end_time);
        dest.writeString(type);
        dest.writeString(str_time);
    }

    @SuppressWarnings("unused")
    public static final Parcelable.Creator<Schedule> CREATOR = new Creator<Schedule>() {
        @Override
        public Schedule createFromParcel(Parcel in) {
            return new Schedule(in);
        }

        @Override
        public Schedule[] newArray(int size) {
            return new Schedule[size];
        }
    };

    /**
     * Only day, start_time, end_time and type go into the JSON, leaving out id and str_time; a
     * JSONException is printed and the object is returned as built.
     */
    public JSONObject toJsonObject(){
        JSONObject json = new JSONObject();
        try {
            json.put(DAY, day);
            json.put(START_TIME, start_time);
            json.put(END_TIME, end_time);
            json.put(TYPE, type);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * With allowHmo false, entries whose type is exactly H are skipped while other types, null
     * included, pass; Office.toJsonObject sets allowHmo from whether the office has Hmo entries.
     */
    public static JSONArray toJsonArray(List<Schedule> scheduleList, boolean allowHmo){
        JSONArray schedules = new JSONArray();
        for(Schedule schedule: scheduleList){
            if(!allowHmo && "H".equals(schedule.type)) continue;
            schedules.put(schedule.toJsonObject());
            JsonUtil.printObjectValues(schedule);
        }
        return schedules;
    }

    /**
     * Unfiltered variant that converts every schedule in input order.
     */
    public static JSONArray toJsonArray(List<Schedule> scheduleList){
        JSONArray schedules = new JSONArray();
        for(Schedule schedule: scheduleList){
            schedules.put(schedule.toJsonObject());
        }
        return schedules;
    }

    /**
     * Returns the index of the first schedule whose day equals value, or -1; days 1, 3, 5 searched
     * for 3 give 1.
     */
    public static int getIndexByProperty(List<Schedule> scheduleList, String value){
        for(int i = 0;i < scheduleList.size(); i++){
            Schedule schedule = scheduleList.get(i);
            JsonUtil.printObjectValues(schedule);
            LogUtil.d(schedule.day+"="+value);
            if(schedule != null && schedule.day.equals(value)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns a new list of schedules whose code maps to schedType, and a null input list as is;
     * with schedType null, only codes other than P and H match.
     */
    public static List<Schedule> getSchedulesByType(List<Schedule> scheduleList, SchedType schedType){
        if(scheduleList != null) {
            List<Schedule> schedules = new ArrayList<>();
            for (Schedule schedule : scheduleList) {
                JsonUtil.printObjectValues(schedule);
                if (SchedType.of(schedule.type) == schedType) {
                    LogUtil.i("add me");
                    schedules.add(schedule);
                } else
                    LogUtil.i("exclude me");
            }
            return schedules;
        }
        return scheduleList;
    }

}
