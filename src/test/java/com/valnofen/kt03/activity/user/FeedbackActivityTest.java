package com.valnofen.kt03.activity.user;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.ui.LoginActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 27: feedback. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }

    private FeedbackActivity openFromSettings() {
        MySettingsActivity settings = Robolectric.buildActivity(MySettingsActivity.class).setup().get();
        settings.findViewById(R.id.rl_1_my_settings_feedback).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FeedbackActivity.class, next).setup().get();
    }

    @Test
    public void sentFeedbackReachesTheStandIn() throws Exception {
        AccountAndHelp.logIn("test", "123456");
        FeedbackActivity screen = openFromSettings();
        EditText comment = (EditText) screen.findViewById(R.id.et_1_caf_comment);
        EditText contact = (EditText) screen.findViewById(R.id.et_1_caf_contact);
        comment.setText("读数很准 & 好用");
        contact.setText("test@example.com");
        screen.findViewById(R.id.rl_1_caf_send).performClick();
        assertTrue(AccountAndHelp.toast("发送成功"));
        assertEquals("", comment.getText().toString());
        assertEquals("", contact.getText().toString());
        assertTrue(StandIn.state(), StandIn.state().contains(
                "\"feedback\":[{\"username\":\"test\",\"suggestion\":\"读数很准 & 好用\",\"connect\":\"test@example.com\"}]"));
    }

    @Test
    public void offlineEmptyAndLoggedOutAreRefused() throws Exception {
        FeedbackActivity screen = openFromSettings();
        EditText contact = (EditText) screen.findViewById(R.id.et_1_caf_contact);
        StandIn.wifi(null);
        contact.setText("13800000000");
        screen.findViewById(R.id.rl_1_caf_send).performClick();
        assertEquals("当前网络连接失败", ShadowToast.getTextOfLatestToast());

        StandIn.wifi("HomeWiFi");
        contact.setText("");
        screen.findViewById(R.id.rl_1_caf_send).performClick();
        assertEquals("数据不能为空", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // one field is enough; logged out, the login dialog comes instead
        contact.setText("13800000000");
        screen.findViewById(R.id.rl_1_caf_send).performClick();
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录是否进入登录页面？", shadowOf(login).getMessage().toString());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(() -> {
            Intent next = shadowOf(app).getNextStartedActivity();
            return next != null && LoginActivity.class.getName().equals(next.getComponent().getClassName());
        }, AccountAndHelp.WAIT));
        assertEquals("13800000000", contact.getText().toString());
        assertTrue(StandIn.state().contains("\"feedback\":[]"));
    }
}
