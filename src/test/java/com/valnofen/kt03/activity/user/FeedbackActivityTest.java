/*
 * Robolectric tests of FeedbackActivity, reached by clicking the feedback row of
 * MySettingsActivity and using helpers inherited from AccountAndHelp. One test sends feedback
 * while logged in and checks that the fields are cleared and that StandIn holds the entry
 * unchanged. The other shows the order of refusals when logged out: no network first, then empty
 * fields, then a login prompt.
 */
package com.valnofen.kt03.activity.user;

import android.app.AlertDialog;
import android.widget.EditText;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.ui.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Feedback, from the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest extends AccountAndHelp {

    /**
     * The screen is taken from the intent the settings click starts.
     */
    private FeedbackActivity openFromSettings() {
        click(Robolectric.buildActivity(MySettingsActivity.class).setup().get(), rl_1_my_settings_feedback);
        return next(FeedbackActivity.class);
    }

    @Test
    public void sentFeedbackReachesTheStandIn() throws Exception {
        StandIn.logIn("test", "123456");
        FeedbackActivity screen = openFromSettings();
        ((EditText) screen.findViewById(et_1_caf_comment)).setText("读数很准 & 好用");
        ((EditText) screen.findViewById(et_1_caf_contact)).setText("test@example.com");
        click(screen, rl_1_caf_send);
        assertTrue(toast("发送成功"));
        assertEquals("", text(screen, et_1_caf_comment));
        assertEquals("", text(screen, et_1_caf_contact));
        assertTrue(StandIn.state().contains(
                "\"feedback\":[{\"username\":\"test\",\"suggestion\":\"读数很准 & 好用\",\"connect\":\"test@example.com\"}]"));
    }

    @Test
    public void offlineEmptyAndLoggedOutAreRefused() throws Exception {
        // No login here; the network check comes first, even with a field filled.
        FeedbackActivity screen = openFromSettings();
        EditText contact = (EditText) screen.findViewById(et_1_caf_contact);
        StandIn.wifi(null);
        contact.setText("13800000000");
        click(screen, rl_1_caf_send);
        assertEquals("当前网络连接失败", ShadowToast.getTextOfLatestToast());

        StandIn.wifi("HomeWiFi");
        // Both fields empty gives the empty-data toast.
        contact.setText("");
        click(screen, rl_1_caf_send);
        assertEquals("数据不能为空", ShadowToast.getTextOfLatestToast());

        // one field is enough; logged out, the login dialog comes instead
        contact.setText("13800000000");
        click(screen, rl_1_caf_send);
        // Logged out, the filled contact leads to a login dialog instead of a send; its positive
        // button starts LoginActivity.
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("您还没有登录是否进入登录页面？", shadowOf(login).getMessage().toString());
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // peekNextStartedActivity leaves the intent in place, so the next line can still take it.
        assertTrue(StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null, WAIT));
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The typed contact survives the detour, and StandIn's feedback list stays empty.
        assertEquals("13800000000", contact.getText().toString());
        assertTrue(StandIn.state().contains("\"feedback\":[]"));
    }
}
