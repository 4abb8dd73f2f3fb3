package eu.pelnemex.conversations.model.own;

/**
 * The "result" of /user/login, /user/register and /user/changepassword (Gson keys token, userInfo).
 * The token doubles as the XMPP password.
 */
public class LoginInfo {
    private String token;
    private UserInfo userInfo;

    public String getToken() {
        return token;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
