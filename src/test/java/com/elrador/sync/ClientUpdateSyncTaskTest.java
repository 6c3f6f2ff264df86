/*
 * Checks that a required client update found after sign-in appears as a dialog on the Files list.
 * StandIns offers version 1.2 as the latest and 1.1 as the minimum. The test signs in and waits
 * until UpdateSettings holds update info, and only then starts the current tab. It then checks the
 * title and the single button of the newest alert dialog. StandIns are stopped in the finally
 * block even when an assertion fails.
 */
package com.elrador.sync;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.widget.Button;

import com.elrador.configuration.UpdateSettings;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.SampleFolder;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The stand-in offers a newer, required version: the Files list shows the update dialog. */
@RunWith(RobolectricTestRunner.class)
public class ClientUpdateSyncTaskTest {

    @Test
    public void requiredUpdateShowsDialogOnFileList() throws Exception {
        StandIns.Options options = new StandIns.Options();
        options.latestClientVersion = "1.2";
        options.minimumClientVersion = "1.1";
        StandIns standIns = StartApp.startStandIns(SampleFolder.create(), options);
        try {
            AndroidHost.installMarket();
            TabActivity tabs = StartApp.signIn();
            // The update info arrives asynchronously after sign-in. The assertion fails if it is
            // still null after 20000 ms.
            assertTrue(AndroidHost.idleUntil(20000, () -> UpdateSettings.getUpdateInfo() != null));
            // The tab is started only after the info is stored, so the list screen can find it
            // when it is shown.
            AndroidHost.startCurrentTab(tabs);
            // Robolectric returns the most recently created AlertDialog here, or null if none was
            // created, hence the null check below.
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog != null && dialog.isShowing());
            assertEquals("Update available", shadowOf(dialog).getTitle().toString());
            // required: the one action button, no cancel
            Button update = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
            assertEquals("Update", update.getText().toString());
        } finally {
            standIns.stop();
        }
    }
}
