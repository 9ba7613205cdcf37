package io.tornebex.tornebex.objects;

/**
 * The token pair that makes up an Authorization header, taken from a session.
 */
public class Auth {

    public String access_token;
    public String token_type;

    public Auth(UserSession userSession) {
        this.access_token = userSession.access_token;
        this.token_type = userSession.token_type;
    }
}
