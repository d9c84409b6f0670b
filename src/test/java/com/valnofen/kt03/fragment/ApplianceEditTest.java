/*
 * These tests rename and delete an appliance through the long-press menu of the appliance tab,
 * which setUp opens on two appliances stored on the cloud. A test goes through longPress, then
 * rename, then save, and checks the menu and the edit dialog on the way. It then waits until the
 * cloud record, the row names read from the list and the DbDeviceInfo table show the result. The
 * helpers all read the list field, so they work only after setUp has filled it.
 */
package com.valnofen.kt03.fragment;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnofen.kt03.activity.conditioner.Appliances;
import com.valnofen.kt03.R;
import com.valnofen.kt03.business.kt03.db.DbDeviceInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Long press on an appliance row: rename or delete. */
@RunWith(RobolectricTestRunner.class)
public class ApplianceEditTest {
    /**
     * Filled again by setUp for each test; every name or row lookup lays the list out again before
     * reading its children.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        // This has to come before the next line, because openWithTwoAppliances builds the main
        // screen and that screen starts with this setting.
        Appliances.atHome(true);
        list = ApplianceTab.openWithTwoAppliances();
    }

    /** Long-presses the row and answers the menu dialog. */
    private Dialog longPress(String name) {
        View row = ApplianceTab.row(list, name);
        // The listener is called directly; the position passed is the row's index among the
        // laid-out children, which is 0 or 1 for these two rows.
        list.getOnItemLongClickListener().onItemLongClick(list, row, list.indexOfChild(row), 0);
        // The menu is the newest showing dialog that holds this id; null here means no menu
        // appeared.
        Dialog menu = ApplianceTab.dialogWith(R.id.tv_update_user_info);
        assertNotNull(menu);
        // The menu reuses ids from another layout: tv_update_user_info holds the delete text,
        // tv_unlogin holds the rename text, and the change_pwd entry must stay hidden.
        assertEquals("删除电器", ((TextView) menu.getWindow().findViewById(R.id.tv_update_user_info)).getText().toString());
        assertEquals("编辑名称", ((TextView) menu.getWindow().findViewById(R.id.tv_unlogin)).getText().toString());
        assertEquals(View.GONE, menu.getWindow().findViewById(R.id.user_home_menu_change_pwd).getVisibility());
        return menu;
    }

    private Dialog rename(String name) {
        longPress(name).getWindow().findViewById(R.id.user_home_menu_logout).performClick();
        Dialog edit = ApplianceTab.dialogWith(R.id.et_custom_cost);
        assertNotNull(edit);
        // The edit field starts out holding the appliance's current name, so this also checks that
        // the pressed row is the one being edited.
        assertEquals(name, ((EditText) edit.getWindow().findViewById(R.id.et_custom_cost)).getText().toString());
        return edit;
    }

    /**
     * The dialog is left to close or stay open on its own; each test checks which with isShowing.
     */
    private static void save(Dialog edit, String text) {
        ((EditText) edit.getWindow().findViewById(R.id.et_custom_cost)).setText(text);
        edit.getWindow().findViewById(R.id.btn_save_consult_cost).performClick();
    }

    @Test
    public void renameAndDeleteReachTheCloud() throws Exception {
        Dialog edit = rename("我的净化器");
        // The padded input comes back as "客厅净化器" in both the list and the cloud record, so saving
        // trims surrounding spaces.
        save(edit, " 客厅净化器 ");
        assertFalse(edit.isShowing());
        assertTrue(ApplianceTab.names(list).contains("客厅净化器"));
        // The cloud name is polled for up to ApplianceTab.WAIT, 15000 ms, and is not read at once.
        assertTrue(ApplianceTab.await(() -> "客厅净化器".equals(ApplianceTab.cloud("1462000001").get("deviceName").getAsString())));

        longPress("我的其他电器").getWindow().findViewById(R.id.user_home_menu_change_info).performClick();
        // Both conditions must hold in the same check: record 1462000002 has left the cloud, and
        // the list shows only the renamed row.
        assertTrue(ApplianceTab.await(() -> ApplianceTab.cloud("1462000002") == null
                && ApplianceTab.names(list).equals(Arrays.asList("客厅净化器"))));
        // The delete must also reach the local table: no row with id 1462000002 and nothing
        // returned by queryMark(3).
        DbDeviceInfo db = new DbDeviceInfo(RuntimeEnvironment.getApplication());
        assertNull(db.queryById("1462000002"));
        assertTrue(db.queryMark(3).isEmpty());
    }

    @Test
    public void aNameWithAnAmpersandReachesTheCloudWhole() {
        // The whole text, including the part after "&", must reach deviceName.
        save(rename("我的净化器"), "卧室 & 客厅");
        assertTrue(ApplianceTab.await(() -> "卧室 & 客厅".equals(ApplianceTab.cloud("1462000001").get("deviceName").getAsString())));
    }

    @Test
    public void usedOrBlankNamesChangeNothing() throws Exception {
        Dialog edit = rename("我的净化器");
        // The name already belongs to the other appliance, so the save is refused with a toast and
        // the dialog stays open.
        save(edit, "我的其他电器");
        assertEquals("当前家电设备已经存在", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());
        // The reset makes the next assertion prove that a second toast appeared, not the earlier
        // one read again.
        ShadowToast.reset();
        // The appliance's own unchanged name is refused in the same way.
        save(edit, "我的净化器");
        assertEquals("当前家电设备已经存在", ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isShowing());

        // Blank input closes the dialog but changes nothing: the list order, the local
        // queryMark(3) result and the cloud name all stay as they were.
        save(edit, "   ");
        assertFalse(edit.isShowing());
        assertEquals(Arrays.asList("我的净化器", "我的其他电器"), ApplianceTab.names(list));
        assertTrue(new DbDeviceInfo(RuntimeEnvironment.getApplication()).queryMark(3).isEmpty());
        assertEquals("我的净化器", ApplianceTab.cloud("1462000001").get("deviceName").getAsString());
    }
}
