/*
 * Robolectric tests of the sign-up form, each with its own StandIns. setUp launches the app and
 * goes from the intro through the create-account and legal steps, so every test starts on the
 * form. signUp fills its four fields and taps confirm without waiting, and each test then waits
 * for its own outcome. tearDown signs out before stopping the StandIns.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Sign up on the launcher's sign-up view against the account stand-in: the new account's welcome,
 * and the service's refusal of a mismatched password confirmation.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    private StandIns standIns;
    private ZumoMainActivity main;

    @Before
    public void setUp() throws Exception {
        standIns = StartApp.startStandIns();
        main = StartApp.launch();
        StartApp.click(main, R.id.now_button);
        StartApp.click(main, R.id.create_id_button);
        // Ticking the checkbox enables next_button, which stays disabled until then.
        StartApp.click(main, R.id.checkbox);
        StartApp.click(main, R.id.next_button);
    }

    @After
    public void tearDown() {
        // Signs out while the StandIns still run, and only then stops them.
        AndroidHost.signOut();
        standIns.stop();
    }

    @Test
    public void signUpShowsTheWelcomeWithTheUsersName() throws Exception {
        signUp("Ada Lovelace", "ada@example.com", "analytical", "analytical");

        // Waits until the form's name field is gone and the title of the next view is present,
        // since either condition alone could hold on an intermediate screen.
        assertTrue(AndroidHost.idleUntil(30000, () -> main.findViewById(R.id.signup_name_edit) == null
                && main.findViewById(R.id.title_text) != null));
        TextView title = (TextView) main.findViewById(R.id.title_text);
        // Only the first word of the name entered appears: "Ada Lovelace" gives "Welcome, Ada!".
        assertEquals("Welcome, Ada!", title.getText().toString());
        assertTrue(main.getZumoService().isAuthenticated());
        assertEquals("ada@example.com", main.getZumoService().getUserEmail());
    }

    @Test
    public void mismatchedConfirmationShowsTheServiceMessage() throws Exception {
        // Password and confirmation differ by one trailing letter; the test expects the message
        // returned for that, not a check on the form.
        signUp("Ada Lovelace", "ada@example.com", "analytical", "analytic");

        // ProgressDialog is itself an AlertDialog, so the progress dialog is excluded and the wait
        // ends only at the alert that follows it.
        assertTrue(AndroidHost.idleUntil(30000, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)));
        Dialog failure = ShadowDialog.getLatestDialog();
        assertEquals("Password doesn't match confirmation.", String.valueOf(shadowOf((AlertDialog) failure).getMessage()));
        assertFalse(main.getZumoService().isAuthenticated());
    }

    /**
     * Sets name, e-mail, password and confirmation on the form, then taps confirm; callers must be
     * on the sign-up view.
     */
    private void signUp(String name, String email, String password, String confirmation) {
        ((EditText) main.findViewById(R.id.signup_name_edit)).setText(name);
        ((EditText) main.findViewById(R.id.signup_email_edit)).setText(email);
        ((EditText) main.findViewById(R.id.signup_password_edit)).setText(password);
        ((EditText) main.findViewById(R.id.signup_reenter_password_edit)).setText(confirmation);
        StartApp.click(main, R.id.signup_confirm_button);
    }
}
