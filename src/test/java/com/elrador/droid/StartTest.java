package com.elrador.droid;

import com.elrador.droid.activities.ZumoMainActivity;
import com.elrador.stubs.StandIns;
import com.elrador.stubs.StartApp;
import com.motorola.motocast.standalone.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.Socket;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The README's start reaches the first intro screen with the service bound and the proxy up. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startReachesFirstIntroScreenWithServiceAndProxy() throws Exception {
        StandIns standIns = StartApp.startStandIns();
        try {
            ZumoMainActivity main = StartApp.launch();
            assertTrue(ZumoDroid.getInstance() instanceof ZumoDroidStandalone);
            assertNotNull(main.getZumoService());
            assertNotNull(main.findViewById(R.id.now_button));
            // The connect succeeds only if something is listening on the proxy port, and a refused
            // connection throws and fails the test.
            new Socket("127.0.0.1", ZumoDroid.getInstance().getProxyPort()).close();
        } finally {
            standIns.stop();
        }
    }
}
