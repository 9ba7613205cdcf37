/*
 * Gathers general URL builders and constants: registration endpoints, doctor account and bio
 * paths, public profile addresses, lookup-list URLs chosen by a numeric code, and the
 * Authorization header value. The path constants carry their own slashes, so the builders join
 * pieces by plain concatenation.
 */
package io.tornebex.tornebex.api;

import io.tornebex.tornebex.objects.Auth;

public class TorneBexApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String REGISTER_DOCTOR_API = "/auth/register/doctor";
    public static final String REGISTER_ADMIN_API = "/auth/register/admin";
    public static final String DOCTOR = "/doctor/";
    public static final String INVITE_DOCTOR = "invite/doctor";
    public static final String ADMIN = "/admin/";
    /**
     * BIO has slashes on both sides, so a path built with it ends in "/bio/" unless a word
     * follows.
     */
    public static final String BIO = "/bio/";
    public static final String LIST_API = "/list/";
    /**
     * URL includes the scheme and WEBSITE_URL does not; that is the only difference between
     * getDoctorUrl and getDoctorWebsite.
     */
    public static final String URL = "https://clinicapp.example/";
    public static final String WEBSITE_URL = "clinicapp.example/";
    public static final String HEADER_AUTH = "Authorization";
    public static final String WHITESPACE = " ";

    /**
     * Codes accepted by getList.
     */
    public static final int LIST_SPECIALIZATION = 1;
    public static final int LIST_HOSPITAL = 2;
    public static final int LIST_SCHOOL = 3;
    public static final int LIST_HMO = 4;
    public static final int LIST_STATE = 5;
    public static final int LIST_CITY = 6;


    public static final String SUMMARY = "summary";
    public static final String EDUCATION = "education";
    public static final String EXPERIENCE = "experience";
    public static final String SKILL = "skill";
    public static final String LINKEDIN = "linkedin";

    /**
     * Codes accepted by getBioUrl; they have the same values as the codes in DoctorApi.
     */
    public static final int BIO_SUMMARY = 1;
    public static final int BIO_EDUCATION = 2;
    public static final int BIO_EXPERIENCE = 3;
    public static final int BIO_SKILL = 4;
    public static final int BIO_LINKEDIN = 5;


    public static final String OFFICE = "office";

    public static final String SPECIALIZATION = "specialization";
    public static final String HOSPITAL = "hospital";
    public static final String SCHOOL = "school";
    public static final String HMO = "hmo";
    public static final String STATE = "state";
    public static final String CITY = "city";

    public static final String USERNAME = "username";

    public static final String DEFAULT_USERNAME = "me";

    public static String getRegisterDoctorApi() {
        return ENDPOINT + REGISTER_DOCTOR_API;
    }

    public static String getRegisterAdminApi() {
        return ENDPOINT + REGISTER_ADMIN_API;
    }

    /**
     * The result ends in a slash from BIO: getAccountDoctorApi("abc") gives ENDPOINT +
     * "/doctor/abc/bio/".
     */
    public static String getAccountDoctorApi(String username) {
        return ENDPOINT + DOCTOR + username + BIO;
    }

    /**
     * Appends the word username after "/bio/".
     */
    public static String getAccountUsernameApi(String username) {
        return ENDPOINT + DOCTOR + username + BIO + USERNAME;
    }

    public static String getDoctorWebsite(String username) {
        return WEBSITE_URL + username;
    }

    public static String getDoctorUrl(String username) {
        return URL + username;
    }

    /**
     * Returns null for any code outside 1 to 6, so the caller has to check the result. For
     * example, LIST_HMO (4) gives ENDPOINT + "/list/hmo".
     */
    public static String getList(int listType) {
        String val = null;
        switch (listType) {
            case LIST_SPECIALIZATION:
                val = ENDPOINT + LIST_API + SPECIALIZATION;
                break;
            case LIST_HOSPITAL:
                val = ENDPOINT + LIST_API + HOSPITAL;
                break;
            case LIST_SCHOOL:
                val = ENDPOINT + LIST_API + SCHOOL;
                break;
            case LIST_HMO:
                val = ENDPOINT + LIST_API + HMO;
                break;
            case LIST_STATE:
                val = ENDPOINT + LIST_API + STATE;
                break;
            case LIST_CITY:
                val = ENDPOINT + LIST_API + CITY;
                break;
        }
        return val;
    }

    /**
     * BIO's trailing slash separates it from office, giving ENDPOINT + "/doctor/abc/bio/office".
     */
    public static String getOfficeUrl(String username) {
        return ENDPOINT + DOCTOR + username + BIO + OFFICE;
    }

    /**
     * BIO here already ends in a slash, so the section word follows it directly. An unmatched code
     * leaves the suffix empty, giving ENDPOINT + "/doctor/" plus the username.
     */
    public static String getBioUrl(String username, int bioType) {
        String bioUrl = "";
        switch (bioType) {
            case BIO_SUMMARY:
                bioUrl = BIO + SUMMARY;
                break;
            case BIO_EDUCATION:
                bioUrl = BIO + EDUCATION;
                break;
            case BIO_EXPERIENCE:
                bioUrl = BIO + EXPERIENCE;
                break;
            case BIO_SKILL:
                bioUrl = BIO + SKILL;
                break;
            case BIO_LINKEDIN:
                bioUrl = BIO + LINKEDIN;
                break;
        }
        return ENDPOINT + DOCTOR + username + bioUrl;
    }

    /**
     * Joins the token type and the access token with one space, so a type X and a token Y give "X
     * Y". auth must not be null.
     */
    public static String getAuthorization(Auth auth) {
        return auth.token_type + WHITESPACE + auth.access_token;
    }
    /**
     * Admin invite URL: ENDPOINT + "/admin/invite/doctor".
     */
    public static String getDoctorRequest(){
        return ENDPOINT + ADMIN + INVITE_DOCTOR;
    }
}
