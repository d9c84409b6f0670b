/*
 * Logs a user in with name and password through UserModule.login, showing a non-cancelable
 * progress dialog while the request runs. mAutoFinish, read once in onCreate, decides whether a
 * successful login closes the screen at once or leaves it for BROADCAST_FINISH, whose receiver
 * lives from onCreate to onDestroy. mIsLogin, set only by a successful login, decides whether back
 * sends FINISH_LOGINACTIVITY. The forgot-password link opens FindPasswordActivity.
 */
package com.valnofen.usermodule.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.business.util.Constant;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Module	 : 登录界面
 * Function  : 用户名密码登录
 * <p>
 * Extra "BUNDLE_AUTO_FINISH" (default true): finish right after a successful login. The splash
 * screen passes false and closes this screen with BROADCAST_FINISH once it has routed on. Leaving
 * without a login sends FINISH_LOGINACTIVITY.
 */
public class LoginActivity extends Activity implements View.OnClickListener {
    private static final String BUNDLE_AUTO_FINISH = "BUNDLE_AUTO_FINISH";

    private EditText mUsernameEdit;
    private EditText mPasswordEdit;
    private Button mLoginBtn;
    private TextView mForgotPwd;
    private ProgressDialog mProgressDialog;
    private boolean mAutoFinish;
    /**
     * Set on a successful login; back then no longer reports an abandoned login.
     */
    private boolean mIsLogin = false;

    /**
     * Closes this screen when BROADCAST_FINISH is broadcast.
     */
    private BroadcastReceiver mFinishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);
        // Without the extra the default true applies, so a caller must pass false explicitly to
        // keep the screen open after login.
        mAutoFinish = getIntent().getBooleanExtra(BUNDLE_AUTO_FINISH, true);

        mUsernameEdit = (EditText) findViewById(R.id.et_login_username);
        mPasswordEdit = (EditText) findViewById(R.id.et_login_password);
        mLoginBtn = (Button) findViewById(R.id.btn_login);
        mForgotPwd = (TextView) findViewById(R.id.tv_login_forgot);
        mLoginBtn.setOnClickListener(this);
        mForgotPwd.setOnClickListener(this);

        // Registered for the activity's whole life, so a BROADCAST_FINISH arriving while the
        // screen is stopped still closes it; onDestroy must unregister it or the receiver leaks.
        registerReceiver(mFinishReceiver, new IntentFilter(Constant.BROADCAST_FINISH));
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_login) {
            onLogin();
        } else if (view.getId() == R.id.tv_login_forgot) {
            startActivity(new Intent(this, FindPasswordActivity.class));
        }
    }

    private void onLogin() {
        String username = mUsernameEdit.getText().toString().trim();
        // Unlike the user name the password is not trimmed, so spaces count as part of it; only an
        // empty field is refused here.
        String password = mPasswordEdit.getText().toString();
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            ToastUtil.showToast(this, "用户名和密码不能为空");
            return;
        }
        // Built once and reused on later attempts; setCancelable(false) keeps the user from
        // dismissing it while the request is open.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage("正在登录...");
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
        // UserModule stores the user and token and sends the login broadcast before onSuccess.
        UserModule.getInstance().login(username, password, new UserModule.OnPostListener<User>() {
            @Override
            public void onSuccess(User data) {
                mIsLogin = true;
                // With mAutoFinish false the dialog stays up after success; the screen then waits
                // for BROADCAST_FINISH, and onDestroy dismisses the dialog.
                if (mAutoFinish) {
                    mProgressDialog.dismiss();
                    finish();
                }
            }

            @Override
            public void onFailure(String error) {
                // Dismissing lets the user correct the fields and try again with the same dialog.
                mProgressDialog.dismiss();
                ToastUtil.showToast(LoginActivity.this, UiUtil.getErrorReason(error));
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back before a successful login reports an abandoned login; after one it only closes,
        // even while still waiting for BROADCAST_FINISH.
        if (!mIsLogin) {
            sendBroadcast(new Intent(Constant.BROADCAST_FINISH_LOGINACTIVITY));
        }
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("登录");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("登录");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog may still be showing when the screen is destroyed without auto finish;
        // dismissing it here keeps its window from leaking.
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
        unregisterReceiver(mFinishReceiver);
    }
}
