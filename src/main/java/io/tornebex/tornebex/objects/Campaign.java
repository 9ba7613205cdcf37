package io.tornebex.tornebex.objects;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An email campaign. It is created from subject and message first; email then holds the batch of
 * addresses the next send goes to.
 */
public class Campaign {

    public static final String SUBJECT = "subject";
    public static final String MESSAGE = "message";
    public static final String EMAIL = "email";

    public int id;
    public String subject;
    public String message;
    public List<String> email;

    public Campaign(String subject, String message) {
        this.subject = subject;
        this.message = message;
    }

    /**
     * {subject, message}; a null value leaves its key out.
     */
    public JSONObject getCreateParams() {
        JSONObject json = new JSONObject();
        try {
            json.put(SUBJECT, subject);
            json.put(MESSAGE, message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * {email: [addresses]} for the current batch; with no batch set the key is left out.
     */
    public JSONObject getSendParams() {
        JSONObject json = new JSONObject();
        try {
            if (email != null) {
                json.put(EMAIL, new JSONArray(email));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
