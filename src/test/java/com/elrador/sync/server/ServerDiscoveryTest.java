package com.elrador.sync.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.TabActivity;

import com.elrador.local.server.LocalServer;
import com.elrador.stubs.AndroidHost;
import com.elrador.stubs.HomeServerStub;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

/**
 * After sign-in the account service's list of home servers is saved, the server is pinged on its
 * LAN host and the Files tab's root shows it online; its going offline reaches the Files screen
 * through the online-status broadcast; a server added to the account and pushed by the service
 * shows in the open root.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerDiscoveryTest {

    private StandIns standIns;
    private Activity files;

    @Before
    public void setUp() throws Exception {
        standIns = StartApp.startStandIns();
        TabActivity tabs = StartApp.signIn();
        assertNotNull(tabs);
        files = AndroidHost.startCurrentTab(tabs);
    }

    @After
    public void tearDown() {
        AndroidHost.signOut();
        standIns.stop();
    }

    @Test
    public void signInFindsTheHomeServerOnItsLanHost() {
        assertTrue(shows(standIns.getHomeServer().getName(), "Online"));

        LocalServer server = LocalServer.getByServerId(standIns.getHomeServer().getServerId());
        assertNotNull(server);
        assertTrue(server.getServerInfo().isOnline());
        assertEquals(standIns.getHomePort(), server.getServerInfo().getOptimalConnection().getPort());
        assertEquals(standIns.getHomeServer().getHost(), server.getServerInfo().getOptimalConnection().getHost());
    }

    @Test
    public void serverGoingOfflineReachesTheFilesScreen() {
        assertTrue(shows(standIns.getHomeServer().getName(), "Online"));
        standIns.getHomeServer().stop();

        new LocalServerConnectionCheckTask(LocalServer.getByServerId(standIns.getHomeServer().getServerId())).enqueue();

        assertTrue(shows(standIns.getHomeServer().getName(), "Offline"));
    }

    @Test
    public void serverAddedToTheAccountIsPushedIntoTheOpenRoot() throws Exception {
        assertTrue(shows(standIns.getHomeServer().getName(), "Online"));
        HomeServerStub garage = new HomeServerStub(Files.createTempDirectory("garage").toFile(), "Garage Mini", 0);
        garage.start();
        try {
            assertTrue(AndroidHost.idleUntil(20000, () -> standIns.getAccountService().getSubscriberCount() == 1));
            standIns.getAccountService().addHomeServer(garage);
            standIns.getAccountService().push(Collections.<String, Object>singletonMap("command", "local_server_refresh"));
            assertTrue(shows("Garage Mini", "Online"));
        } finally {
            garage.stop();
        }
    }

    /** Waits until the Files screen shows the texts one after the other. */
    private boolean shows(String name, String status) {
        return AndroidHost.idleUntil(30000, () -> {
            List<String> texts = AndroidHost.visibleTexts(files);
            int at = texts.indexOf(name);
            return at >= 0 && at + 1 < texts.size() && texts.get(at + 1).equals(status);
        });
    }
}
