/*
 * Robolectric tests of ZumoMainActivity built straight through an ActivityController instead of
 * StartApp, so no StandIns are needed. Before each test the service is bound and the activity is
 * taken through create, start and resume; afterwards it is paused, stopped and destroyed. Every
 * test first idles 1300 ms to get past the splash, then steps through the intro, create-account
 * and legal screens by clicking their buttons. The tests check the terms of service that the legal
 * step opens, and that a recreation keeps the sign-up view while back keys walk the screens in
 * reverse.
 */
package com.elrador.droid.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

import com.elrador.api.R;
import com.elrador.stubs.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The start of the app as the launcher opens it: the splash, then the first intro screen, and the
 * terms of service reached from the legal step of sign-up, and the back key walking back.
 */
@RunWith(RobolectricTestRunner.class)
public class ZumoMainActivityTest {

    private ActivityController<ZumoMainActivity> controller;

    @Before
    public void setUp() {
        // Bound before buildActivity and setup run the activity's lifecycle.
        AndroidHost.bindZumoService();
        controller = Robolectric.buildActivity(ZumoMainActivity.class).setup();
    }

    @After
    public void tearDown() {
        // Ends the lifecycle of whichever instance the controller holds, which after recreate() is
        // the new one.
        controller.pause().stop().destroy();
    }

    @Test
    public void showsTheSplashThenTheFirstIntroScreen() {
        ZumoMainActivity activity = controller.get();
        assertNotNull(activity.findViewById(R.id.main_image));
        // Right after setup only the splash is shown; the intro's button does not exist yet.
        assertNull(activity.findViewById(R.id.now_button));

        // Idles the main looper long enough for the splash to give way to the first intro screen.
        AndroidHost.idle(1300);

        Button now = (Button) activity.findViewById(R.id.now_button);
        assertNotNull(now);
        assertEquals(activity.getString(R.string.motoconnect_intro_setup_now), now.getText().toString());
        assertNull(activity.findViewById(R.id.main_image));
    }

    @Test
    public void legalStepOpensTheTermsOfService() throws Exception {
        ZumoMainActivity activity = controller.get();
        AndroidHost.idle(1300);
        activity.findViewById(R.id.now_button).performClick();
        activity.findViewById(R.id.create_id_button).performClick();

        Button next = (Button) activity.findViewById(R.id.next_button);
        // The next button is disabled until the terms checkbox is ticked.
        assertFalse(next.isEnabled());
        activity.findViewById(R.id.checkbox).performClick();
        assertTrue(next.isEnabled());

        TextView tosLink = (TextView) activity.findViewById(R.id.tos_text);
        // Collects every ClickableSpan over the whole text; the first one leads to the terms of
        // service.
        ClickableSpan[] links = ((Spannable) tosLink.getText()).getSpans(0, tosLink.length(), ClickableSpan.class);
        links[0].onClick(tosLink);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegalTextActivity.class.getName(), started.getComponent().getClassName());

        // Built from the started intent, so the legal activity receives whatever extras the link
        // put in it.
        LegalTextActivity legal = Robolectric.buildActivity(LegalTextActivity.class, started).setup().get();
        InputStream terms = legal.getAssets().open("tos/tos.silent.en.US.txt");
        // The \A delimiter matches only at the start of input, so next() returns the whole asset
        // as one token; an empty file would throw NoSuchElementException.
        String expected = new Scanner(terms, "UTF-8").useDelimiter("\\A").next();
        TextView text = (TextView) legal.findViewById(R.id.subtitle_text);
        assertEquals(expected, text.getText().toString());
    }

    @Test
    public void nextOpensTheSignUpViewWhichARecreationKeepsAndBackWalksBackToTheFirstIntroScreen() {
        ZumoMainActivity activity = controller.get();
        AndroidHost.idle(1300);
        activity.findViewById(R.id.now_button).performClick();
        activity.findViewById(R.id.create_id_button).performClick();
        activity.findViewById(R.id.checkbox).performClick();
        activity.findViewById(R.id.next_button).performClick();
        assertNotNull(activity.findViewById(R.id.signup_name_edit));

        // The sign-up view must be restored on the new instance, so the screen state is saved and
        // restored across recreation.
        activity = controller.recreate().get(); // as a rotation does
        // Lets restoring work posted during recreation run.
        AndroidHost.idle(100);
        assertNotNull(activity.findViewById(R.id.signup_name_edit));

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Each back press that the activity handles returns true and steps one screen back:
        // sign-up, then legal (checkbox), then create-account, then the intro.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNotNull(activity.findViewById(R.id.checkbox));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNotNull(activity.findViewById(R.id.create_id_button));
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertNotNull(activity.findViewById(R.id.now_button));
        // Back on the first intro screen the activity still stays open.
        assertFalse(activity.isFinishing());
    }
}
