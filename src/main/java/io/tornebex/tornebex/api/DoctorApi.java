/*
 * Builds URLs under a doctor's resource tree by concatenating DOCTOR_API, the username and fixed
 * path pieces, with numeric ids appended as decimal text. The constants differ in where they carry
 * slashes, and each builder relies on its pieces' leading or trailing separators to put single
 * slashes between segments. Usernames are appended unencoded.
 */
package io.tornebex.tornebex.api;

public class DoctorApi {

    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String SEPARATOR = "/";
    /**
     * APPOINTMENT, SCHEDULE and WALKIN carry slashes on both sides, so anything appended after
     * them needs no separator of its own.
     */
    public static final String APPOINTMENT = SEPARATOR + "appointment" + SEPARATOR;
    public static final String MOVE = "move";
    public static final String DOCTOR_API = ENDPOINT + SEPARATOR + "doctor" + SEPARATOR;
    public static final String ADMIN = SEPARATOR + "admin";
    public static final String BIO = SEPARATOR + "bio";
    public static final String LIST = SEPARATOR + "list";
    public static final String USERNAME = "/username";
    public static final String SUBSCRIBE = "/subscribe";
    public static final String SCHEDULE = SEPARATOR + "schedule" + SEPARATOR;
    public static final String WALKIN = SEPARATOR + "walkin" + SEPARATOR;
    public static final String SUMMARY = "summary";
    public static final String EDUCATION = "education";
    public static final String EXPERIENCE = "experience";
    public static final String SKILL = "skill";
    public static final String LINKEDIN = "linkedin";
    /**
     * Codes accepted by getBioUrl to pick the bio section.
     */
    public static final int BIO_SUMMARY = 1;
    public static final int BIO_EDUCATION = 2;
    public static final int BIO_EXPERIENCE = 3;
    public static final int BIO_SKILL = 4;
    public static final int BIO_LINKEDIN = 5;
    public static final String OFFICE = "/office";
    public static final String BLOCK = "/block";
    public static final String PUBLISH = "/publish/";
    public static final String PATIENT = "/patient";
    public static final String NOTIFICATION = "/notification";
    public static final String RESOLVE = "/resolve/";

    public static String getDoctor(String username) {
        return DOCTOR_API + username;
    }

    public static String getAllSchedules(String username) {
        return DOCTOR_API + username + SCHEDULE;
    }

    public static String getBio(String username) {
        return DOCTOR_API + username + BIO;
    }

    /**
     * getSchedule("abc", 7) gives DOCTOR_API + "abc/bio/office/7/schedule/", which ends in a slash
     * because of SCHEDULE.
     */
    public static String getSchedule(String username, int id) {
        return DOCTOR_API + username + BIO + OFFICE + SEPARATOR + id + SCHEDULE;
    }

    public static String addAdmin(String username) {
        return DOCTOR_API + username + BIO + ADMIN;
    }

    public static String updateUsername(String username) {
        return DOCTOR_API + username + BIO + USERNAME;
    }

    /**
     * PUBLISH ends in a slash, so the result ends in "/bio/publish/".
     */
    public static String publish(String username) {
        return DOCTOR_API + username + BIO + PUBLISH;
    }

    public static String getOffice(String username) {
        return DOCTOR_API + username + BIO + OFFICE;
    }

    public static String updateOffice(String username, int officeId) {
        return DOCTOR_API + username + BIO + OFFICE + SEPARATOR + officeId;
    }

    /**
     * RESOLVE ends in a slash, so the id follows it directly: mergeBio("abc", 5) gives DOCTOR_API
     * + "abc/resolve/5/bio".
     */
    public static String mergeBio(String username, int userId) {
        return DOCTOR_API + username + RESOLVE + userId + BIO ;
    }

    /**
     * datetime is appended as given after SCHEDULE's trailing slash; its format is up to the
     * caller.
     */
    public static String getAppointmentSchedule(String username, String datetime) {
        return DOCTOR_API + username + SCHEDULE + datetime;
    }

    /**
     * WALKIN's leading slash separates it from MOVE, so the path ends "appointment/move/walkin/".
     */
    public static String moveToWalkin(String username) {
        return DOCTOR_API + username + APPOINTMENT + MOVE + WALKIN;
    }

    public static String getWalkins(String username) {
        return DOCTOR_API + username + WALKIN;
    }

    public static String getWalkin(String username, int id) {
        return DOCTOR_API + username + WALKIN + id;
    }

    public static String getAppointments(String username) {
        return DOCTOR_API + username + APPOINTMENT;
    }

    public static String getAppointmentSummary(String username) {
        return DOCTOR_API + username + APPOINTMENT + SUMMARY;
    }

    public static String moveAppointment(String username) {
        return DOCTOR_API + username + APPOINTMENT + MOVE;
    }

    /**
     * Here block comes before schedule: the result is DOCTOR_API + "abc/block/schedule/".
     */
    public static String blockSchedule(String username) {
        return DOCTOR_API + username + BLOCK + SCHEDULE;
    }

    public static String getPatient(String username) {
        return DOCTOR_API + username + PATIENT;
    }

    /**
     * Builds "/bio/" plus the section word chosen by bioType; for example, BIO_SKILL (4) with
     * "abc" gives DOCTOR_API + "abc/bio/skill". An unmatched code leaves bioUrl empty, so the
     * result is just DOCTOR_API plus the username.
     */
    public static String getBioUrl(String username, int bioType) {
        String bioUrl = "";
        String bio = BIO + SEPARATOR;
        switch (bioType) {
            case BIO_SUMMARY:
                bioUrl = bio + SUMMARY;
                break;
            case BIO_EDUCATION:
                bioUrl = bio + EDUCATION;
                break;
            case BIO_EXPERIENCE:
                bioUrl = bio + EXPERIENCE;
                break;
            case BIO_SKILL:
                bioUrl = bio + SKILL;
                break;
            case BIO_LINKEDIN:
                bioUrl = bio + LINKEDIN;
                break;
        }
        return DOCTOR_API + username + bioUrl;
    }

    /**
     * Appends "/" and the id to the section URL, so getBioUrlId("abc", 2, 9) ends in
     * "abc/bio/education/9".
     */
    public static String getBioUrlId(String username, int bioType, int id) {
        return getBioUrl(username, bioType) + SEPARATOR + id;
    }

    /**
     * Gives the same URL as addAdmin; getAdmin adds "/" and an id to address one entry.
     */
    public static String getAdminList(String username) {
        return DOCTOR_API + username + BIO + ADMIN;
    }

    public static String getAdmin(String username, int id) {
        return DOCTOR_API + username + BIO + ADMIN + SEPARATOR + id;
    }

    public static String getNotificationList(String username) {
        return DOCTOR_API + username + NOTIFICATION;
    }

    /**
     * LIST carries its own leading slash, giving "abc/notification/list".
     */
    public static String readNotificationList(String username) {
        return DOCTOR_API + username + NOTIFICATION +LIST;
    }

    public static String getNotification(String username, int notificationId) {
        return DOCTOR_API + username + NOTIFICATION + SEPARATOR + notificationId;
    }
}
