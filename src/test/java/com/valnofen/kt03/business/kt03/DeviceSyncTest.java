/*
 * Tests how DeviceModule keeps the phone's appliance database and the cloud in step. setUp marks
 * the phone as at home, opens DbDeviceInfo, places two appliances in the cloud through
 * ApplianceTab.onCloud and performs one load, waiting until both names are shown; the listener
 * records each delivered list in shown. Changes made while URL_NET points nowhere are kept with
 * marks in the database and sent on the next load, which clears the marks; a refresh keeps an
 * unsent local rename; otherwise the cloud's list replaces the phone's. cloudBack restores URL_NET
 * after every test.
 */
package com.valnofen.kt03.business.kt03;

import com.valnofen.kt03.activity.conditioner.Appliances;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.db.DbDeviceInfo;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.fragment.ApplianceTab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** DeviceModule.getDeviceInfoListener keeps the phone's appliances in step with the cloud. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSyncTest {
    /**
     * Latest delivered list of names, set on the callback's thread; reset to null where a test
     * must tell a new delivery from the old one.
     */
    private final AtomicReference<List<String>> shown = new AtomicReference<>();
    /**
     * Direct access to the phone's appliance table, used to read marks and to make local edits
     * without going through DeviceModule.
     */
    private DbDeviceInfo db;

    @Before
    public void setUp() throws Exception {
        Appliances.atHome(true);
        db = new DbDeviceInfo(RuntimeEnvironment.getApplication());
        ApplianceTab.onCloud("1462000001", "2", "我的净化器", "0", "LRN-OPEN-01");
        ApplianceTab.onCloud("1462000002", "3", "我的其他电器", "0", "LRN-OPEN-02");
        load();
        // The initial load must show both cloud appliances, in this order, before any test starts.
        assertTrue(StandIn.await(() -> List.of("我的净化器", "我的其他电器").equals(shown.get()), ApplianceTab.WAIT));
    }

    @After
    public void cloudBack() {
        Constant.URL_NET = StandIn.CLOUD;
    }

    /** shown gets the names of each list delivered. */
    private final DeviceModule.OnPostListener<List<DeviceInfoObject>> listed = new DeviceModule.OnPostListener<List<DeviceInfoObject>>() {
        @Override
        public void onSuccess(List<DeviceInfoObject> list) {
            List<String> names = new ArrayList<>();
            for (DeviceInfoObject d : list) {
                names.add(d.getDeviceName());
            }
            shown.set(names);
        }

        @Override
        public void onFailure(String err) {
        }
    };

    /** One load, as the appliance tab does. */
    private void load() {
        DeviceModule.getInstance().getDeviceInfoListener(listed);
    }

    /**
     * Binds a ServerSocket to a free port on HOST and closes it again, so URL_NET names a port
     * with nothing listening; if the system hands out port 50123, requests go to port 50123 of
     * HOST and fail to connect.
     */
    private static void cloudUnreachable() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName(StandIn.HOST))) {
            port = free.getLocalPort();
        }
        Constant.URL_NET = "http://" + StandIn.HOST + ":" + port;
    }

    @Test
    public void changesMadeWhileTheCloudIsUnreachableAreSentOnTheNextLoad() throws Exception {
        cloudUnreachable();
        DeviceInfoObject added = new DeviceInfoObject();
        added.setConditionerId("1462000003");
        added.setDeviceType("2");
        added.setDeviceName("卧室净化器");
        DeviceModule.getInstance().addDeviceInfo(added);
        DeviceModule.getInstance().updateDeviceInfo("1462000001", "客厅净化器");
        // Adds, renames and switches on while the cloud is unreachable; only deleteDeviceInfo
        // takes a listener, and its failure is what the test waits for before reading the
        // database.
        DeviceModule.getInstance().setStatus("1462000001", true);
        AtomicBoolean deleteFailed = new AtomicBoolean();
        DeviceModule.getInstance().deleteDeviceInfo("1462000002", new DeviceModule.OnPostListener() {
            @Override
            public void onSuccess(Object object) {
            }

            @Override
            public void onFailure(String err) {
                deleteFailed.set(true);
            }
        });
        assertTrue(StandIn.await(deleteFailed::get, ApplianceTab.WAIT));
        // each change keeps its mark (1 add, 3 update, 2 delete), and the cloud has none of them
        assertEquals("1462000003", db.queryMark(1).get(0).getConditionerId());
        assertEquals("1462000001", db.queryMark(3).get(0).getConditionerId());
        assertEquals("1462000002", db.queryMark(2).get(0).getConditionerId());
        // The cloud still holds the original name and has neither the deletion nor the addition.
        assertEquals("我的净化器", ApplianceTab.cloud("1462000001").get("deviceName").getAsString());
        assertTrue(ApplianceTab.cloud("1462000002") != null && ApplianceTab.cloud("1462000003") == null);

        Constant.URL_NET = StandIn.CLOUD;
        // With the cloud back, one load must send all three marked changes: appliance 2 removed, 3
        // added, 1 renamed with status "1" for the true set offline.
        load();
        assertTrue(ApplianceTab.await(() -> ApplianceTab.cloud("1462000002") == null && ApplianceTab.cloud("1462000003") != null
                && "客厅净化器".equals(ApplianceTab.cloud("1462000001").get("deviceName").getAsString())
                && "1".equals(ApplianceTab.cloud("1462000001").get("status").getAsString())));
        // Marks are cleared once sent, and the shown list reflects the merged result in this
        // order.
        assertTrue(StandIn.await(() -> db.queryMark(1).isEmpty() && db.queryMark(2).isEmpty() && db.queryMark(3).isEmpty(),
                ApplianceTab.WAIT));
        assertTrue(StandIn.await(() -> List.of("客厅净化器", "卧室净化器").equals(shown.get()), ApplianceTab.WAIT));
    }

    @Test
    public void aRefreshKeepsALocalEditNotYetSent() {
        // A rename written straight to the database with the update mark, as if its send had not
        // happened yet.
        db.update("1462000001", "客厅净化器");
        db.updateMark("1462000001", 3);
        // Cleared so the await below waits for this refresh's delivery, not setUp's.
        shown.set(null);
        DeviceModule.getInstance().getNetDeviceInfo(listed);
        assertTrue(StandIn.await(() -> shown.get() != null, ApplianceTab.WAIT));
        // The refresh keeps the unsent local name instead of the cloud's original one.
        assertEquals(List.of("客厅净化器", "我的其他电器"), shown.get());
    }

    @Test
    public void anAddedNameWithAHashReachesTheCloudWhole() {
        DeviceInfoObject added = new DeviceInfoObject();
        added.setConditionerId("1462000003");
        added.setDeviceType("2");
        // '#' begins a URL fragment, so the name only reaches the cloud whole if the request
        // encodes it.
        added.setDeviceName("卧室 #2");
        DeviceModule.getInstance().addDeviceInfo(added);
        assertTrue(ApplianceTab.await(() -> ApplianceTab.cloud("1462000003") != null
                && "卧室 #2".equals(ApplianceTab.cloud("1462000003").get("deviceName").getAsString())));
    }

    @Test
    public void theCloudsListReplacesThePhones() throws Exception {
        // The cloud is changed directly as user test, bypassing the phone: appliance 1 renamed, 2
        // deleted, and 4 added.
        String asTest = "?token=tk-test-5f1c2a&username=test&id=";
        StandIn.get("/kt03/UpdateDeviceName.json" + asTest + "1462000001&name=" + URLEncoder.encode("书房净化器", "UTF-8"));
        StandIn.get("/kt03/DeleteDeviceInfo.json" + asTest + "1462000002");
        ApplianceTab.onCloud("1462000004", "3", "我的其他电器2", "1", "LRN-OPEN-04");
        load();
        // One load makes the phone follow the cloud: names in this order, the new appliance's
        // status true, and the deleted one gone from the database.
        assertTrue(StandIn.await(() -> List.of("书房净化器", "我的其他电器2").equals(shown.get()), ApplianceTab.WAIT));
        assertTrue(DeviceModule.getInstance().getDeviceInfoId("1462000004").isStatus());
        assertNull(db.queryById("1462000002"));
    }
}
