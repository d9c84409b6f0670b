/*
 * These tests check the appliance tab of the main screen: the icons and names in its rows, its
 * empty view, and where its add button leads under each network state. Cloud records and the Wi-Fi
 * name are set through Appliances and StandIn before or while the screen is used. open builds a
 * fresh MainActivity, keeps it in main and asks Appliances.applianceTab for the list with the
 * expected row count. Icons are compared by the drawable resource id that Robolectric records, so
 * each row turns into one comparable string.
 */
package com.valnofen.kt03.fragment;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.activity.conditioner.AddAirConditionerActivity;
import com.valnofen.kt03.activity.conditioner.Appliances;
import com.valnofen.kt03.activity.otherdevice.AddElectricTypeActivity;
import com.valnofen.kt03.util.UiConstant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The appliance tab's list and its add button. */
@RunWith(RobolectricTestRunner.class)
public class HomeApplianceListTest {
    /**
     * Set only by open, so a test must call open before it looks up views here.
     */
    private MainActivity main;

    /**
     * The row count goes to Appliances.applianceTab along with the new activity; the tests pass
     * the number of records they stored, 3 or 0.
     */
    private ListView open(int rows) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return Appliances.applianceTab(main, rows);
    }

    /** "<type icon> <name> <switch icon>" of a row, icons by their drawable's resource id. */
    private static String row(View row) {
        // getCreatedFromResId gives the resource id the drawable was loaded from, so a wrong icon
        // shows up as a different number in a string like "<id> 我的空调 <id>".
        return shadowOf(((ImageView) row.findViewById(R.id.iv_1_home_appliance_control_icon)).getDrawable()).getCreatedFromResId()
                + " " + Appliances.text(row, R.id.tv_1_appliance_control_device_name) + " "
                + shadowOf(((ImageView) row.findViewById(R.id.iv_1_home_appliance_control_switch)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listsTheStoredAppliancesWithTypeIconNameAndState() throws Exception {
        Appliances.atHome(true);
        // Three records: MY_AC, type 2 with status "1", and type 3 with status "0"; these pick the
        // purifier icon with the on switch and the humidifier icon with the off switch.
        Appliances.onCloud(Appliances.MY_AC);
        Appliances.onCloud("{\"conditionerId\":\"1462000001\",\"deviceType\":\"2\",\"deviceName\":\"我的净化器\",\"status\":\"1\",\"openCode\":\"LRN-1\"}");
        Appliances.onCloud("{\"conditionerId\":\"1462000002\",\"deviceType\":\"3\",\"deviceName\":\"我的其他电器\",\"status\":\"0\",\"openCode\":\"LRN-2\"}");
        ListView list = open(3);
        // Once there are rows, the no-data view is GONE.
        assertEquals(View.GONE, main.findViewById(R.id.rl_1_home_appliance_control_no_data).getVisibility());
        // The air-conditioner row shows drw_1_ac_control_icon_select rather than an on or off
        // switch icon.
        assertEquals(R.drawable.drw_1_appliance_control_icon_air_condition + " 我的空调 " + R.drawable.drw_1_ac_control_icon_select, row(list.getChildAt(0)));
        assertEquals(R.drawable.drw_1_appliance_control_icon_air_purifier + " 我的净化器 " + R.drawable.drw_1_appliance_control_on_icon_select, row(list.getChildAt(1)));
        assertEquals(R.drawable.drw_1_appliance_control_icon_humidifier + " 我的其他电器 " + R.drawable.drw_1_appliance_control_off_icon_select, row(list.getChildAt(2)));
    }

    @Test
    public void withoutAppliancesTheEmptyViewShows() throws Exception {
        Appliances.atHome(true);
        open(0);
        // The empty view is awaited rather than read at once, since it becomes VISIBLE only after
        // the tab's load with no records.
        assertTrue(Appliances.await(() -> main.findViewById(R.id.rl_1_home_appliance_control_no_data).getVisibility() == View.VISIBLE));
    }

    @Test
    public void addButtonInLanModeOpensTheTypeChoice() throws Exception {
        Appliances.atHome(true);
        open(0);
        Application app = RuntimeEnvironment.getApplication();
        // Clearing first makes getNextStartedActivity return what this click starts, not an
        // activity started while the screen was set up.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.rl_1_home_add_appliance_control).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(AddElectricTypeActivity.class.getName(), next.getComponent().getClassName());
        // The recorded intent is started as a real AddElectricTypeActivity so that its
        // air-conditioner choice can be clicked.
        AddElectricTypeActivity type = Robolectric.buildActivity(AddElectricTypeActivity.class, next).setup().get();
        type.findViewById(R.id.rl_1_add_appliance_control_air_conditioner).performClick();
        assertEquals(AddAirConditionerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void addButtonRefusesOnTheHotspotInCloudModeWithoutNetworkAndOffline() throws Exception {
        Appliances.atHome(false);
        open(0);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        View add = main.findViewById(R.id.rl_1_home_add_appliance_control);

        // Each Wi-Fi state gives its own refusal toast: a network named like "KT03-5A1B", any
        // other network, and no Wi-Fi at all (null).
        StandIn.wifi("KT03-5A1B");
        add.performClick();
        assertEquals("直连模式不支持添加家电", ShadowToast.getTextOfLatestToast());
        StandIn.wifi("OfficeNet");
        add.performClick();
        assertEquals("云端连接不支持添加家电", ShadowToast.getTextOfLatestToast());
        StandIn.wifi(null);
        add.performClick();
        assertEquals("当前KT03处于离线状态", ShadowToast.getTextOfLatestToast());

        // On the same network that gave the cloud-mode toast, an offline KT03 now gives the
        // offline toast, so the offline check comes before the cloud-mode one.
        StandIn.wifi("OfficeNet");
        StandIn.get("/stand-in/set?online=0");
        // The flag is awaited because it turns false only after the app has read the changed
        // online state.
        assertTrue(Appliances.await(() -> !UiConstant.isOnlineStatus));
        // The reset means the assertion sees a new toast, not the one left over from the no-Wi-Fi
        // click.
        ShadowToast.reset();
        add.performClick();
        assertEquals("当前KT03处于离线状态", ShadowToast.getTextOfLatestToast());
        // None of the refused clicks started an activity.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
