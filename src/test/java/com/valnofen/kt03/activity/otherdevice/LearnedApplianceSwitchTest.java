/*
 * Robolectric tests for the switch icon on the purifier row of the appliance tab, which
 * ApplianceTab.openWithTwoAppliances opens. A click sends the learned code to the KT03, swaps the
 * on and off drawables and records the new status both in DeviceModule and in the cloud record for
 * ID. Another test sends a code in cloud mode through KT03Module and queries it back with
 * QueryCommandStatusTask, and the last refuses the switch while the KT03 is offline.
 */
package com.valnofen.kt03.activity.otherdevice;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valnofen.kt03.activity.conditioner.Appliances;
import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.db.DbDeviceInfo;
import com.valnofen.kt03.business.kt03.obj.net.CommandObject;
import com.valnofen.kt03.business.kt03.obj.net.NetQueryCommand;
import com.valnofen.kt03.business.kt03.task.net.QueryCommandStatusTask;
import com.valnofen.kt03.fragment.ApplianceTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The switch icon of a learned appliance in the appliance tab. */
@RunWith(RobolectricTestRunner.class)
public class LearnedApplianceSwitchTest {
    /**
     * Id of the purifier appliance, used to read its status from DeviceModule and from the cloud.
     */
    private static final String ID = "1462000001";

    @Before
    public void setUp() throws Exception {
        Appliances.atHome(true);
    }

    /**
     * Looks up the row by its shown name and returns its switch icon, so each call reads the row
     * as it is at that moment.
     */
    private static ImageView switchOf(ListView list) {
        return (ImageView) ApplianceTab.row(list, "我的净化器").findViewById(R.id.iv_1_home_appliance_control_switch);
    }

    /**
     * Resource id the drawable was built from, comparable with R.drawable constants.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchSendsTheCodeFlipsTheIconAndStoresTheState() throws Exception {
        // Starts off; the first click turns it on and sends LRN-OPEN-01.
        ListView list = ApplianceTab.openWithTwoAppliances();
        assertEquals(R.drawable.drw_1_appliance_control_off_icon_select, icon(switchOf(list)));

        switchOf(list).performClick();
        assertEquals(R.drawable.drw_1_appliance_control_on_icon_select, icon(switchOf(list)));
        assertTrue(ApplianceTab.await(() -> ApplianceTab.irCodes().contains("LRN-OPEN-01")));
        // Local status is set at once, while the cloud status "1" arrives asynchronously and is
        // awaited.
        assertTrue(DeviceModule.getInstance().getDeviceInfoId(ID).isStatus());
        assertTrue(ApplianceTab.await(() -> "1".equals(ApplianceTab.cloud(ID).get("status").getAsString())));
        DbDeviceInfo db = new DbDeviceInfo(RuntimeEnvironment.getApplication());
        // Waits until queryMark(3) on the device table returns no rows.
        assertTrue(ApplianceTab.await(() -> db.queryMark(3).isEmpty()));

        // The second click turns it off, with local status false and cloud status "0".
        switchOf(list).performClick();
        assertEquals(R.drawable.drw_1_appliance_control_off_icon_select, icon(switchOf(list)));
        assertFalse(DeviceModule.getInstance().getDeviceInfoId(ID).isStatus());
        assertTrue(ApplianceTab.await(() -> "0".equals(ApplianceTab.cloud(ID).get("status").getAsString())));
        // the same learned code serves for on and off
        assertTrue(ApplianceTab.irCodes().replaceFirst("LRN-OPEN-01", "").contains("LRN-OPEN-01"));
    }

    @Test
    public void inCloudModeACodeWithASpaceAndAHashIsSentAndQueriedWhole() throws Exception {
        // Cloud mode; the code holds a space and '#', either of which cuts a URL value if left
        // unencoded, so StandIn must receive the whole string and the query for it must report
        // success.
        Appliances.atHome(false);
        String code = "LRN 1#2";
        KT03Module.getInstance().sendIRCode(code, "infrared_instruction");
        assertTrue(ApplianceTab.await(() -> ApplianceTab.irCodes().contains(code)));
        CommandObject command = new CommandObject();
        command.setData(code);
        AtomicReference<NetQueryCommand> answer = new AtomicReference<>();
        // The anonymous subclass captures the onSuccess result so the test thread can wait for it.
        new QueryCommandStatusTask(Appliances.TOKEN, "KT03A1B2C3", command) {
            @Override
            protected void onSuccess(NetQueryCommand result) {
                answer.set(result);
            }
        }.execute();
        assertTrue(ApplianceTab.await(() -> answer.get() != null));
        assertTrue(answer.get().getResult().getResult());
    }

    @Test
    public void offlineKT03RefusesTheSwitch() throws Exception {
        // StandIn reports the KT03 offline, and a Wi-Fi other than HomeWiFi sends the app through
        // the cloud, so the state line shows the cloud-offline text.
        StandIn.get("/stand-in/set?online=0");
        StandIn.wifi("OfficeNet");
        ListView list = ApplianceTab.openWithTwoAppliances();
        TextView state = (TextView) list.getRootView().findViewById(R.id.tv_1_home_appliance_control_state);
        assertTrue(StandIn.await(() -> "云端离线".equals(state.getText().toString()), ApplianceTab.WAIT));

        // The click is refused: a toast, the off icon, status false and an empty commands list in
        // StandIn.
        switchOf(list).performClick();
        assertEquals("当前KT03处于离线状态", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.drw_1_appliance_control_off_icon_select, icon(switchOf(list)));
        assertFalse(DeviceModule.getInstance().getDeviceInfoId(ID).isStatus());
        assertTrue(StandIn.state().contains("\"commands\":[]"));
    }
}
