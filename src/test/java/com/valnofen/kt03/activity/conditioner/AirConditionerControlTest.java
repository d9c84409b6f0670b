/*
 * Checks control of the stored air conditioner Appliances.MY_AC (remote 101) from the home
 * screen's appliance list. switchIcon() posts it to the cloud, opens the appliance tab and clears
 * earlier starts. As a result, tapping the icon is the only start left to read. That tap opens
 * ConfirmRemoteActivity in control mode, where press() taps keys by their tag. Tests cover keys
 * sent over the LAN, keys sent through the cloud, and refusal while the KT03 is offline.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.util.UiConstant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.valnofen.kt03.activity.conditioner.Appliances.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Control a stored air conditioner from the appliance list. */
@RunWith(RobolectricTestRunner.class)
public class AirConditionerControlTest {
    /**
     * Its shadow records started activities; switchIcon() clears them before each icon tap.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The stored AC 我的空调, as the appliance list shows it: its switch icon. */
    private View switchIcon() throws Exception {
        // The device must be on the cloud before MainActivity is built, since the appliance tab
        // waits for exactly one row.
        Appliances.onCloud(Appliances.MY_AC);
        ListView list = Appliances.applianceTab(Robolectric.buildActivity(MainActivity.class).setup().get(), 1);
        // Drops starts made while MainActivity was set up, so tapTheSwitchIcon() sees only the
        // icon's Intent.
        shadowOf(app).clearNextStartedActivities();
        return list.getChildAt(0).findViewById(R.id.iv_1_home_appliance_control_switch);
    }

    private Intent tapTheSwitchIcon() throws Exception {
        switchIcon().performClick();
        // Null when the tap starts nothing, as in the offline case.
        return shadowOf(app).getNextStartedActivity();
    }

    private static void press(ConfirmRemoteActivity remote, String key) {
        LinearLayout keys = (LinearLayout) remote.findViewById(R.id.ll_1_confirm_remote_keys);
        // Keys are added after loading. Waiting for all five keeps findViewWithTag from returning
        // null for a key not yet added.
        assertTrue(Appliances.await(() -> keys.getChildCount() == 5));
        keys.findViewWithTag(key).performClick();
    }

    @Test
    public void keysSentToTheKT03AndTheStateStoredOnPhoneAndCloud() throws Exception {
        // true puts the phone on the LAN, so keys go straight to the KT03.
        Appliances.atHome(true);
        Intent toRemote = tapTheSwitchIcon();
        assertEquals(ConfirmRemoteActivity.class.getName(), toRemote.getComponent().getClassName());
        // Control mode gets both the remote id as an int and the stored device's id as a string.
        assertEquals(101, toRemote.getIntExtra("remote_id", 0));
        assertEquals("101", toRemote.getStringExtra("conditioner_id"));
        ConfirmRemoteActivity remote = Robolectric.buildActivity(ConfirmRemoteActivity.class, toRemote).setup().get();
        assertEquals("我的空调", text(remote, R.id.tv_1_add_appliance_control_title));
        // The state line starts from MY_AC: off, with 模式 (mode) as its last key.
        assertEquals("关机  模式", text(remote, R.id.tv_1_confirm_remote_state));
        // A stored device has nothing to save, so the save button is gone in control mode.
        assertEquals(View.GONE, remote.findViewById(R.id.btn_1_confirm_remote_save).getVisibility());

        press(remote, "POWERON");
        press(remote, "SH21F1");
        // POWERON switches it on, and the state line then shows the last key as 温度+ (temperature
        // up).
        assertEquals("开机  温度+", text(remote, R.id.tv_1_confirm_remote_state));
        // On the LAN, the key strings show in StandIn's state while commands stays empty. The new
        // status and last key reach the cloud record.
        assertTrue(Appliances.stateHas("38K-101-01-A1C3E5", "38K-101-04-D4F6B8", "\"status\":\"1\",\"conditionerStatus\":\"SH21F1\"", "\"commands\":[]"));
        DeviceInfoObject stored = DeviceModule.getInstance().getDeviceInfoId("101");
        // The phone's DeviceModule copy is updated too: on, with SH21F1 as its last key.
        assertTrue(stored.isStatus());
        assertEquals("SH21F1", stored.getConditionerStatus());
    }

    @Test
    public void inCloudModeKeysGoThroughSendCommand() throws Exception {
        // false puts the phone on another network, so keys must go through the cloud.
        Appliances.atHome(false);
        ConfirmRemoteActivity remote = Robolectric.buildActivity(ConfirmRemoteActivity.class, tapTheSwitchIcon()).setup().get();
        press(remote, "POWERON");
        // The key is sent as an infrared_instruction listing its code and marked delivered, and
        // the cloud record turns on.
        assertTrue(Appliances.stateHas("\"irCodes\":[\"38K-101-01-A1C3E5\"]", "\"type\":\"infrared_instruction\"", "\"delivered\":true",
                "\"status\":\"1\""));
        assertTrue(DeviceModule.getInstance().getDeviceInfoId("101").isStatus());
    }

    @Test
    public void offlineTheListAndTheRemoteRefuse() throws Exception {
        Appliances.atHome(false);
        // Marks the KT03 offline before the home screen loads, so the list's status check can
        // clear UiConstant.isOnlineStatus.
        StandIn.get("/stand-in/set?online=0");
        View icon = switchIcon();
        assertTrue(Appliances.await(() -> !UiConstant.isOnlineStatus));
        // With the flag false, the icon toasts 当前KT03处于离线状态 (KT03 offline) and starts nothing.
        icon.performClick();
        assertEquals("当前KT03处于离线状态", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Clears the icon's toast, so the check after press() can only see a toast from the key.
        ShadowToast.reset();
        Brand name = new Brand();
        name.setBrand_tra("我的空调");
        // Opens the remote directly with the extras the icon would send, to show the screen checks
        // the offline state itself.
        ConfirmRemoteActivity remote = Robolectric.buildActivity(ConfirmRemoteActivity.class, new Intent(app, ConfirmRemoteActivity.class)
                .putExtra("remote_id", 101).putExtra("conditioner_id", "101").putExtra("brand", name)).setup().get();
        press(remote, "POWERON");
        assertEquals("当前KT03处于离线状态", ShadowToast.getTextOfLatestToast());
        // The refused key changes nothing: the stored status stays off and no command is queued.
        assertFalse(DeviceModule.getInstance().getDeviceInfoId("101").isStatus());
        assertTrue(StandIn.state().contains("\"commands\":[]"));
    }
}
