/*
 * Robolectric tests of infrared learning, which runs from type choice through the send, accept,
 * test and save screens to the main screen. Robolectric does not launch started activities, so
 * every step takes the next started intent with next() and builds the following screen from it. A
 * key press at the KT03 is simulated by a StandIn request that carries the code. ApplianceTab
 * reports whether learning is running, which IR codes were sent and what the cloud holds. Each
 * test starts after Appliances.atHome(true).
 */
package com.valnofen.kt03.activity.otherdevice;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.valnofen.kt03.activity.conditioner.Appliances;
import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.activity.connectconfiguration.Kt03Net;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.fragment.ApplianceTab;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Learn a key at the KT03, test it, save it as an appliance. */
@RunWith(RobolectricTestRunner.class)
public class AddInfraredSendActivityTest {
    /**
     * Test application whose shadow records started activities.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        Appliances.atHome(true);
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * getNextStartedActivity removes the intent it returns, so the first non-null intent is kept
     * in the reference and not polled again; the wait is two ApplianceTab.WAIT periods so a failed
     * learn has time to end.
     */
    private Intent next(Class<? extends Activity> screen) {
        AtomicReference<Intent> next = new AtomicReference<>();
        StandIn.await(() -> {
            if (next.get() == null) {
                next.set(shadowOf(app).getNextStartedActivity());
            }
            return next.get() != null;
        }, 2 * ApplianceTab.WAIT); // a failed learn ends after 12 s
        assertNotNull("no screen started, expected " + screen.getSimpleName(), next.get());
        assertEquals(screen.getName(), next.get().getComponent().getClassName());
        return next.get();
    }

