package com.valnofen.kt03.activity.user;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.ui.FindPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 26: change the password (UpdatePasswordActivity2) and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
        AccountAndHelp.logIn("test", "123456");
    }

    private UpdatePasswordActivity2 openFromPersonalCentre() {
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        centre.findViewById(R.id.rl_1_personal_center_modify_passwords).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(UpdatePasswordActivity2.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(UpdatePasswordActivity2.class, next).setup().get();
    }

    private static void submit(UpdatePasswordActivity2 screen, String old, String new1, String new2) {
        ((EditText) screen.findViewById(R.id.et_1_old_pwd)).setText(old);
        ((EditText) screen.findViewById(R.id.et_1_new_pwd)).setText(new1);
        ((EditText) screen.findViewById(R.id.et_1_new_pwd2)).setText(new2);
        screen.findViewById(R.id.btn_1_ok).performClick();
    }

    private static String loginAnswer(String username, String password) {
        AtomicReference<String> answer = new AtomicReference<>();
        UserModule.getInstance().login(username, password, new UserModule.OnPostListener<User>() {
            @Override
            public void onSuccess(User data) {
                answer.set("ok");
            }

            @Override
            public void onFailure(String error) {
                answer.set(error);
            }
        });
        assertTrue(StandIn.await(() -> answer.get() != null, AccountAndHelp.WAIT));
        return answer.get();
    }

    @Test
    public void newPasswordIsTakenAndTheOldOneNoLongerLogsIn() throws Exception {
        UpdatePasswordActivity2 screen = openFromPersonalCentre();
        submit(screen, "123456", "abc789", "abc789");
        assertTrue(AccountAndHelp.toast("修改密码成功"));
        assertTrue(screen.isFinishing());
        assertTrue(StandIn.state().contains("\"passwordsChanged\":{\"test\":\"abc789\"}"));
        assertEquals("用户名或密码错误", loginAnswer("test", "123456"));
        assertEquals("ok", loginAnswer("test", "abc789"));
    }

    @Test
    public void fiveChecksInOrderThenTheStandInsRefusal() throws Exception {
        UpdatePasswordActivity2 screen = openFromPersonalCentre();
        submit(screen, "123456", "", "abc789");
        assertTrue(AccountAndHelp.toast("密码不能为空"));
        submit(screen, "123456", "abc789", "abc780");
        assertTrue(AccountAndHelp.toast("两次输入的新密码不同"));
        submit(screen, "12345", "abc789", "abc789");
        assertTrue(AccountAndHelp.toast("请输入正确格式的密码"));
        assertTrue(screen.findViewById(R.id.et_1_old_pwd).isFocused());
        submit(screen, "123456", "abc-789", "abc-789");
        assertTrue(screen.findViewById(R.id.et_1_new_pwd).isFocused());
        submit(screen, "123456", "123456", "123456");
        assertTrue(AccountAndHelp.toast("新旧密码一致,请重新输入"));
        assertTrue(StandIn.state().contains("\"passwordsChanged\":{}"));

        submit(screen, "654321", "abc789", "abc789");
        assertTrue(AccountAndHelp.toast("修改密码失败：原密码错误"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void forgotPasswordOpensFindPasswordWhoseRequestReachesTheStandIn() throws Exception {
        UpdatePasswordActivity2 screen = openFromPersonalCentre();
        screen.findViewById(R.id.tv_1_forgot_pwd).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(FindPasswordActivity.class.getName(), next.getComponent().getClassName());
        FindPasswordActivity find = Robolectric.buildActivity(FindPasswordActivity.class, next).setup().get();
        EditText username = (EditText) find.findViewById(R.id.et_find_username);
        find.findViewById(R.id.btn_find_send).performClick();
        assertTrue(AccountAndHelp.toast("用户名不能为空"));
        username.setText("nobody");
        find.findViewById(R.id.btn_find_send).performClick();
        assertTrue(AccountAndHelp.toast("用户不存在"));
        assertFalse(find.isFinishing());
        username.setText("test");
        find.findViewById(R.id.btn_find_send).performClick();
        assertTrue(AccountAndHelp.toast("找回密码的邮件已发送"));
        assertTrue(find.isFinishing());
        assertTrue(StandIn.state().contains("\"findPassword\":[\"test\"]"));
    }
}
