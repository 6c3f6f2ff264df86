package com.elrador.api.authentication;

import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.exceptions.RemoteServerException;
import com.elrador.remote.Authentication;

/**
 * Process-wide facade of the account service for the app's managers: sign in, sign up and verify
 * stored credentials. Each call returns the credentials the service confirmed, or null when it did
 * not confirm them; a ServerValidationException carries the service's message for the user.
 */
public class AuthenticationService {
    private static AuthenticationService instance;

    private AuthenticationService() {
    }

    public static synchronized AuthenticationService getInstance() {
        if (instance == null) {
            instance = new AuthenticationService();
        }
        return instance;
    }

    /**
     * Asks the service whether the stored session token is still valid.
     *
     * @return credentials for the token when it is verified, otherwise null
     */
    public UserCredentials verifyCredentials(UserCredentials credentials, String platform, String version)
            throws RemoteServerException {
        if (credentials == null) {
            return null;
        }
        return Authentication.getInstance().verifyAuthentication(credentials.getToken(),
                credentials.getUserAuthSecret(), platform, version);
    }

    public UserCredentials authenticateUser(String email, String password, String platform, String version)
            throws RemoteServerException {
        return Authentication.getInstance().signin(email, password, platform, version);
    }

    /**
     * Signs in with the e-mail and password of the blur credentials; their extra fields go along
     * with the request.
     */
    public UserCredentials authenticateUser(BlurCredentials credentials, String platform, String version)
            throws RemoteServerException {
        return Authentication.getInstance().signin(credentials, platform, version);
    }

    /**
     * @param isMotoId true to create the account through the blur sign-up, false for a plain
     *            account
     */
    public UserCredentials registerUser(boolean isMotoId, String name, String email, String password,
            String passwordConfirm, String platform, String version) throws RemoteServerException {
        return Authentication.getInstance().signup(isMotoId, name, email, password, passwordConfirm, platform,
                version);
    }
}
