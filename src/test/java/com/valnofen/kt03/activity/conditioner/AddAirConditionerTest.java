/*
 * Drives the air-conditioner adding screens under Robolectric; before each test,
 * Appliances.atHome(true) logs in and puts the phone on the home LAN. A brand tapped in
 * BrandListActivity opens MatchRemote, where each key row of a template is tapped and its yes/no
 * dialog answered. MatchRemote's add button then opens ConfirmRemoteActivity, whose save stores
 * the device in DeviceModule and returns to MainActivity. Other tests cover numbering of later
 * devices, the add button's refusals, the failure report reached after every template fails, model
 * search, and brand taps without network. Screens are chained by reading the next started Intent
 * from the application's shadow and building the target activity with it.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.usermodule.business.UserModule;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.valnofen.kt03.activity.conditioner.Appliances.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Add an air conditioner from the code library (brand list, templates, search, save, failure report). */
@RunWith(RobolectricTestRunner.class)
public class AddAirConditionerTest {
    /**
     * The four key rows of a template. The add button refuses until each of them has been answered
     * yes, so tests that reach the confirm screen answer all four.
     */
    private static final int[] ROWS = {R.id.rl_1_add_ac_add_template_item_model, R.id.rl_1_add_ac_add_template_item_switch,
            R.id.rl_1_add_ac_add_template_item_add_temp, R.id.rl_1_add_ac_add_template_item_reduction_temp};
    /**
     * Its shadow records every startActivity, which next() and the assertNull checks read one by
     * one.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before anything is built, so the login, the stored KT03 and the LAN flags hold for
        // every screen a test creates.
        Appliances.atHome(true);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Pops the oldest unread started Intent and checks its target class. When nothing was started,
     * next is null and the check fails with a NullPointerException instead of an assertion
     * message.
     */
    private Intent next(Class<?> expected) {
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Each brand row as "<letter header, if shown> <text>;". */
    private static String shown(RecyclerView list) {
        // Reads only the rows currently attached to the RecyclerView, so callers first wait until
        // all five are laid out. A row whose letter tag is hidden adds only a space, as Hisense
        // does after Haier under H.
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView tag = (TextView) list.getChildAt(i).findViewById(R.id.tv_1_add_air_condition_tag);
            shown.append(tag.getVisibility() == View.VISIBLE ? tag.getText() : "").append(' ')
                    .append(text(list.getChildAt(i), R.id.tv_1_add_air_condition_brand)).append(';');
        }
        return shown.toString();
    }

    /** Brand 1 is 格力; brand 2, 美的, has two air-conditioner remotes and a fan, which is no template. */
    private MatchRemote matchBrand(int id, String name) {
        // Builds the Intent the brand list would send: the id as brand_id and the Brand as a
        // serializable extra.
        Brand brand = new Brand();
        brand.setId(id);
        brand.setBrand_tra(name);
        return match(new Intent(app, MatchRemote.class).putExtra("brand_id", id).putExtra("brand", brand));
    }

    private MatchRemote match(Intent intent) {
        // setup() only starts the screen; the templates arrive later, so the wait is on a key row
        // existing.
        MatchRemote match = Robolectric.buildActivity(MatchRemote.class, intent).setup().get();
        assertTrue(Appliances.await(() -> match.findViewById(R.id.rl_1_add_ac_add_template_item_switch) != null));
        // Both brands used here have two templates, and matching starts on the first, shown as
        // 1/2.
        assertEquals("1/2模板", text(match, R.id.tv_1_add_ac_add_template_number));
        return match;
    }

    /** Taps a key row of the shown template and answers the question "空调是否有响应？". */
    private static void answer(Activity match, int row, boolean yes) {
        // The tap raises the question dialog. makesure answers yes and cancel answers no.
        // Appliances.dialog() returns null when no dialog shows, so a tap that raises none fails
        // here.
        match.findViewById(row).performClick();
        Appliances.dialog().findViewById(yes ? R.id.btn_user_home_makesure : R.id.btn_user_home_cancel).performClick();
    }

    private ConfirmRemoteActivity confirm(Intent intent) {
        // The key buttons are added to this layout after loading; five children means the remote's
        // keys are ready to tap.
        ConfirmRemoteActivity confirm = Robolectric.buildActivity(ConfirmRemoteActivity.class, intent).setup().get();
        LinearLayout keys = (LinearLayout) confirm.findViewById(R.id.ll_1_confirm_remote_keys);
        assertTrue(Appliances.await(() -> keys.getChildCount() == 5));
        return confirm;
    }

