/*
 * Talks to the remote account service. It obtains a signed token, posts sign-in or sign-up forms
 * with it, verifies the result, and builds API URIs and request signatures for the rest of the
 * client. signin and signup share one pattern: up to three acquireToken tries, then a form POST
 * built by createFormPost and sent through ServerAPI, then verifyAuthenticationResponse. That
 * method checks the body for errors and, on HTTP 200, calls verifyAuthentication to turn the token
 * into UserCredentials. Signatures join a secret with sorted key/value pairs and hash the result
 * with Digest. The single shared instance is created lazily under synchronization.
 */
package com.elrador.remote;

import android.util.Log;

import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.api.local.server.LocalServerInfo;
import com.elrador.configuration.BrandSettings;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.exceptions.ServerValidationException;
import com.elrador.os.NativeHelper;
import com.elrador.utils.APIHelper;
import com.elrador.utils.Digest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class Authentication {

    private static final String TAG = Authentication.class.getSimpleName();
    private static final Set<String> proxyBypassActionBlacklist = new HashSet<String>() {{
        add("get_token");
        add("verify_token");
        add("get_server_info");
        add("sign_in_redirect");
    }};

    /**
     * Actions that getAPIURI may route to a local server when LocalServerInfo is supplied; any
     * other action goes to the remote domain.
     */
    private static final Set<String> LOCAL_SERVER_ACTIONS = new HashSet<String>() {{
        add("ping");
        add("list");
        add("info");
        add("download");
        add("should_update_file");
        add("update_file");
        add("update_folder");
        add("delete");
        add("get_storage_info");
    }};


    private static Authentication instance;

    private Authentication() {
    }

    /**
     * Read on each call, so a change of brand domain takes effect on the next URL built.
     */
    public String getDomain() {
        return BrandSettings.getCurrentDomain();
    }

    /**
     * Synchronized so concurrent first calls cannot create two instances.
     */
    public static synchronized Authentication getInstance() {
        if (instance == null) {
            instance = new Authentication();
        }
        return instance;
    }

    public UserCredentials signin(String username, String password) throws RemoteServerException {
        return signin(username, password, null, null);
    }

    public UserCredentials signin(BlurCredentials blurCredentials) throws RemoteServerException {
        return signin(blurCredentials, null, null);
    }

    /**
     * The Blur email serves as the username, and the credentials object is also passed along so
     * its extra fields are merged into the form.
     */
    public UserCredentials signin(BlurCredentials blurCredentials, String platform, String version) throws RemoteServerException {
        return signin(blurCredentials.getEmail(), blurCredentials.getPassword(), blurCredentials, platform, version);
    }

    public UserCredentials signin(String username, String password, String platform, String version) throws RemoteServerException {
        return signin(username, password, null, platform, version);
    }

    public UserCredentials signin(String username, String password, BlurCredentials blur, String platform, String version) throws RemoteServerException {
        HttpResponse response = null;
        try {
            String token = null;
            int attempts = 0;
            // Only failures caused by NoHttpResponseException are retried; any other
            // RemoteServerException stops the loop at once. A null token returned without an
            // exception also uses up an attempt. With a silent server, attempts goes 1, 2, 3 and
            // the loop exits with token still null.
            while (attempts < 3 && token == null) {
                try {
                    token = acquireToken();
                } catch (RemoteServerException e) {
                    if (e.getCause() instanceof NoHttpResponseException) {
                        Log.d(TAG, "Server didn't respond, retrying.", e);
                    } else {
                        Log.d(TAG, "Acquire token failed: ", e);
                        break;
                    }
                }
                attempts++;
            }
            if (token == null) {
                throw new RemoteServerException("Token couldn't be acquired from the remote server.");
            }
            // The scheme comes from getSecureProtocol, so it depends on debug mode.
            URI url = new URI(getSecureProtocol() + "://" + getDomain() + "/user/auth");
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("token", token);
            params.put("commit", "1");
            // A null username or password is left out of the form rather than sent as an empty
            // value.
            if (username != null) {
                params.put("username", username);
            }
            if (password != null) {
                params.put("password", password);
            }
            params.put("api", "1");
            params.put("locale", ServerAPI.getInstance().getLocaleString());

            // Blur info is copied after every fixed key, so a same-named key such as "token" or
            // "locale" takes the Blur value.
            if (blur != null) {
                Map<String, Object> blurInfo = blur.getInfo();
                for (String key : blurInfo.keySet()) {
                    params.put(key, blurInfo.get(key));
                }
            }

            Log.i(TAG, "Authenticating with url: " + url);
            HttpPost method = createFormPost(url, params);
            response = ServerAPI.getInstance().executeRequest(method, null);

            return verifyAuthenticationResponse(response, token, platform, version);
        } catch (URISyntaxException e) {
            throw new RemoteServerException("URI Syntax Exception occured: " + e.getMessage());
        } catch (IOException e) {
            if (e instanceof RemoteServerException) {
                throw (RemoteServerException) e;
            }
            throw new RemoteServerException("IO Exception occurred: " + e.getMessage());
        } finally {
            // Runs on every path, including when response is still null because the failure came
            // before the POST.
            ServerAPI.getInstance().finishResponse(response);
        }
    }

    public UserCredentials signup(boolean isMotocastID, String displayName, String email, String password, String password_confirmation) throws RemoteServerException {
        return signup(isMotocastID, displayName, email, password, password_confirmation, null, null);
    }

    public UserCredentials signup(boolean isMotocastID, String displayName, String email, String password, String password_confirmation, String platform, String version) throws RemoteServerException {
        HttpResponse response = null;
        try {
            String token = null;
            int attempts = 0;
            while (attempts < 3 && token == null) {
                try {
                    token = acquireToken();
                } catch (RemoteServerException e) {
                    if (e.getCause() instanceof NoHttpResponseException) {
                        Log.d(TAG, "Server didn't respond, retrying.", e);
                    } else {
                        Log.d(TAG, "Acquire token failed: ", e);
                        break;
                    }
                }
                attempts++;
            }

            if (token == null) {
                throw new RemoteServerException("Could not acquire a correct token");
            }

            URI url;
            Map<String, Object> params = new HashMap<String, Object>();
            // A direct account posts doubled email fields and asks for the user token secret back.
            // A MotoCast ID account posts blur_-prefixed fields to a separate endpoint.
            if (!isMotocastID) {
                params.put("commit", "true");
                params.put("name", displayName);
                params.put("new_email", email);
                params.put("new_email_confirmation", email);
                params.put("password_create", password);
                params.put("password_confirmation", password_confirmation);
                params.put("return_user_auth_token_secret", "true");
                url = new URI(getSecureProtocol() + "://" + getDomain() + "/user/api_client_create");
            } else {
                params.put("blur_name", displayName);
                params.put("blur_email", email);
                params.put("blur_password", password);
                params.put("blur_password_confirmation", password_confirmation);
                url = new URI(getSecureProtocol() + "://" + getDomain() + "/user/api_signup");
            }
            params.put("locale", ServerAPI.getInstance().getLocaleString());

            // Signed only after every field is in place, because addSignature adds token and
            // api_key and hashes the whole map; a field added afterwards would not be covered by
            // api_sig.
            addSignature(token, params);
            HttpPost method = createFormPost(url, params);
            response = ServerAPI.getInstance().executeRequest(method, null);

            return verifyAuthenticationResponse(response, token, platform, version);
        } catch (URISyntaxException e) {
            throw new RemoteServerException("URI Syntax Exception: " + e.getMessage());
        } catch (IOException e) {
            if (e instanceof RemoteServerException) {
                throw (RemoteServerException) e;
            }
            throw new RemoteServerException("IO Error encountered: " + e.getMessage());
        } finally {
            ServerAPI.getInstance().finishResponse(response);
        }
    }

    /**
     * Each String[] value becomes repeated pairs with the same name, so tags {"a","b"} posts
     * tags=a&tags=b. Null values are skipped and other values use toString. HashMap iteration
     * leaves the field order unspecified.
     */
    private static HttpPost createFormPost(URI url, Map<String, Object> params) throws UnsupportedEncodingException {
        List<NameValuePair> pairs = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String[]) {
                for (String v : (String[]) value) {
                    pairs.add(new BasicNameValuePair(entry.getKey(), v));
                }
            } else if (value != null) {
                pairs.add(new BasicNameValuePair(entry.getKey(), value.toString()));
            }
        }
        HttpPost method = new HttpPost(url);
        method.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
        return method;
    }

    public String acquireToken() throws RemoteServerException {
        Map<String, Object> params = new HashMap<String, Object>();
        // The signature covers only api_key, because that is the only entry when it is computed;
        // api_sig itself is ignored when signing.
        params.put("api_key", APIClient.ZumoCastAndroid.getKey());
        params.put("api_sig", _createSignature(params));

        Log.i(TAG, "Trying to acquire new auth token from server.");

        // Returns the token only when the JSON has a "token" key, otherwise null, which the retry
        // loops in signin and signup count as a failed attempt.
        Map<String, Object> json = ServerAPI.getInstance().getAPIResponse(null, null, null, "get_token", params);
        if (json.containsKey("token")) {
            return (String) json.get("token");
        }

        return null;
    }

    private UserCredentials verifyAuthenticationResponse(HttpResponse response, String token, String platform, String version) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        Log.i(TAG, "auth method's status code is " + statusCode);

        String resultString = null;
        if (response.getEntity() != null) {
            resultString = APIHelper.getResponseText(response.getEntity().getContent());
        }
        // A 200 with no entity is treated as a server error; for other statuses, any body present
        // is still parsed so that its error message can surface.
        if (statusCode == 200 && resultString == null) {
            throw new RemoteServerException("Server error");
        }
        Map<String, Object> json = null;
        if (response != null) {
            json = APIHelper.getResponseMap(resultString);
        }

        String usertoken = null;
        if (json != null) {
            usertoken = (String) json.get("user_auth_token_secret");

            @SuppressWarnings("unchecked")
            List<String> errors = (List<String>) json.get("errors");
            // Only the first entry is checked. When it is non-empty it is thrown before the status
            // check, so even a 200 carrying errors fails.
            if (errors != null && !errors.isEmpty() && !StringUtils.isEmpty(errors.get(0))) {
                throw new ServerValidationException(errors.get(0));
            }
        }

        UserCredentials credentials = null;
        // Only attempt to validate if the server responded with a 200
        if (statusCode == 200) {
            Log.i(TAG, "Verifying authentication...");
            credentials = verifyAuthentication(token, usertoken, platform, version);
        }
        // Null when the status was not 200 and the body had no error, or when the server did not
        // verify the token.
        return credentials;
    }

    public UserCredentials verifyAuthentication(String token, String usertoken) throws RemoteServerException {
        return verifyAuthentication(token, usertoken, null, null);
    }

    public UserCredentials verifyAuthentication(String token, String usertoken, String platform, String version) throws RemoteServerException {
        UserCredentials credentials = null;
        // A null token yields null credentials without any request.
        if (token != null) {
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("os_version", NativeHelper.getOSVersion());
            params.put("name", NativeHelper.getDeviceModel());
            params.put("locale", ServerAPI.getInstance().getLocaleString());
            // Caller values are used only when both are given; otherwise the native platform name
            // and a fixed version string are sent together.
            if (platform != null && version != null) {
                params.put("platform", platform);
                params.put("version", version);
            } else {
                params.put("platform", NativeHelper.apiPlatform());
                params.put("version", "1.1.16");
            }

            Map<String, Object> json = ServerAPI.getInstance().getAPIResponse(token, null, null, "verify_token", params);

            // A missing tokenVerified is a protocol error, while false is not an error and leaves
            // credentials null.
            Boolean tokenverified = (Boolean) json.get("tokenVerified");
            if (tokenverified != null) {
                String email = (String) json.get("email");
                String username = (String) json.get("username");

                if (tokenverified) {
                    // usertoken may be null, for example when the auth response had no
                    // user_auth_token_secret.
                    credentials = new UserCredentials(token, usertoken, email, username);
                }
            } else {
                throw new RemoteServerException("Incorrect result received for verify_token");
            }

        }
        return credentials;
    }

    // Proxy bypass is disabled
    public static boolean shouldBypassProxy(String action) {
        return false;
    }

    static public boolean shouldUseLocalServer(String action) {
        return LOCAL_SERVER_ACTIONS.contains(action);
    }

    public URI getAPIURI(LocalServerInfo localServerInfo, String action) throws RemoteServerException {
        return getAPIURI(localServerInfo, action, true);
    }

    public URI getAPIURI(LocalServerInfo localServerInfo, String action, boolean preferHTTPS)
            throws RemoteServerException {
        URI uri = null;

        // The local server is used only when info is given and the action is in
        // LOCAL_SERVER_ACTIONS: "list" with info goes local, while "get_token" always goes to the
        // domain.
        boolean canUseLocalServer = localServerInfo != null && shouldUseLocalServer(action);
        if (canUseLocalServer) {
            uri = APIHelper.constructURI(localServerInfo, action, preferHTTPS);
        } else {
            try {
                String protocol = "http";
                // preferHTTPS=false forces plain http; true defers to getSecureProtocol, which
                // gives http in debug mode.
                if (preferHTTPS) {
                    protocol = getSecureProtocol();
                }
                uri = new URI(protocol + "://" + getDomain() + "/api/" + action);
            } catch (URISyntaxException e) {
                Log.e(TAG, "URI Syntax Exception", e);
            }
        }
        Log.d(TAG, "API URI: " + uri);
        return uri;
    }

    /**
     * The token is added only when non-empty, and a null usertoken falls back to the app secret.
     * api_key is put in before signing so it is covered, while api_sig is in ignoredParams and
     * never signs itself.
     */
    public void addSignature(String token, String usertoken, Map<String, Object> opts) {
        if (StringUtils.isNotEmpty(token)) {
            opts.put("token", token);
        }
        String secret = usertoken;
        if (secret == null) {
            secret = APIClient.ZumoCastAndroid.getSecret();
        }

        opts.put("api_key", APIClient.ZumoCastAndroid.getKey());
        opts.put("api_sig", _createSignature(secret, opts));
    }

    public void addSignature(String token, Map<String, Object> opts) {
        addSignature(token, APIClient.ZumoCastAndroid.getSecret(), opts);
    }

    /**
     * Debug mode switches URLs built with this scheme to plain http.
     */
    public String getSecureProtocol() {
        return BrandSettings.isDebugMode() ? "http" : "https";
    }

    /**
     * Keys excluded from every signature. Because api_sig is among them, signing a map that
     * already holds api_sig produces the same value.
     */
    private static final Set<String> ignoredParams = new HashSet<String>() {{
        add("api_sig");
        add("action");
        add("controller");
        add("file");
        add("sig_file");
        add("only_path");
        add("jsonp");
    }};

    private String _createSignature(Map<String, Object> opts) {
        return _createSignature(APIClient.ZumoCastAndroid.getSecret(), opts);
    }

    private String _createSignature(String secret, Map<String, Object> opts) {
        return _createSignature(secret, opts, null);
    }

    /**
     * Builds the secret followed by key+value for each non-ignored key in sorted order, then
     * hashes it. For secret S and {b="2", a="1", api_sig="x"} the input is "Sa1b2". A null value
     * drops its key too.
     */
    private String _createSignature(String secret, Map<String, Object> opts, Set<String> morePossibleIgnoredParams) {
        String sig = secret;

        String[] keys = new String[opts.size()];
        keys = opts.keySet().toArray(keys);
        // Sorting fixes the order regardless of map iteration; Strings sort by UTF-16 code unit,
        // so "Z" precedes "a".
        Arrays.sort(keys);

        for (String key : keys) {
            if (!(ignoredParams.contains(key) || morePossibleIgnoredParams != null && morePossibleIgnoredParams.contains(key))) {
                Object o = valFromParameterMap(opts, key);
                if (o != null) {
                    StringBuilder s = new StringBuilder();
                    if (o instanceof List) {
                        String separator = "";
                        for (Object val : (List<?>) o) {
                            s.append(separator).append(val.toString());
                            separator = ",";
                        }
                    } else {
                        s.append(o.toString());
                    }
                    // Keys and values are joined with no separator, so list values arrive here
                    // already comma-joined, for example "x,y".
                    sig += key + s;
                }
            }
        }

        Digest digester = new Digest();
        digester.update(sig);
        return digester.toHexString();
    }

    /**
     * Each digest byte becomes two lowercase hex digits, with a leading 0 for values below 0x10,
     * so 0x0a gives "0a". The result is empty if MD5 is unavailable.
     */
    public static String md5Hex(String in) {
        String ret = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(in.getBytes());
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aDigest : digest) {
                String s = Integer.toHexString(0xFF & aDigest);
                if (s.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(s);
            }
            ret = hexString.toString();
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * Generate MD5
     */

    public static String md5Hex(File file) {
        // Reads in 4096-byte chunks so the file is never held whole; a read failure or a missing
        // MD5 algorithm both end with an empty string.
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            FileInputStream in = new FileInputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                in.close();
            }
            byte[] digest = md.digest();
            StringBuffer hexString = new StringBuffer();
            for (byte aDigest : digest) {
                String s = Integer.toHexString(0xFF & aDigest);
                if (s.length() == 1) {
                    hexString.append('0');
                }
                hexString.append(s);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (IOException e) {
        }
        return "";
    }

    /**
     * A String[] whose elements all match collapses to its first element, so {"a","a"} gives "a";
     * otherwise it becomes a List that _createSignature joins with commas.
     */
    private Object valFromParameterMap(Map<String, Object> opts, String key) {
        Object val = opts.get(key);
        Object o;

        if (val == null) {
            o = null;
        } else if (val instanceof String[]) {
            String[] vals = (String[]) val;
            if (vals.length == 1 || allEqual(vals)) {
                o = vals[0];
            } else {
                o = Arrays.asList(vals);
            }
        } else {
            o = val;
        }

        return o;
    }

    /**
     * StringUtils.equals treats two nulls as equal, so null entries compare without throwing.
     */
    private boolean allEqual(String[] vals) {
        boolean allEqual = true;

        for (String val : vals) {
            if (!StringUtils.equals(val, vals[0])) {
                allEqual = false;
                break;
            }
        }

        return allEqual;
    }

}
