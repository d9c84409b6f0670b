/*
 * Lets a user ask the account server to recover a password by user name. The click listener set in
 * onCreate calls onSend, which checks the trimmed name, calls UserModule.findPassword and reacts
 * to its callback, while onResume and onPause report the page to the analytics agent.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.valnofen.kt03.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Module	 : 找回密码界面
 * Function  : 输入用户名，请求服务器找回密码
 */
public class FindPasswordActivity extends Activity {
    private EditText mUsernameEdit;
    private Button mSendBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_password);
        mUsernameEdit = (EditText) findViewById(R.id.et_find_username);
        mSendBtn = (Button) findViewById(R.id.btn_find_send);
        mSendBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSend();
            }
        });
    }

    /**
     * The server's message is shown on success and on failure; only success closes the screen.
     */
    private void onSend() {
        // Trimming means a name of only spaces counts as empty and never reaches the server.
        String username = mUsernameEdit.getText().toString().trim();
        if (TextUtils.isEmpty(username)) {
            ToastUtil.showToast(this, "用户名不能为空");
            return;
        }
        // Disabled so a second tap cannot start another request while one is pending; only
        // onFailure enables it again, because success closes the screen.
        mSendBtn.setEnabled(false);
        UserModule.getInstance().findPassword(username, new UserModule.OnPostListener<String>() {
            @Override
            public void onSuccess(String message) {
                // An empty or null success message is shown as UiUtil.getErrorReason's fallback
                // text.
                ToastUtil.showToast(FindPasswordActivity.this, UiUtil.getErrorReason(message));
                finish();
            }

            @Override
            public void onFailure(String error) {
                mSendBtn.setEnabled(true);
                ToastUtil.showToast(FindPasswordActivity.this, UiUtil.getErrorReason(error));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPageStart here and onPageEnd in onPause bracket the time the screen is visible, so the
        // two must stay paired.
        MobclickAgent.onPageStart("找回密码");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("找回密码");
        MobclickAgent.onPause(this);
    }
}