    @Test
    public void brandTemplateConfirmedKeysSaveAsMyAirConditioner() throws Exception {
        AddAirConditionerActivity add = Robolectric.buildActivity(AddAirConditionerActivity.class).setup().get();
        // The add entry starts BrandListActivity, whose Intent next() returns to build the list.
        add.findViewById(R.id.ll_1_add_air_condition_add).performClick();
        BrandListActivity brands = Robolectric.buildActivity(BrandListActivity.class, next(BrandListActivity.class)).setup().get();
        RecyclerView brandList = (RecyclerView) brands.findViewById(R.id.rv_1_add_air_condition_brands);
        assertTrue(Appliances.await(() -> brandList.getChildCount() == 5));
        // Brands are sorted by letter, and the tag shows only on the first brand of each letter,
        // so 海信 has none after 海尔.
        assertEquals("A 奥克斯   (AUX);G 格力   (Gree);H 海尔   (Haier); 海信   (Hisense);M 美的   (Midea);", shown(brandList));
        // Child 1 is 格力 (Gree), brand id 1.
        brandList.getChildAt(1).findViewById(R.id.ll_1_add_air_condition_brands).performClick();
        MatchRemote match = match(next(MatchRemote.class));
        assertEquals("格力空调", text(match, R.id.tv_1_add_appliance_control_title));
        // Each yes confirms one key. The state check below waits until StandIn's state holds these
        // four strings.
        for (int row : ROWS) {
            answer(match, row, true);
        }
        assertTrue(Appliances.stateHas("38K-101-01-A1C3E5", "38K-101-03-C3E5A7", "38K-101-04-D4F6B8", "38K-101-05-E5A7C9"));
        // With all four rows confirmed, the add button opens the confirm screen for the first
        // template's remote, id 101.
        match.findViewById(R.id.rl_1_add_ac_add_remote_control).performClick();
        Intent toConfirm = next(ConfirmRemoteActivity.class);
        assertEquals(101, toConfirm.getIntExtra("remote_id", 0));

        ConfirmRemoteActivity confirm = confirm(toConfirm);
        // Saving stores the device under its remote id as a string, with name 我的空调 and type 1. It
        // posts the same fields to the cloud and returns to MainActivity.
        confirm.findViewById(R.id.btn_1_confirm_remote_save).performClick();
        Intent home = next(MainActivity.class);
        DeviceInfoObject stored = DeviceModule.getInstance().getDeviceInfoId("101");
        assertEquals("我的空调 1", stored.getDeviceName() + " " + stored.getDeviceType());
        assertTrue(Appliances.stateHas("\"conditionerId\":\"101\"", "\"deviceName\":\"我的空调\""));

        // The new device is the only row of the home screen's appliance tab.
        ListView list = Appliances.applianceTab(Robolectric.buildActivity(MainActivity.class, home).setup().get(), 1);
        assertEquals("我的空调", text(list.getChildAt(0), R.id.tv_1_appliance_control_device_name));
    }

    @Test
    public void furtherAirConditionersAreNumbered() throws Exception {
        // The first save takes the bare name, and each later one appends a number starting at 1,
        // so three saves give 我的空调, 我的空调1, 我的空调2.
        String[] expected = {"我的空调", "我的空调1", "我的空调2"};
        int[] remotes = {101, 301, 402};
        for (int i = 0; i < remotes.length; i++) {
            confirm(new Intent(app, ConfirmRemoteActivity.class).putExtra("remote_id", remotes[i]).putExtra("brand", new Brand()))
                    .findViewById(R.id.btn_1_confirm_remote_save).performClick();
            assertEquals(expected[i], DeviceModule.getInstance().getDeviceInfoId("" + remotes[i]).getDeviceName());
        }
    }

