/*
 * Robolectric tests that drive ZumoMainActivity through sign-in, with StandIns started before each
 * test and stopped after it. The successful path signs in through StartApp.signIn and checks the
 * tabs, the service's authentication, the stored credentials and the signed-in broadcast. It then
 * logs out through the Files tab's menu and follows the restart back to the intro screen. Both
 * failure tests go through failedSignIn, which fills the form, waits for the app's alert and
 * returns its text; the offline test first stops the StandIns so the request finds nothing to
 * answer it.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elrador.api.R;
import com.elrador.configuration.UserSettings;
import com.elrador.droid.ZumoDroid;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * Sign in from the launcher's sign-in view against the account stand-in, its failures (a wrong
 * password, no connection), and sign out from the tabs' menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** MenuManager's id of the Logout (change user) item. */
    private static final int LOGOUT_MENU_ITEM = 4;

    /**
     * Started in setUp and stopped in tearDown; the offline test also stops it itself before
     * signing in.
     */
    private StandIns standIns;
    private ZumoMainActivity main;

    @Before
    public void setUp() throws Exception {
        // The StandIns are started before the app is launched.
        standIns = StartApp.startStandIns();
        main = StartApp.launch();
    }

    @After
    public void tearDown() {
        standIns.stop();
    }

    @Test
    public void signInOpensTheTabsAndLogoutReturnsToTheStart() throws Exception {
        TabActivity tabs = StartApp.signIn(main, StartApp.DEMO_EMAIL, StartApp.DEMO_PASSWORD);
        ShadowTabHost host = Shadow.extract(tabs.getTabHost());
        // Each ActivityType value, in declaration order, becomes true when the tab host has a spec
        // tagged with its name, so the expected list says that only the third type has no tab.
        assertEquals(Arrays.asList(true, true, false, true), Arrays.stream(ZumoTabActivity.ActivityType.values())
                .map(type -> host.getSpecByTag(type.name()) != null).collect(Collectors.toList())); // Files, Music, Videos: no photo metadata, no Photos tab
        assertTrue(main.getZumoService().isAuthenticated());
        assertEquals(StartApp.DEMO_EMAIL, UserSettings.getCredentials().getEmail());
        // Scans every intent the application broadcast during the test; the false default for the
        // extra keeps intents without it from matching.
        assertTrue(shadowOf(ZumoDroid.getInstance()).getBroadcastIntents().stream().anyMatch(i -> i.getBooleanExtra(
                "com.elrador.droid.status.signedIn", false)
                && i.getAction().equals(ZumoDroid.getInstance().getSigninStatusChangedNotification())));

        Activity files = AndroidHost.startCurrentTab(tabs);
        // The Logout item only opens a confirmation dialog; its positive button performs the
        // logout.
        shadowOf(files).clickMenuItem(LOGOUT_MENU_ITEM);
        AlertDialog logout = ShadowAlertDialog.getLatestAlertDialog();
        logout.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the logout run before the credentials are checked.
        AndroidHost.idle(100);

        assertNull(UserSettings.getCredentials());
        // The restart is recorded on the application's shadow, not the tab activity's.
        Intent restart = shadowOf(ZumoDroid.getInstance()).getNextStartedActivity();
        assertEquals(ZumoMainActivity.class.getName(), restart.getComponent().getClassName());
        ZumoMainActivity again = (ZumoMainActivity) AndroidHost.start(restart);
        // The same 1300 ms that the splash needs in ZumoMainActivityTest before now_button exists.
        AndroidHost.idle(1300);
        assertNotNull(again.findViewById(R.id.now_button));
    }

    @Test
    public void wrongPasswordShowsTheServiceMessage() throws Exception {
        assertEquals("Invalid e-mail or password.", failedSignIn(StartApp.DEMO_EMAIL, "not-the-password"));
        assertFalse(main.getZumoService().isAuthenticated());
    }

    @Test
    public void noConnectionShowsTheOfflineDialog() {
        // With the StandIns stopped, the request cannot be answered; the expected text is the
        // string resource formatted with the app's name.
        standIns.stop();
        assertEquals(main.getString(R.string.dialog_signin_no_connection_message, ZumoDroid.getInstance().getAppName()),
                failedSignIn(StartApp.DEMO_EMAIL, StartApp.DEMO_PASSWORD));
    }

    /** Signs in on the sign-in view and returns the message of the alert that the app shows. */
    private String failedSignIn(String email, String password) {
        // From the intro screen, now_button and then signin_button lead to the sign-in form.
        StartApp.click(main, R.id.now_button);
        StartApp.click(main, R.id.signin_button);
        ((EditText) main.findViewById(R.id.signin_email_edit)).setText(email);
        ((EditText) main.findViewById(R.id.signin_password_edit)).setText(password);
        StartApp.click(main, R.id.signin_confirm_button);
        // ProgressDialog extends AlertDialog, so the second condition skips the progress dialog
        // shown during the request and waits, for up to 30 s, for the alert that follows it.
        assertTrue(AndroidHost.idleUntil(30000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        // A failed sign-in must not start any activity.
        assertNull(shadowOf(main).getNextStartedActivity());
        // String.valueOf turns the CharSequence message into a String, or into "null" if the alert
        // has no message.
        return String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }
}
