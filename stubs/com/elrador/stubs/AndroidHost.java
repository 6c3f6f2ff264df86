/*
 * Stand-in for the Android host (the system's part of running the app), for runs under
 * Robolectric: on a phone with its SD card mounted, it creates ZumoService as the system would on
 * the app's first bindService call and hands the service's own binder to that call, runs the main looper, and reads what the screen
 * shows (the visible texts of an activity, and a PNG of its window).
 */
package com.elrador.stubs;

import android.app.Activity;
import android.app.Application;
import android.app.TabActivity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.elrador.droid.activities.ZumoServiceConnection;
import com.elrador.droid.managers.AuthenticationManager;
import com.elrador.droid.services.ZumoService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTabHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class AndroidHost {

    private AndroidHost() {
    }

    /**
     * Creates the service and registers its binder for every bindService call of the app, as the
     * system does for a service of the app's own process.
     */
    public static ZumoService bindZumoService() {
        Application app = RuntimeEnvironment.getApplication();
        // Each run stands for a new process, whose saved settings start empty, but this JVM keeps
        // the app's statics: a sign-in that an earlier run left in memory is signed out first.
        signOut();
        // the phone's SD card, where downloads go
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
        Intent intent = new Intent(app, ZumoService.class);
        ServiceController<ZumoService> controller = Robolectric.buildService(ZumoService.class, intent).create();
        IBinder binder = controller.get().onBind(intent);
        ComponentName component = new ComponentName(app, ZumoService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(component, binder);
        // The app's binding outlives a run in this JVM (an earlier test's): the system hands a
        // binding that is still held the restarted service, as it does after a service restart.
        ZumoServiceConnection.getInstance().onServiceConnected(component, binder);
        return controller.get();
    }

    /** Ends a sign-in the run made, with the user data the app keeps for it. */
    public static void signOut() {
        if (AuthenticationManager.getInstance().isAuthenticated()) {
            AuthenticationManager.getInstance().signout();
        }
    }

    /** Installs a store app that opens market:// links. */
    public static void installMarket() {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "com.android.vending.AssetBrowserActivity";
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app.getPackageName()));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, store);
    }

    /**
     * Waits for the activity to start another one, and starts that one as the system would: its
     * class from the intent's component, created, started and resumed with that intent.
     *
     * @return the started activity, or null if none was started in time
     */
    public static Activity startNextActivity(Activity from, long timeoutMillis) {
        final ShadowActivity shadow = shadowOf(from);
        final Intent[] next = new Intent[1];
        idleUntil(timeoutMillis, () -> (next[0] = shadow.getNextStartedActivity()) != null);
        return next[0] == null ? null : start(next[0]);
    }

    /** Starts the activity an intent names, as the system would. */
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No activity for " + intent, e);
        }
    }

    /**
     * Starts the activity of the tab host's current tab, as the platform's LocalActivityManager
     * does (Robolectric's TabHost only keeps the tab's intent).
     */
    public static Activity startCurrentTab(TabActivity tabs) {
        TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs.getTabHost())).getCurrentTabSpec();
        return start(((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent());
    }

    /** Runs the main looper's tasks that are due within the given time. */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Idles the main looper in small steps until the condition holds or the time is up. */
    public static boolean idleUntil(long timeoutMillis, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return true;
    }

    /** The texts of the shown text views (buttons and edit fields included) of the activity. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<String>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                texts.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /** Draws the activity's window into a PNG file. */
    public static void savePng(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        OutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
