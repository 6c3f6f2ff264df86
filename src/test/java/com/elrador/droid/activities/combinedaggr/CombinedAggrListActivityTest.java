package com.elrador.droid.activities.combinedaggr;

import static com.elrador.stubs.StartApp.names;
import static com.elrador.stubs.StartApp.open;
import static com.elrador.stubs.StartApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.TabActivity;
import android.content.Intent;
import android.view.KeyEvent;

import com.elrador.api.ZumoServer;
import com.elrador.droid.managers.ZumoManager;
import com.elrador.file.CombinedAggregateNode;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.elrador.sync.media.CombinedAggregateSyncTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The Videos tab as it is when the application syncs combined aggregates (a debug setting this
 * program keeps off): CombinedAggrListActivity over the home server's folders of photos and videos.
 */
@RunWith(RobolectricTestRunner.class)
public class CombinedAggrListActivityTest {

    @Test
    public void listsAggregatesOpensNodesAndGoesBack() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            TabActivity tabs = StartApp.signIn();
            // what ZumoTabActivity and LocalServerConnectionCheckTask do with the setting on
            CombinedAggrListActivity list = (CombinedAggrListActivity) AndroidHost.start(new Intent(tabs, CombinedAggrListActivity.class));
            ZumoServer server = ZumoManager.getInstance().getServerById(standIns.getHomeServer().getServerId());
            new CombinedAggregateSyncTask(server, false).enqueue();
            waitFor(list, "Videos"); // the sync's broadcast refreshes the open root
            assertEquals(Arrays.asList("Photos", "Videos"), names(list));

            open(list, "Photos");
            waitFor(list, "Beach.png");
            list.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            waitFor(list, "Videos");
            assertEquals("Videos and photos", list.getTitle().toString());

            // a reset while the server is online keeps what it fetches afresh
            new CombinedAggregateSyncTask(server, true).execute();
            assertEquals(2, CombinedAggregateNode.getSuperRoot().getNumChildren());
        } finally {
            standIns.stop();
        }
    }
}
