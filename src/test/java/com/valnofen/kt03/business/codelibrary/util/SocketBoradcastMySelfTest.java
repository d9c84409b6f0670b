/*
 * Tests rediscovery of the KT03 after a local reading fails, and the cloud link that follows.
 * readFromTheStoredAddress stores the device at Kt03Net.NOWHERE with a given serial, clears the
 * Constant statics and asks KT03Module for the air index; the failure message is caught and
 * checked. The app then probes the LAN: an answer whose serial matches the stored one is written
 * back to the stored record and the statics and linked for user demo, while a different serial is
 * refused and probed again, five times at most. Two smaller tests cover KT03ConnectTask's single
 * report and an SSID containing an ampersand.
 */
package com.valnofen.kt03.business.codelibrary.util;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.connectconfiguration.Kt03Net;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.task.kt03.KT03ConnectTask;
import com.valnofen.kt03.business.net.NetKT03Module;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A failed local reading makes the app look for its KT03 on the LAN again and re-link it. */
@RunWith(RobolectricTestRunner.class)
public class SocketBoradcastMySelfTest {
    /**
     * Written on the callback's thread and read by the waiting test, hence atomic.
     */
    private final AtomicReference<String> failure = new AtomicReference<>();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        StandIn.logIn("demo", "654321");
        // a reading from before, so the failed fetch below is the only one
        SPManager.getInstance().setKT03AirIndex("{\"voc\":\"1\",\"co2\":\"650\",\"pm25\":\"35\"}");
    }

    /** The local reading fails: the KT03 is no longer at the stored address. */
    private void readFromTheStoredAddress(String storedSn) {
        Kt03Net.storeDevice(Kt03Net.NOWHERE, storedSn);
        Constant.URL_KT03 = Kt03Net.NOWHERE;
        // Cleared so any value seen afterwards comes from rediscovery, not from the test.
        Constant.SN = null;
        Constant.VERSION = 0;
        Constant.SSID = null;
        // Forces the local path, so the reading goes to the stored address.
        Constant.isLocalNet = true;
        KT03Module.getInstance().getAirIndex(new KT03Module.OnPostListener<Object>() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public void onFailure(String err) {
                failure.set(err);
            }
        });
        // Waits for the callback, then checks the exact message.
        assertTrue(StandIn.await(() -> failure.get() != null, 15000));
        assertEquals("连接失败，找不到KT03设备", failure.get());
    }

    @After
    public void tearDown() {
        Kt03Net.restoreDefaults();
    }

    @Test
    public void kt03WithTheStoredSnIsFoundAgainAndRelinked() {
        readFromTheStoredAddress("KT03A1B2C3");
        // The stored ip returning to HOST marks the rediscovery; the statics then hold the
        // device's serial, version 101 and the current SSID.
        assertTrue(StandIn.await(() -> StandIn.HOST.equals(Kt03Net.stored().get("ip").getAsString()), 15000));
        Kt03Net.assertFoundStoredAndLinked("demo");
        assertEquals(StandIn.HOST, Constant.URL_KT03);
        assertEquals("KT03A1B2C3", Constant.SN);
        assertEquals(101, Constant.VERSION);
        assertEquals("HomeWiFi", Constant.SSID);
    }

    @Test
    public void kt03WithAnotherSnIsNotTaken() {
        readFromTheStoredAddress("KT03Z9Y8X7");
        // the answer of the KT03 is refused and the probe goes out again
        assertTrue(StandIn.await(() -> Kt03Net.state().get("probes").getAsInt() >= 2, 15000));
        // While the serials differ nothing is taken: stored address, URL_KT03 and serial stay as
        // set, and no link exists.
        assertEquals(Kt03Net.NOWHERE, Kt03Net.stored().get("ip").getAsString());
        assertEquals(Kt03Net.NOWHERE, Constant.URL_KT03);
        assertNull(Constant.SN);
        assertNull(Kt03Net.link("demo"));
        // end the search: its next probe goes where nothing answers
        Constant.BROADCAST_HOST = Kt03Net.NOWHERE;
        // probingNowhere confirms that the redirected probe went out.
        assertTrue(StandIn.await(SocketBoradcastMySelfTest::probingNowhere, 15000));
    }

    @Test
    public void kt03WithAnotherSnIsProbedAtMostFiveTimes() {
        readFromTheStoredAddress("KT03Z9Y8X7");
        assertTrue(StandIn.await(() -> Kt03Net.state().get("probes").getAsInt() >= 5, 15000));
        // An await whose condition is never true just spends two seconds, time enough for a sixth
        // probe to show if one were sent.
        StandIn.await(() -> false, 2000);
        assertEquals(5, Kt03Net.state().get("probes").getAsInt());
        assertNull(Kt03Net.link("demo"));
    }

    @Test
    public void theConnectTaskReportsTheStoredKt03OnceAndStops() {
        Kt03Net.storeDevice(StandIn.HOST, "KT03A1B2C3");
        AtomicInteger reports = new AtomicInteger();
        KT03ConnectTask task = new KT03ConnectTask(RuntimeEnvironment.getApplication());
        task.setOnGetKT03InfoListener(new KT03ConnectTask.OnGetKT03InfoListener<Object>() {
            @Override
            public void onGetKT03Info(Object info) {
                reports.incrementAndGet();
            }

            @Override
            public void onFail(String msg) {
                // A failure adds 100, so any failure makes the count differ from 1.
                reports.addAndGet(100);
            }
        });
        task.execute();
        // Waits up to ten seconds for a second report; the count must stay at one.
        StandIn.await(() -> reports.get() > 1, 10000);
        assertEquals(1, reports.get());
    }

    @Test
    public void aWifiNameWithAnAmpersandIsLinkedWhole() {
        NetKT03Module.getInstance().setUserLinkKT03("demo", "KT03A1B2C3", "101", StandIn.HOST, "Home & Co");
        assertTrue(StandIn.await(() -> Kt03Net.link("demo") != null, 15000));
        // The whole name, ampersand included, must reach the link's wifissid.
        assertEquals("Home & Co", Kt03Net.link("demo").get("wifissid").getAsString());
    }

    private static boolean probingNowhere() {
        // Scans log lines under the SocketBoradcastMySelf tag for one naming NOWHERE as local_ip.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SocketBoradcastMySelf")) {
            if (item.msg.contains("local_ip=" + Kt03Net.NOWHERE)) {
                return true;
            }
        }
        return false;
    }
}
