package com.elrador.api.authentication.blur;

import java.util.HashMap;
import java.util.Map;

/**
 * Sign-in data of a blur (device account) sign-in: the e-mail and password the user typed, plus
 * the optional fields of the device account. The e-mail and password are sent as the sign-in's
 * username and password; getInfo() holds the other fields, which go along as extra parameters.
 * <p/>
 * The sign-in screen fills only the typed e-mail and password (and the e-mail again as the user
 * id), leaving the rest null.
 */
public class BlurCredentials {
    private final String authUrl;
    private final String email;
    private final String password;
    private final String authToken;
    private final String userId;
    private final String username;
    private final String authRefreshToken;

    public BlurCredentials(String authUrl, String email, String password, String authToken, String userId,
            String username, String authRefreshToken) {
        this.authUrl = authUrl;
        this.email = email;
        this.password = password;
        this.authToken = authToken;
        this.userId = userId;
        this.username = username;
        this.authRefreshToken = authRefreshToken;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    /**
     * The device account fields that are set, under their "blur_" parameter names. The e-mail and
     * password are not in it (they are sent as username and password), and unset fields are left
     * out, so merging this map into the sign-in parameters never removes or replaces what the user
     * typed.
     */
    public Map<String, Object> getInfo() {
        Map<String, Object> info = new HashMap<String, Object>();
        putIfSet(info, "blur_auth_url", authUrl);
        putIfSet(info, "blur_auth_token", authToken);
        putIfSet(info, "blur_user_id", userId);
        putIfSet(info, "blur_username", username);
        putIfSet(info, "blur_auth_refresh_token", authRefreshToken);
        return info;
    }

    private static void putIfSet(Map<String, Object> info, String key, String value) {
        if (value != null) {
            info.put(key, value);
        }
    }

    /**
     * The password and tokens are left out so the object can be logged.
     */
    @Override
    public String toString() {
        return "BlurCredentials <email: " + email + ", userId: " + userId + ", username: " + username + ">";
    }
}