    @Test
    public void addNeedsAllKeysConfirmedANetworkAndANewTemplate() throws Exception {
        // Stores remote 101 as already added, so 格力's first template, which is remote 101, counts
        // as taken.
        DeviceInfoObject added = new DeviceInfoObject();
        added.setConditionerId("101");
        added.setDeviceType("1");
        added.setDeviceName("我的空调");
        DeviceModule.getInstance().addDeviceInfo(added);
        MatchRemote match = matchBrand(1, "格力");
        View addButton = match.findViewById(R.id.rl_1_add_ac_add_remote_control);
        // With one of four rows confirmed, the add button toasts 请确认完所有按键后进行添加 (confirm all keys
        // before adding).
        answer(match, ROWS[0], true);
        addButton.performClick();
        assertEquals("请确认完所有按键后进行添加", ShadowToast.getTextOfLatestToast());
        for (int i = 1; i < ROWS.length; i++) {
            answer(match, ROWS[i], true);
        }
        // All keys are confirmed but the remote is already stored, so a notice 此遥控器模板已添加 (template
        // already added) shows and nothing starts.
        addButton.performClick();
        AlertDialog notice = Appliances.dialog();
        assertEquals("此遥控器模板已添加", text(notice.getWindow().getDecorView(), R.id.tv_remind));
        assertNull(shadowOf(app).getNextStartedActivity());
        notice.findViewById(R.id.btn_user_home_makesure).performClick();
        // With Wi-Fi off, the add button toasts the network check and starts nothing.
        StandIn.wifi(null);
        addButton.performClick();
        assertEquals("请检查当前网络连接是否正常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void noOnEveryAirConditionerTemplateLeadsToTheFailureReport() throws Exception {
        MatchRemote match = matchBrand(2, "美的");
        // A single no on any key row fails the template. The dialog asks to switch to the next
        // template, and its confirm moves to 2/2.
        answer(match, ROWS[1], false);
        AlertDialog failed = Appliances.dialog();
        assertEquals("按键匹配失败，请切换到下一个模板", text(failed.getWindow().getDecorView(), R.id.tv_remind));
        failed.findViewById(R.id.btn_user_home_makesure).performClick();
        assertTrue(Appliances.await(() -> "2/2模板".equals(text(match, R.id.tv_1_add_ac_add_template_number))));
        // Switching templates starts no activity; only failing the last one does.
        assertNull(shadowOf(app).getNextStartedActivity());
        answer(match, ROWS[1], false);
        Appliances.dialog().findViewById(R.id.btn_user_home_makesure).performClick();
        // A no on the last template, once confirmed, opens the failure report instead of
        // switching.
        next(AddACMatchFailsActivity.class);
    }

    @Test
    public void failureReportReachesTheCloudAndChecksItsFields() throws Exception {
        AddACMatchFailsActivity report = Robolectric.buildActivity(AddACMatchFailsActivity.class).setup().get();
        EditText brand = (EditText) report.findViewById(R.id.et_1_add_ac_match_fails_brand);
        EditText model = (EditText) report.findViewById(R.id.et_1_add_ac_match_fails_model);
        View submit = report.findViewById(R.id.rl_1_add_ac_match_fails_submit);
        brand.setText("大金");
        // A model of only spaces is refused as empty: 数据不能为空 (data cannot be empty).
        model.setText("  ");
        submit.performClick();
        assertEquals("数据不能为空", ShadowToast.getTextOfLatestToast());

        model.setText("FTXS35");
        ((EditText) report.findViewById(R.id.et_1_add_ac_match_fails_description)).setText("遥控器 无响应");
        submit.performClick();
        // A complete report is posted. Success toasts 提交成功 and clears the fields, and the state
        // JSON holds the model under the key series.
        assertTrue(Appliances.await(() -> "提交成功".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", brand.getText().toString());
        assertTrue(StandIn.state().contains("\"brand\":\"大金\",\"series\":\"FTXS35\",\"description\":\"遥控器 无响应\""));

        // Without Wi-Fi, a refilled report is refused with 当前网络连接失败 before any posting.
        StandIn.wifi(null);
        brand.setText("大金");
        model.setText("FTXS35");
        submit.performClick();
        assertEquals("当前网络连接失败", ShadowToast.getTextOfLatestToast());

        // With Wi-Fi back but logged out, submit asks in a dialog whether to open the login
        // screen.
        StandIn.wifi("HomeWiFi");
        UserModule.getInstance().logout();
        submit.performClick();
        assertEquals("您还没有登录是否进入登录页面？", shadowOf(Appliances.dialog()).getMessage().toString());
    }

    @Test
    public void searchListsAirConditionerRemotesByModelAndOpensTheConfirmScreen() throws Exception {
        SearchRemoteActivity search = Robolectric.buildActivity(SearchRemoteActivity.class).setup().get();
        ListView list = (ListView) search.findViewById(R.id.lv_1_add_ac_model_search);
        ((EditText) search.findViewById(R.id.cet_1_add_ac_model_search)).setText("35");
        assertTrue(Appliances.await(() -> list.getChildCount() == 3));
        String models = "";
        for (int i = 0; i < 3; i++) {
            models += text(list.getChildAt(i), R.id.tv_1_add_ac_model) + ";";
        }
        assertEquals("KFR-35GW;KFR-35GW/05;KFR-35GW/BP3DN8Y;", models);
        // Row 1, KFR-35GW/05, opens the confirm screen with its own remote id 301 and brand 海尔, so
        // each result carries its remote and brand.
        shadowOf(list).performItemClick(1);
        Intent toConfirm = next(ConfirmRemoteActivity.class);
        assertEquals(301, toConfirm.getIntExtra("remote_id", 0));
        assertEquals("海尔", ((Brand) toConfirm.getSerializableExtra("brand")).getBrand_tra());
    }

    @Test
    public void brandWithoutNetworkOrWithoutRemotesIsRefused() throws Exception {
        BrandListActivity brands = Robolectric.buildActivity(BrandListActivity.class).setup().get();
        RecyclerView list = (RecyclerView) brands.findViewById(R.id.rv_1_add_air_condition_brands);
        assertTrue(Appliances.await(() -> list.getChildCount() == 5));
        StandIn.wifi(null);
        // Child 3 is 海信 (Hisense). With no Wi-Fi, the tap only toasts.
        list.getChildAt(3).findViewById(R.id.ll_1_add_air_condition_brands).performClick();
        assertEquals("请检查当前网络连接是否正常", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        StandIn.wifi("HomeWiFi");
        list.getChildAt(3).findViewById(R.id.ll_1_add_air_condition_brands).performClick();
        Intent toMatch = next(MatchRemote.class);
        // 海信's brand id is 5.
        assertEquals(5, toMatch.getIntExtra("brand_id", 0));
        Robolectric.buildActivity(MatchRemote.class, toMatch).setup();
        // MatchRemote for this brand gets no templates and toasts 当前网络连接失败 once its loading ends.
        assertTrue(Appliances.await(() -> "当前网络连接失败".equals(ShadowToast.getTextOfLatestToast())));
    }
}
