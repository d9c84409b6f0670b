/*
 * Tests changing the password from the personal centre and the forgot-password link. Each test
 * opens the centre as user test, clicks its password row and keeps the started
 * UpdatePasswordActivity2; submit fills old, new and repeated new password and presses OK.
 * StandIn's state shows which requests got through: passwordsChanged maps a user to the new
 * password and findPassword lists requested usernames.
 */
package com.valnofen.kt03.activity.user;

import android.widget.EditText;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.ui.FindPasswordActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;

/** Change the password (UpdatePasswordActivity2, from the personal centre) and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class UpdatePasswordActivityTest extends AccountAndHelp {
    private UpdatePasswordActivity2 screen;

    @Before
    public void openFromPersonalCentre() {
        StandIn.logIn("test", "123456");
        click(Robolectric.buildActivity(PersonalCenterActivity.class).setup().get(), rl_1_personal_center_modify_passwords);
        screen = next(UpdatePasswordActivity2.class);
    }

    /**
     * Sets all three fields on every call, so no value carries over from a previous submit.
     */
    private void submit(String old, String new1, String new2) {
        ((EditText) screen.findViewById(et_1_old_pwd)).setText(old);
        ((EditText) screen.findViewById(et_1_new_pwd)).setText(new1);
        ((EditText) screen.findViewById(et_1_new_pwd2)).setText(new2);
        click(screen, btn_1_ok);
    }

    @Test
    public void newPasswordIsTakenAndTheOldOneNoLongerLogsIn() throws Exception {
        submit("123456", "abc789", "abc789");
        assertTrue(toast("修改密码成功"));
        assertTrue(screen.isFinishing());
        // The accepted change is recorded by StandIn; the old password is then refused at the
        // login endpoint while the new one logs in.
        assertTrue(StandIn.state().contains("\"passwordsChanged\":{\"test\":\"abc789\"}"));
        assertTrue(StandIn.get("/user/login.json?username=test&password=123456").contains("用户名或密码错误"));
        StandIn.logIn("test", "abc789");
    }

    @Test
    public void fiveChecksInOrderThenTheStandInsRefusal() throws Exception {
        // Each submit breaks one rule while passing those before it: empty new, mismatched pair,
        // malformed old, a new password with a dash (which only moves focus back to the new
        // field), then new equal to old.
        submit("123456", "", "abc789");
        assertTrue(toast("密码不能为空"));
        submit("123456", "abc789", "abc780");
        assertTrue(toast("两次输入的新密码不同"));
        submit("12345", "abc789", "abc789");
        assertTrue(toast("请输入正确格式的密码"));
        submit("123456", "abc-789", "abc-789");
        assertTrue(screen.findViewById(et_1_new_pwd).isFocused());
        submit("123456", "123456", "123456");
        assertTrue(toast("新旧密码一致,请重新输入"));
        // None of the five rejected submits reached StandIn.
        assertTrue(StandIn.state().contains("\"passwordsChanged\":{}"));

        // A well-formed but wrong old password passes the local checks and is refused by StandIn;
        // the screen stays open.
        submit("654321", "abc789", "abc789");
        assertTrue(toast("修改密码失败：原密码错误"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void forgotPasswordOpensFindPasswordWhoseRequestReachesTheStandIn() throws Exception {
        click(screen, tv_1_forgot_pwd);
        FindPasswordActivity find = next(FindPasswordActivity.class);
        ((EditText) find.findViewById(et_find_username)).setText("test");
        // Sending the username makes StandIn record it and closes the find screen.
        click(find, btn_find_send);
        assertTrue(toast("找回密码的邮件已发送"));
        assertTrue(find.isFinishing());
        assertTrue(StandIn.state().contains("\"findPassword\":[\"test\"]"));
    }
}
