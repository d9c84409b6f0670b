/*
 * This test follows NetworkStateService through the main screen's life: MainActivity starts it, a
 * connectivity broadcast makes it find the KT03 again, and destroying MainActivity stops it.
 * Robolectric only records the start request, so the test builds and runs the service itself from
 * the recorded intent. Constant.SN and Constant.VERSION are static and are cleared before the
 * broadcast, so the wait that follows can only pass on values written again.
 */
package com.valnofen.kt03.service;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.Home;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network-state service that lives with the main screen. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStateServiceTest {
    private static final long WAIT = 15000;

    @Before
    public void setUp() throws Exception {
        Home.start("HomeWiFi");
    }

    @After
    public void tearDown() throws Exception {
        Home.stopPolling();
    }

    @Test
    public void startsWithMainFindsTheKT03AgainWhenTheNetworkChangesAndStopsWithMain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Home.logInWithDevice(StandIn.HOST);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The first service start the activity recorded must be this service; its intent is then
        // used to create the service and call startCommand with flags 0 and start id 1.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NetworkStateService.class.getName(), started.getComponent().getClassName());
        ServiceController<NetworkStateService> service = Robolectric.buildService(NetworkStateService.class, started).create().startCommand(0, 1);

        // the KT03 got a new firmware while the phone was away; the phone comes back to the home Wi-Fi
        StandIn.get("/stand-in/set?version=103");
        // With both statics cleared, the await passes only once a fresh lookup sets SN to Home.SN
        // and VERSION to 103.
        Constant.SN = null;
        Constant.VERSION = 0;
        StandIn.wifi("HomeWiFi");
        // The broadcast goes out to the whole application, the same way the system reports a
        // network change.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(StandIn.await(() -> Home.SN.equals(Constant.SN) && Constant.VERSION == 103, WAIT));
        // The new version must also appear in StandIn's state, not only in Constant.
        assertTrue(StandIn.await(() -> Home.standInHas("\"version\":\"103\""), WAIT));

        // Destroying the activity must leave a stop request for this service; service.destroy then
        // ends the instance built by hand above.
        main.pause().stop().destroy();
        assertEquals(NetworkStateService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
    }
}
