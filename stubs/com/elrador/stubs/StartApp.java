/*
 * The start of the program under its host here, Robolectric (run it with the README's start
 * command). It starts the stand-ins of the remote servers on loopback over a sample folder that it
 * makes, points the app at them through its settings (system properties), and then does only the
 * host's part: the application is the project's own (from the manifest), the service is bound with
 * its own binder, the launcher activity is started and the main looper is run. What each screen
 * shows is printed, and drawn into target/start/ as PNG files.
 */
package com.elrador.stubs;

import android.app.Activity;
import android.app.ListActivity;
import android.app.TabActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.elrador.api.interfaces.ZumoFileBase;
import com.elrador.droid.activities.ZumoMainActivity;
import com.motorola.motocast.standalone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    public static final String DEMO_NAME = "Demo User";
    public static final String DEMO_EMAIL = "demo@example.com";
    public static final String DEMO_PASSWORD = "demo-password";

    private static int screens;

    /** Starts the stand-ins over a new sample folder, with the demo account, and points the app at them. */
    public static StandIns startStandIns() throws IOException {
        return startStandIns(SampleFolder.create(), new StandIns.Options());
    }

    /** Starts the stand-ins over the folder, with the demo account, and points the app at them. */
    public static StandIns startStandIns(File folder, StandIns.Options options) throws IOException {
        StandIns standIns = StandIns.start(folder, options);
        standIns.getAccountService().addAccount(DEMO_NAME, DEMO_EMAIL, DEMO_PASSWORD);
        standIns.applyToSystemProperties();
        return standIns;
    }

    /** Binds the service as the host does and launches the launcher activity past its splash. */
    public static ZumoMainActivity launch() {
        AndroidHost.bindZumoService();
        ZumoMainActivity main = Robolectric.buildActivity(ZumoMainActivity.class).setup().get();
        show("splash", main);
        AndroidHost.idle(1300);
        return main;
    }

    /**
     * Signs in on the launcher's sign-in view as a user would (the view is opened if another intro
     * view is shown) and starts the tab activity that the app then starts.
     *
     * @return the tab activity, or null if the app started none within 30 s
     */
    public static TabActivity signIn(ZumoMainActivity main, String email, String password) {
        if (main.findViewById(R.id.signin_email_edit) == null) {
            click(main, R.id.now_button);
            click(main, R.id.signin_button);
        }
        ((EditText) main.findViewById(R.id.signin_email_edit)).setText(email);
        ((EditText) main.findViewById(R.id.signin_password_edit)).setText(password);
        click(main, R.id.signin_confirm_button);
        return (TabActivity) AndroidHost.startNextActivity(main, 30000);
    }

    /** Launches the app and signs in with the demo account (see signIn). */
    public static TabActivity signIn() {
        return signIn(launch(), DEMO_EMAIL, DEMO_PASSWORD);
    }

    /** Prints the visible texts of the activity and draws it into target/start/. */
    public static void show(String what, Activity activity) {
        System.out.println("[screen] " + what + " (" + activity.getClass().getSimpleName() + "): "
                + AndroidHost.visibleTexts(activity));
        File png = new File("target/start/" + (++screens) + "-" + what.replace(' ', '-') + ".png");
        try {
            Files.createDirectories(png.getParentFile().toPath());
            AndroidHost.savePng(activity, png);
            System.out.println("[screen] drawn into " + png.getPath());
        } catch (IOException | RuntimeException e) {
            System.out.println("[screen] not drawn: " + e);
        }
    }

    @Test
    public void start() throws Exception {
        if (Boolean.getBoolean("start.log")) {
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        StandIns standIns = startStandIns();
        System.out.println("[start] stand-ins: account service and push channel on " + standIns.getDomain()
                + " (push " + standIns.getPushPort() + "), home media server on 127.0.0.1:" + standIns.getHomePort());
        try {
            ZumoMainActivity main = launch();
            show("intro 1", main);
            click(main, R.id.now_button);
            show("intro 2", main);
            click(main, R.id.signin_button);
            show("sign in", main);
            TabActivity tabs = signIn(main, DEMO_EMAIL, DEMO_PASSWORD);
            if (tabs == null) {
                show("not signed in", main);
                return;
            }
            Activity files = AndroidHost.startCurrentTab(tabs);
            AndroidHost.idle(3000);
            show("files", files);
        } finally {
            standIns.stop();
        }
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        view.performClick();
        AndroidHost.idle(100);
    }

    /** The names of the files (folders, videos, ...) a list shows, row by row. */
    public static List<String> names(ListActivity activity) {
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < activity.getListView().getAdapter().getCount(); i++) {
            ZumoFileBase file = (ZumoFileBase) activity.getListView().getAdapter().getItem(i);
            names.add(file == null ? null : file.getFileName());
        }
        return names;
    }

    public static void waitFor(ListActivity activity, String name) {
        assertTrue(name + " not in " + names(activity), AndroidHost.idleUntil(20000, () -> names(activity).contains(name)));
    }

    /** Taps the row once it is listed. */
    public static void open(ListActivity activity, String name) {
        waitFor(activity, name);
        ListView list = activity.getListView();
        int position = names(activity).indexOf(name);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        AndroidHost.idle(100);
    }
}
