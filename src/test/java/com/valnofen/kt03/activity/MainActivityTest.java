/*
 * Tests MainActivity against StandIn: tab switching, the sliding side menu and its rows, the back
 * key, and the online label in LAN and cloud mode. Back closes the menu, then returns to the
 * indoor tab, and only then needs a double press to exit. Each test first resets process-wide
 * flags through Home.start. Afterwards it stops KT03Module's shared timer and executors, which
 * would otherwise keep polling into the next test. Replies from background threads are awaited
 * with StandIn.await, while work on the main thread is run by idling the main looper.
 */
package com.valnofen.kt03.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.user.MySettingsActivity;
import com.valnofen.kt03.activity.user.PersonalCenterActivity;
import com.valnofen.kt03.activity.user.WebActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.fragment.HomeApplianceControlFragment;
import com.valnofen.kt03.fragment.HomeIndoorEnvironmentFragment;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.kt03.view.ResideLayout;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's tabs, side menu, back key and online status. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Milliseconds that StandIn.await waits for polling and network replies.
     */
    private static final long WAIT = 15000;
    private Application app;
    /**
     * Kept so that a test can drive lifecycle steps such as pause and resume.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Home.start("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Home.stopPolling();
    }

    /**
     * deviceIp becomes both the stored KT03 address and Constant.URL_KT03, so Home.deadAddress()
     * leaves LAN checks unanswered.
     */
    private void startMain(String deviceIp) {
        Home.logInWithDevice(deviceIp);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Idling runs the work that the click posted to the main looper, such as fragment changes,
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        // Returns null when nothing was started, and each call consumes one recorded intent.
        return next == null ? null : next.getComponent().getClassName();
    }

    private boolean status(String label) {
        // Both the label and SPManager's stored status must match, so the screen and the stored
        // state agree.
        return label.equals(text(R.id.tv_1_mainactivity_control_state)) && label.equals(SPManager.getInstance().getKT03Status());
    }

    private String applianceStatus() {
        // Reads the label inside the appliance fragment's own view and returns null if that
        // fragment was never added.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeApplianceControlFragment) {
                return ((TextView) f.getView().findViewById(R.id.tv_1_home_appliance_control_state)).getText().toString();
            }
        }
        return null;
    }

    /**
     * With indoor true, expects the indoor tab's select icon and green text, the appliance tab's
     * plain icon and grey text, only the indoor fragment visible, and the menu button shown. With
     * false, it expects the reverse and the menu button gone.
     */
    private void assertTab(boolean indoor) {
        int green = main.getResources().getColor(R.color.color_50b017);
        int grey = main.getResources().getColor(R.color.color_aaaaaa);
        assertEquals(indoor ? R.drawable.drw_1_home_indoor_environment_select_icon : R.drawable.drw_1_home_indoor_environment_icon,
                shadowOf(((ImageView) main.findViewById(R.id.iv_1_home_indoor_environment)).getDrawable()).getCreatedFromResId());
        assertEquals(indoor ? R.drawable.drw_1_home_appliance_control_icon : R.drawable.drw_1_home_appliance_control_select_icon,
                shadowOf(((ImageView) main.findViewById(R.id.iv_1_home_appliance_control)).getDrawable()).getCreatedFromResId());
        assertEquals(indoor ? green : grey, ((TextView) main.findViewById(R.id.tv_1_home_indoor_environment)).getCurrentTextColor());
        assertEquals(indoor ? grey : green, ((TextView) main.findViewById(R.id.tv_1_home_appliance_control)).getCurrentTextColor());
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            assertEquals(indoor == f instanceof HomeIndoorEnvironmentFragment, f.isVisible());
        }
        assertEquals(indoor ? View.VISIBLE : View.GONE, main.findViewById(R.id.rl_1_indoor_menu).getVisibility());
    }

    /** Draws a second of frames: the menu slides in computeScroll, which runs when the screen is drawn. */
    private void frames() {
        View root = main.getWindow().getDecorView();
        // The bitmap takes the decor view's size, so the view must already be laid out by setup();
        // a zero width or height would make createBitmap throw.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        // 60 frames of 16 ms each advance the clock by 960 ms, drawing each frame so that
        // computeScroll runs.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            root.draw(canvas);
        }
    }

    @Test
    public void tabsSwitchAndBackClosesMenuThenReturnsToIndoorThenAsksBeforeLeaving() {
        startMain(StandIn.HOST);
        click(R.id.ll_1_home_indoor_environment_button);
        assertTab(true);
        click(R.id.ll_1_home_appliance_control_button);
        assertTab(false);
        click(R.id.ll_1_home_indoor_environment_button);
        assertTab(true);

        ResideLayout menu = (ResideLayout) main.findViewById(R.id.rl_1_home_menu);
        click(R.id.rl_1_indoor_menu);
        // The slide advances only when frames are drawn, so isOpen is checked after frames().
        frames();
        assertTrue(menu.isOpen());
        // With the menu open, back closes it first.
        main.onBackPressed();
        frames();
        assertFalse(menu.isOpen());

        click(R.id.ll_1_home_appliance_control_button);
        // On the appliance tab, back returns to the indoor tab instead of leaving.
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTab(true);
        // The first back on the indoor tab only shows the press-again toast.
        main.onBackPressed();
        assertEquals("再点一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // the count starts again
        // After 2.1 seconds the earlier press no longer counts, so this press shows the toast
        // again, and the next press within the window finishes the screen.
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuRowsOpenTheirScreens() {
        startMain(StandIn.HOST);
        click(R.id.rl_1_indoor_menu);
        assertEquals("小明", text(R.id.tv_user_name));
        click(R.id.ci_1_home_menu_icon);
        assertEquals(PersonalCenterActivity.class.getName(), nextScreen());
        click(R.id.rl_1_home_menu_purchase_products);
        Intent web = shadowOf(app).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
        // Only the path is checked, so the host the app builds the URL from is left open.
        assertTrue(web.getStringExtra(WebActivity.INTENT_POST_URL).endsWith("/pm25/healthyEquipment.html"));
        click(R.id.rl_1_home_menu_common_problem);
        assertEquals(CommonProblemActivity.class.getName(), nextScreen());
        click(R.id.rl_1_home_menu_contact_us);
        assertEquals(ContactUsActivity.class.getName(), nextScreen());
        click(R.id.rl_1_home_menu_my_settings);
        assertEquals(MySettingsActivity.class.getName(), nextScreen());

        // the start's own silent check offers version 1.0.5 first; the row checks again
        assertTrue(StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, WAIT));
        // Dismissed here so that the menu row's dialog can be told apart from this one by
        // identity.
        AlertDialog first = ShadowAlertDialog.getLatestAlertDialog();
        first.dismiss();
        click(R.id.rl_1_home_menu_app_upgrade);
        // A new latest dialog means the row's own check has answered.
        assertTrue(StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != first, WAIT));
        assertEquals("发现新版本1.0.5，是否立即更新？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void menuSendsALoggedOutUserToLoginAndRefusesPurchaseOnTheKT03Hotspot() {
        startMain(StandIn.HOST);
        UserModule.getInstance().logout();
        // Pausing and resuming makes the screen read the login state again, which turns the name
        // into the logged-out label.
        controller.pause().resume();
        assertEquals("未登录", text(R.id.tv_user_name));
        click(R.id.ci_1_home_menu_icon);
        assertEquals(LoginActivity.class.getName(), nextScreen());

        // On this hotspot SSID, purchase is refused with a toast and no screen is started.
        StandIn.wifi("Aigo KT03-1A2B");
        click(R.id.rl_1_home_menu_purchase_products);
        assertEquals("直连模式不支持购买产品", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void lanStatusFollowsWhetherTheKT03AnswersOnBothLabels() {
        // With a dead address, LAN checks go unanswered, so the label settles on offline first.
        startMain(Home.deadAddress());
        assertTrue(StandIn.await(() -> status("局域网离线"), WAIT));
        assertFalse(UiConstant.isOnlineStatus);
        // Repointing the URL while polling runs lets a later check succeed, which shows that the
        // poll reads Constant.URL_KT03 again on each round.
        Constant.URL_KT03 = StandIn.HOST;
        assertTrue(StandIn.await(() -> status("局域网在线"), WAIT));
        assertTrue(UiConstant.isOnlineStatus);
        click(R.id.ll_1_home_appliance_control_button);
        // The appliance fragment's label shows the same status as the main label.
        assertEquals("局域网在线", applianceStatus());
    }

    @Test
    public void cloudStatusFollowsGetStatus() throws Exception {
        // An SSID other than the stored HomeWiFi selects cloud mode, so the dead LAN address plays
        // no part in the status.
        StandIn.wifi("OfficeNet");
        startMain(Home.deadAddress());
        assertTrue(StandIn.await(() -> status("云端在线"), WAIT));
        // Setting StandIn's online flag to 0 makes the next cloud check report offline.
        StandIn.get("/stand-in/set?online=0");
        assertTrue(StandIn.await(() -> status("云端离线"), WAIT));
        assertFalse(UiConstant.isOnlineStatus);
    }

    @Test
    public void aSecondConnectionPollReplacesTheFirst() {
        // Drives KT03Module directly, without MainActivity, with LAN mode forced on.
        Home.logInWithDevice(StandIn.HOST);
        Constant.isLocalNet = true;
        AtomicInteger first = new AtomicInteger();
        KT03Module.getInstance().ScheduleExecutor(new KT03Module.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean online) {
                first.incrementAndGet();
            }

            @Override
            public void onFailure(String err) {
            }
        });
        assertTrue(StandIn.await(() -> first.get() == 1, WAIT));
        // A second call, with a null listener, must replace the first poll; if the first poll kept
        // running, its listener would count again.
        KT03Module.getInstance().ScheduleExecutor(null);
        // Gives a second callback six seconds to happen; the result is ignored, and the count is
        // checked instead.
        StandIn.await(() -> first.get() > 1, 6000);
        assertEquals(1, first.get());
    }

    @Test
    public void losingTheNetworkShowsOfflineAndItsReturnChecksAgain() throws Exception {
        startMain(StandIn.HOST);
        assertTrue(StandIn.await(() -> status("局域网在线"), WAIT));
        // let the running checks end, so that only the broadcast can change the label
        KT03Module.getInstance().setCancelKT03AirInfo(true);
        // pollingEnded turns true once timerOnline is null.
        assertTrue(StandIn.await(Home::pollingEnded, WAIT));

        StandIn.wifi(null);
        // The screen's connectivity handling runs on the main looper, hence the idle before the
        // synchronous asserts.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(status("局域网离线"));
        assertFalse(UiConstant.isOnlineStatus);

        // The cancel flag is cleared before the broadcast so that the check the broadcast starts
        // can run.
        KT03Module.getInstance().setCancelKT03AirInfo(false);
        StandIn.wifi("HomeWiFi");
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Only the stored status is awaited, since the check answers from a background thread.
        assertTrue(StandIn.await(() -> "局域网在线".equals(SPManager.getInstance().getKT03Status()), WAIT));
    }
}
