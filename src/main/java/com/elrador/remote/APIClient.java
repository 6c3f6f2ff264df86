package com.elrador.remote;

/**
 * The API clients this app can act as, each with the key that names it to the account service and
 * the secret that signs its requests.
 * <p/>
 * Key and secret are plain settings: the Java system properties "apiclient.&lt;name&gt;.key" and
 * "apiclient.&lt;name&gt;.secret" when set, otherwise the defaults below, which carry no secret of
 * any real service.
 */
public enum APIClient {
    ZumoCastAndroid("android-client", "android-client-secret");

    private final String defaultKey;
    private final String defaultSecret;

    private APIClient(String defaultKey, String defaultSecret) {
        this.defaultKey = defaultKey;
        this.defaultSecret = defaultSecret;
    }

    public String getKey() {
        return setting("key", defaultKey);
    }

    public String getSecret() {
        return setting("secret", defaultSecret);
    }

    private String setting(String name, String defaultValue) {
        String value = System.getProperty("apiclient." + name() + "." + name);
        return value != null && value.length() > 0 ? value : defaultValue;
    }
}
