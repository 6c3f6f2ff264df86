/*
 * Holds the current user's credentials in a lazily created singleton, loaded from UserSettings
 * when the instance is built. Sign-in and sign-up ask AuthenticationService for credentials, keep
 * whatever it returns in memory, and persist them to UserSettings only when the result is
 * non-null. isAuthenticated is only a null check on the held credentials, while verifyCredentials
 * asks the server again. Sign-out clears the stored credentials, then wipes user data through
 * InitializationManager, and only then drops the in-memory copy.
 */
package com.elrador.droid.managers;

import android.util.Log;

import com.elrador.api.authentication.AuthenticationService;
import com.elrador.api.authentication.UserCredentials;
import com.elrador.api.authentication.blur.BlurCredentials;
import com.elrador.configuration.BuildSettings;
import com.elrador.configuration.UserSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.exceptions.RemoteServerException;

public class AuthenticationManager {
    private static final String TAG = AuthenticationManager.class.getSimpleName();
    private static final String PLATFORM = "Android";

    /**
     * Created on the first getInstance call; getInstance is synchronized on the class, so
     * concurrent first calls build only one instance.
     */
    private static AuthenticationManager instance;
    /**
     * Null means not signed in; replaced by every signin and signup call and set to null by
     * signout.
     */
    private UserCredentials credentials;

    private AuthenticationManager() {
        credentials = UserSettings.getCredentials();
    }

    public static synchronized AuthenticationManager getInstance() {
        if (instance == null) {
            instance = new AuthenticationManager();
        }
        return instance;
    }

    /**
     * Makes no server call and returns false when nothing is held; otherwise returns true if the
     * service hands back non-null credentials, which are discarded, so the held credentials are
     * never replaced here.
     */
    public boolean verifyCredentials() throws RemoteServerException {
        boolean verified = false;

        if (credentials != null) {
            UserCredentials tmpCredentials = AuthenticationService.getInstance().verifyCredentials(credentials,
                    PLATFORM, ZumoDroid.getAppVersion());
            verified = tmpCredentials != null;
        }
        return verified;
    }

    public boolean isAuthenticated() {
        return credentials != null;
    }

    /**
     * The field is overwritten before the check, so a failed attempt that yields null leaves the
     * manager unauthenticated in memory while UserSettings keeps its previous value.
     */
    public synchronized boolean signin(String email, String password) throws RemoteServerException {
        // get the credentials regardless of the session ID and being logged in
        // so we can check the status
        credentials = AuthenticationService.getInstance().authenticateUser(email, password, PLATFORM,
                ZumoDroid.getAppVersion());

        boolean isAuthenticated;
        isAuthenticated = isAuthenticated();

        if (isAuthenticated) {
            UserSettings.setCredentials(credentials);
        }

        return isAuthenticated;
    }

    public synchronized boolean signin(BlurCredentials blurCredentials) throws RemoteServerException {
        boolean isAuthenticated;
        if (BuildSettings.disableBlurCredentials()) {
            // Falls back to plain email and password; the nested synchronized call re-enters the
            // same instance lock.
            isAuthenticated = signin(blurCredentials.getEmail(), blurCredentials.getPassword());
        } else {
            credentials = AuthenticationService.getInstance().authenticateUser(blurCredentials, PLATFORM,
                    ZumoDroid.getAppVersion());

            isAuthenticated = isAuthenticated();

            if (isAuthenticated) {
                UserSettings.setCredentials(credentials);
            }
        }
        return isAuthenticated;
    }

    /**
     * Not synchronized, unlike signin and signup.
     */
    public void signout() {
        Log.w(TAG, "Clearing all user data");
        UserSettings.clearCredentials();
        InitializationManager.clearUserData();
        credentials = null;
    }

    public synchronized boolean signup(String name, String email, String password, String passwordConfirm)
            throws RemoteServerException {
        boolean isAuthenticated;
        // The first argument is the inverse of the disable flag, so registration takes the same
        // blur or plain path that signin(BlurCredentials) would.
        credentials = AuthenticationService.getInstance().registerUser(!BuildSettings.disableBlurCredentials(),
                name, email, password, passwordConfirm, PLATFORM, ZumoDroid.getAppVersion());

        isAuthenticated = isAuthenticated();

        if (isAuthenticated) {
            UserSettings.setCredentials(credentials);
        }

        return isAuthenticated;
    }

    public UserCredentials getCredentials() {
        return credentials;
    }
}
