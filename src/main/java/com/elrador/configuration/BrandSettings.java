package com.elrador.configuration;

/**
 * Brand names, the account service's domain and the debug switch (plain http instead of https
 * towards the account service).
 * <p/>
 * The domain and the debug switch are settings: stored in the preferences with a default, and
 * overridden by the Java system properties "brand.domain" and "brand.debug" when those are set,
 * so a run or a test can point the app at a service on this machine, e.g.
 * -Dbrand.domain=127.0.0.1:8443 -Dbrand.debug=true gives http://127.0.0.1:8443/user/auth.
 */
public class BrandSettings extends Settings {
    /** System property, and preference key, of the account service's domain (host[:port]). */
    public static final String DOMAIN_PROPERTY = "brand.domain";
    /** System property, and preference key, of the debug switch ("true" or "false"). */
    public static final String DEBUG_PROPERTY = "brand.debug";

    private static final String DEFAULT_DOMAIN = "accounts.example.com";
    private static final boolean DEFAULT_DEBUG_MODE = false;

    private static final String ZUMO_CAST_BRAND_NAME = "Home Media";
    private static final String ZUMO_DRIVE_BRAND_NAME = "Media Drive";

    /**
     * @return the domain in use for the account service and the API: the "brand.domain" system
     *         property when set, otherwise getDomain()
     */
    public static String getCurrentDomain() {
        String domain = System.getProperty(DOMAIN_PROPERTY);
        if (domain != null && domain.trim().length() > 0) {
            return domain.trim();
        }
        return getDomain();
    }

    /**
     * @return the brand's configured domain: the stored setting, or the default
     */
    public static String getDomain() {
        return prefs != null ? prefs.get(DOMAIN_PROPERTY, DEFAULT_DOMAIN) : DEFAULT_DOMAIN;
    }

    /**
     * @return true to talk plain http to the account service: the "brand.debug" system property
     *         when set, otherwise the stored setting, otherwise false
     */
    public static boolean isDebugMode() {
        String debug = System.getProperty(DEBUG_PROPERTY);
        if (debug != null && debug.trim().length() > 0) {
            return Boolean.parseBoolean(debug.trim());
        }
        return prefs != null ? prefs.getBoolean(DEBUG_PROPERTY, DEFAULT_DEBUG_MODE) : DEFAULT_DEBUG_MODE;
    }

    public static String getZumoCastBrandName() {
        return ZUMO_CAST_BRAND_NAME;
    }

    public static String getZumoDriveBrandName() {
        return ZUMO_DRIVE_BRAND_NAME;
    }
}
