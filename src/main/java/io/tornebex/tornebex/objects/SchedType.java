/*
 * SchedType maps schedule kinds to the one-letter codes P and H stored in Schedule.type strings.
 */
package io.tornebex.tornebex.objects;

public enum SchedType{
    PRIVATE("P"),
    HMO("H");

    private final String value;

    SchedType(String value) {
        this.value = value;
    }

    public String getValue(){
        return value;
    }

    @Override
    public String toString(){
        switch (this){
            case PRIVATE:
                return "P";
            case HMO:
                return "H";
        }
        return null;
    }

    /**
     * Codes other than P and H return null, so such schedules match neither constant.
     */
    public static SchedType of(String type){
        switch (type){
            case "P":
                return PRIVATE;
            case "H":
                return HMO;
        }
        return null;
    }
}
