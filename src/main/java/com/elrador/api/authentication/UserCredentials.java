package com.elrador.api.authentication;

/**
 * What the account service handed out for a signed-in user: the session token, the secret that
 * signs this user's requests, and the user's e-mail and name. Immutable; equal by value, since
 * instances are used as map keys (one API facade per credentials).
 */
public class UserCredentials {
    private final String token;
    private final String userAuthSecret;
    private final String email;
    private final String username;

    public UserCredentials(String token, String userAuthSecret, String email, String username) {
        this.token = token;
        this.userAuthSecret = userAuthSecret;
        this.email = email;
        this.username = username;
    }

    public String getToken() {
        return token;
    }

    public String getUserAuthSecret() {
        return userAuthSecret;
    }

    public String getEmail() {
        return email;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof UserCredentials)) {
            return false;
        }
        UserCredentials other = (UserCredentials) o;
        return same(token, other.token) && same(userAuthSecret, other.userAuthSecret)
            && same(email, other.email) && same(username, other.username);
    }

    @Override
    public int hashCode() {
        int result = hash(token);
        result = 31 * result + hash(userAuthSecret);
        result = 31 * result + hash(email);
        result = 31 * result + hash(username);
        return result;
    }

    /**
     * The secret is left out so credentials can be logged.
     */
    @Override
    public String toString() {
        return "UserCredentials <email: " + email + ", username: " + username + ">";
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    private static int hash(String s) {
        return s == null ? 0 : s.hashCode();
    }
}
