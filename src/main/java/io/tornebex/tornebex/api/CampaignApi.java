/*
 * Builds campaign URLs: the bare collection for creation, one campaign by numeric id, and that
 * campaign's send action. For example, sendCampaign(12) appends "12/send" to CAMPAIGN_API.
 */
package io.tornebex.tornebex.api;

public class CampaignApi {
    public static final String ENDPOINT = "https://api.clinicapp.example/api/v2";
    public static final String SEPARATOR = "/";
    public static final String CAMPAIGN_API = ENDPOINT + SEPARATOR + "campaign" + SEPARATOR;
    private static final String SEND = SEPARATOR + "send";

    public static String createCampaign() {
        return CAMPAIGN_API;
    }

    public static String getCampaign(int id) {
        return CAMPAIGN_API + id;
    }

    public static String sendCampaign(int id) {
        return CAMPAIGN_API + id + SEND;
    }
}
