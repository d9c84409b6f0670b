package com.valnofen.kt03.fragment;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.Home;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The indoor tab's readings, from the KT03 on the LAN or from the cloud. */
@RunWith(RobolectricTestRunner.class)
public class HomeIndoorEnvironmentFragmentTest {
    private static final long WAIT = 15000;
    /**
     * The tab's message text expected whenever no usable reading comes from a KT03.
     */
    private static final String NO_KT03 = "连接失败，找不到KT03设备";

    @Before
    public void setUp() throws Exception {
        Home.start("HomeWiFi");
    }

    @After
    public void tearDown() throws Exception {
        Home.stopPolling();
    }

    /**
     * Throws AssertionError when the main screen has added no HomeIndoorEnvironmentFragment.
     */
    private static View indoorTab(String deviceIp) {
        Home.logInWithDevice(deviceIp);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeIndoorEnvironmentFragment) {
                return f.getView();
            }
        }
        throw new AssertionError("no indoor tab");
    }

    private static String text(View tab, int id) {
        return ((TextView) tab.findViewById(id)).getText().toString();
    }

    /**
     * The comparison is exact, so units and spacing such as "35 μg/m³" are part of every expected
     * value.
     */
    private static boolean shows(View tab, int id, String value) {
        return value.equals(text(tab, id));
    }

    @Test
    public void lanReadingsShowWithTheirWordsAndAreCachedForTheNextStart() throws Exception {
        View tab = indoorTab(StandIn.HOST);
        // Only PM2.5 is awaited; the other fields are then asserted without waiting, so they must
        // be filled together with it.
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_pm25_value, "35 μg/m³"), WAIT));
        // ids and shown are parallel arrays: shown[i] is the text expected in ids[i], so the two
        // must change together.
        int[] ids = {R.id.tv_1_indoor_iaq_quality, R.id.tv_1_indoor_pm25_quality, R.id.tv_1_indoor_formadehyde_value,
                R.id.tv_1_indoor_formadehyde_quality, R.id.tv_1_indoor_voc_value, R.id.tv_1_indoor_voc_quality,
                R.id.tv_1_indoor_co2_value, R.id.tv_1_indoor_co2_quality, R.id.tv_1_indoor_noise_value,
                R.id.tv_1_indoor_noise_quality, R.id.tv_1_indoor_temperature_value, R.id.tv_1_indoor_temperature_quality,
                R.id.tv_1_indoor_humidity_value, R.id.tv_1_indoor_humidity_quality};
        String[] shown = {"良", "正常", "0.03 mg/m³", "正常", "1", "正常", "650 ppm", "正常", "2", "正常", "25.5 ℃", "舒适", "45 %", "舒适"};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(tab, ids[i]));
        }
        // The cache holds the reading as JSON with string values, as in "pm25":"35".
        assertTrue(SPManager.getInstance().getKT03AirIndex().contains("\"pm25\":\"35\""));

        // next start, KT03 not reachable: the cached reading shows at once
        Home.stopPolling();
        // With polling stopped and a dead address, only the cache can supply these values, and
        // they are read without waiting.
        View again = indoorTab(Home.deadAddress());
        assertEquals("35 μg/m³", text(again, R.id.tv_1_indoor_pm25_value));
        assertEquals("良", text(again, R.id.tv_1_indoor_iaq_quality));
    }

    @Test
    public void cloudModeShowsTheCloudsReadings() throws Exception {
        // A network other than the home one, together with a dead device address, leads to the
        // cloud readings.
        StandIn.wifi("OfficeNet");
        // Each value is chosen to land on a different word: pm25 200 gives 超标, iaq 3.2 gives 差,
        // temperature 30 gives 偏热 and humidity 20 gives 干燥.
        StandIn.get("/stand-in/set?pm25=200&iaq=3.2&temperature=30&humidity=20");
        View tab = indoorTab(Home.deadAddress());
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_pm25_value, "200 μg/m³"), WAIT));
        assertEquals("超标", text(tab, R.id.tv_1_indoor_pm25_quality));
        assertEquals("差", text(tab, R.id.tv_1_indoor_iaq_quality));
        assertEquals("偏热", text(tab, R.id.tv_1_indoor_temperature_quality));
        assertEquals("干燥", text(tab, R.id.tv_1_indoor_humidity_quality));
        // The cloud path also leaves Constant.SN equal to Home.SN.
        assertEquals(Home.SN, Constant.SN);
        assertTrue(SPManager.getInstance().getKT03AirIndex().contains("\"pm25\":\"200\""));
    }

    @Test
    public void aCloudReadingWithADecimalCo2KeepsTheOtherValues() throws Exception {
        StandIn.wifi("OfficeNet");
        // A co2 of 650.5 must not spoil the reading: PM2.5 and temperature still show their
        // values.
        StandIn.get("/stand-in/set?co2=650.5");
        View tab = indoorTab(Home.deadAddress());
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_pm25_value, "35 μg/m³"), WAIT));
        assertEquals("25.5 ℃", text(tab, R.id.tv_1_indoor_temperature_value));
    }

    @Test
    public void aReadingWithAnEmptyValueIsNotTakenUntilAFullOneComes() throws Exception {
        // With pm25 empty, the reading is not taken: the tab shows NO_KT03 and the cache stays "".
        StandIn.get("/stand-in/set?pm25=");
        View tab = indoorTab(StandIn.HOST);
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_message, NO_KT03), WAIT));
        assertEquals("", SPManager.getInstance().getKT03AirIndex());
        // nothing cached, so the KT03 is asked again every 6 s until a complete reading comes
        StandIn.get("/stand-in/set?pm25=88");
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_pm25_value, "88 μg/m³"), WAIT));
        assertTrue(SPManager.getInstance().getKT03AirIndex().contains("\"pm25\":\"88\""));
    }

    @Test
    public void anUnreachableKT03IsFoundAgainOnTheLanAndRelinked() throws Exception {
        // The version is set first so that the later wait for "103" can prove the app reached this
        // KT03.
        StandIn.get("/stand-in/set?version=103");
        View tab = indoorTab(Home.deadAddress());
        // The dead address first leads to NO_KT03; after that the KT03 must be found at
        // StandIn.HOST and stored in both Constant.URL_KT03 and the saved KT03 info.
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_message, NO_KT03), WAIT));
        assertTrue(StandIn.await(() -> StandIn.HOST.equals(Constant.URL_KT03), WAIT));
        assertTrue(SPManager.getInstance().getKT03ALLInfo().contains("\"ip\":\"" + StandIn.HOST + "\""));
        assertTrue(StandIn.await(() -> Home.standInHas("\"version\":\"103\""), WAIT));
        assertTrue(StandIn.await(() -> shows(tab, R.id.tv_1_indoor_pm25_value, "35 μg/m³"), WAIT));
    }
}