    /**
     * Picks the appliance type by its row, opens the send screen from the resulting intent and
     * starts learning; the method returns only once ApplianceTab reports learning as running, so
     * callers can press a key or let it time out.
     */
    private void learn(int typeRow) {
        Activity type = Robolectric.buildActivity(AddElectricTypeActivity.class).setup().get();
        type.findViewById(typeRow).performClick();
        Activity send = Robolectric.buildActivity(AddInfraredSendActivity.class, next(AddInfraredSendActivity.class)).setup().get();
        send.findViewById(R.id.rl_1_add_infrared_send_next_step).performClick();
        assertTrue(ApplianceTab.await(ApplianceTab::learning));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void learnedPurifierKeyIsTestedSavedAndListed() throws Exception {
        learn(R.id.rl_1_add_appliance_control_purifier);
        StandIn.get("/stand-in/press?code=LRN-PURIFIER-7");
        Activity accept = Robolectric.buildActivity(AddKeyAcceptActivity.class, next(AddKeyAcceptActivity.class)).setup().get();
        assertEquals("恭喜，按键接收成功，点击接收成功按钮进入按键测试界面", text(accept, R.id.tv_add_key_accept_text));
        assertEquals("接收成功", text(accept, R.id.tv_1_add_key_accept_button));
        assertFalse(ApplianceTab.learning());

        accept.findViewById(R.id.rl_1_add_key_accept_button).performClick();
        Activity test = Robolectric.buildActivity(AddKeyTestActivity.class, next(AddKeyTestActivity.class)).setup().get();
        test.findViewById(R.id.iv_1_add_key_test_button_test).performClick();
        assertTrue(ApplianceTab.await(() -> ApplianceTab.irCodes().contains("LRN-PURIFIER-7")));

        test.findViewById(R.id.btn_1_add_key_test_success).performClick();
        Activity save = Robolectric.buildActivity(AddKeySaveActivity.class, next(AddKeySaveActivity.class)).setup().get();
        save.findViewById(R.id.rl_1_add_key_save_keep_it_up_add).performClick();
        Intent home = next(MainActivity.class);
        assertTrue(ApplianceTab.await(() -> ApplianceTab.cloud(null) != null));
        String onCloud = ApplianceTab.cloud(null).toString();
        // The cloud JSON is the failure message, so a mismatch shows what was sent.
        assertTrue(onCloud, onCloud.contains("\"deviceName\":\"我的净化器\"") && onCloud.contains("\"deviceType\":\"2\"")
                && onCloud.contains("\"openCode\":\"LRN-PURIFIER-7\""));

        ListView list = ApplianceTab.open(home);
        assertTrue(StandIn.await(() -> ApplianceTab.names(list).contains("我的净化器"), ApplianceTab.WAIT));
    }

    @Test
    public void noKeyPressedInTimeOffersToLearnAgain() {
        // With no press the attempt times out and the accept screen gets an empty "code" extra.
        learn(R.id.rl_1_add_appliance_control_humidifier);
        Intent failed = next(AddKeyAcceptActivity.class);
        assertEquals("", failed.getStringExtra("code"));
        // the poll timer ends with the timeout
        assertTrue(StandIn.await(() -> Thread.getAllStackTraces().values().stream()
                .noneMatch(stack -> Arrays.toString(stack).contains("NewTimerTask")), 3000));
        // The failure text and the relearn button follow from the empty code; relearning carries
        // the humidifier's deviceType "3" back to the send screen.
        Activity accept = Robolectric.buildActivity(AddKeyAcceptActivity.class, failed).setup().get();
        assertEquals("抱歉，红外信号接收失败，请点击重新学习按钮，进入红外学习界面重新学习按键", text(accept, R.id.tv_add_key_accept_text));
        assertEquals("重新学习", text(accept, R.id.tv_1_add_key_accept_button));
        accept.findViewById(R.id.rl_1_add_key_accept_button).performClick();
        assertEquals("3", next(AddInfraredSendActivity.class).getStringExtra("deviceType"));
    }

    @Test
    public void anUnreachableKt03EndsTheAttemptAsFailed() {
        // With the KT03 unreachable, the attempt ends the same way as a timeout: an empty code.
        Constant.URL_KT03 = Kt03Net.NOWHERE;
        Intent intent = new Intent(app, AddInfraredSendActivity.class).putExtra("deviceType", "2");
        Robolectric.buildActivity(AddInfraredSendActivity.class, intent).setup().get()
                .findViewById(R.id.rl_1_add_infrared_send_next_step).performClick();
        assertEquals("", next(AddKeyAcceptActivity.class).getStringExtra("code"));
    }

    @Test
    public void backDuringLearningAbandonsTheAttempt() throws Exception {
        learn(R.id.rl_1_add_appliance_control_purifier);
        Dialog learning = ShadowDialog.getLatestDialog();
        assertTrue(learning.isShowing());
        learning.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(learning.isShowing());
        StandIn.get("/stand-in/press?code=LRN-LATE");
        assertTrue(ApplianceTab.await(() -> !ApplianceTab.learning()));
        // Its result is not checked: the wait only gives a late screen start up to 3 s to appear,
        // and the next line requires that none did.
        StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null, 3000);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutNetworkLearningDoesNotStart() throws Exception {
        // Without Wi-Fi the send screen refuses with a toast and learning never starts.
        StandIn.wifi(null);
        Intent intent = new Intent(app, AddInfraredSendActivity.class).putExtra("deviceType", "2");
        Activity send = Robolectric.buildActivity(AddInfraredSendActivity.class, intent).setup().get();
        send.findViewById(R.id.rl_1_add_infrared_send_next_step).performClick();
        assertEquals("请检查网络", ShadowToast.getTextOfLatestToast());
        assertFalse(ApplianceTab.learning());
    }

    @Test
    public void otherAppliancesGetTheirOwnDefaultName() {
        // Types "2" and "3" are saved straight from the save screen with the codes LRN-2 and
        // LRN-3.
        for (String type : new String[]{"2", "3"}) {
            Intent intent = new Intent(app, AddKeySaveActivity.class).putExtra("deviceType", type).putExtra("code", "LRN-" + type);
            Robolectric.buildActivity(AddKeySaveActivity.class, intent).setup().get()
                    .findViewById(R.id.rl_1_add_key_save_keep_it_up_add).performClick();
            next(MainActivity.class);
            long second = System.currentTimeMillis() / 1000; // the id is the save time in seconds
            // Waiting for the next whole second keeps the two save-time ids from colliding.
            StandIn.await(() -> System.currentTimeMillis() / 1000 > second, 3000);
        }
        // The first saved record is type "2" and the second type "3", each with its own default
        // name; the cloud then holds both.
        List<DeviceInfoObject> saved = DeviceModule.getInstance().getDeviceInfo();
        assertEquals("我的净化器", saved.get(0).getDeviceName());
        assertEquals("我的其他电器", saved.get(1).getDeviceName());
        assertEquals("LRN-3", saved.get(1).getOpenCode());
        assertTrue(ApplianceTab.await(() -> ApplianceTab.cloud().size() == 2));
    }
}
