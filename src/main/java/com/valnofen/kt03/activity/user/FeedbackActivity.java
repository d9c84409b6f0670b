/*
 * Shows a feedback screen with a comment field and a contact field, and sends both through
 * KT03Module when the send row is tapped. The send handler applies its checks in a fixed order:
 * network connectivity first, then input, then login. Only a request that passes all three reaches
 * uploadSuggestion; each failed check ends with a toast or the login prompt. Page start and end
 * are reported to MobclickAgent from onResume and onPause.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * 意见反馈
 */

public class FeedbackActivity extends Activity {
    private RelativeLayout mReturn;
    private EditText mCommentET;
    private EditText mContactET;
    private RelativeLayout mSendRL;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_comment_and_feedback);
        // Must run after setContentView, because findViewById only finds views once the layout is
        // inflated.
        initView();
    }

    private void initView() {
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_caf_return);
        mCommentET = (EditText) findViewById(R.id.et_1_caf_comment);
        mContactET = (EditText) findViewById(R.id.et_1_caf_contact);
        mSendRL = (RelativeLayout) findViewById(R.id.rl_1_caf_send);
        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mSendRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When offline, neither the input check nor the login check runs; only the
                // network-failure toast appears.
                if (Tools.testConnectivityManager(getApplicationContext())) {
                    // Sending is refused only when both fields are empty or blank; filling just one
                    // of them is enough.
                    if (mCommentET.getText().toString().trim().equals("") && mContactET.getText().toString().trim().equals("")) {
                        ToastUtil.showToast(getApplicationContext(), "数据不能为空");
                    } else {
                        if (UserModule.getInstance().isLogin()) {
                            // Both values are trimmed before sending, so one of them may go out as
                            // an empty string when the user filled only the other.
                            KT03Module.getInstance().uploadSuggestion(mCommentET.getText().toString().trim(),
                                    mContactET.getText().toString().trim(), new KT03Module.OnPostListener() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            // The fields are cleared only in the success callback,
                                            // so after a failed send the typed text stays and the
                                            // user can tap send again.
                                            mCommentET.setText("");
                                            mContactET.setText("");
                                            ToastUtil.showToast(getApplicationContext(), "发送成功");
                                        }

                                        @Override
                                        public void onFailure(String error) {
                                            ToastUtil.showToast(getApplicationContext(), "发送失败");
                                        }
                                    });
                        } else {
                            loginRemind();
                        }
                    }
                } else {
                    ToastUtil.showToast(getApplicationContext(), "当前网络连接失败");
                }
            }
        });
    }


    /**
     * Built lazily on the first call to loginRemind and reused for every later call.
     */
    private AlertDialog mLoginDialog;

    /**
     * Toggles the shared dialog: a call while it is visible dismisses it, otherwise it is shown.
     */
    public void loginRemind() {
        if (mLoginDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您还没有登录是否进入登录页面？");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Opens the login screen without finishing this one, so after logging in the
                    // user returns here with the typed text still in place.
                    startActivity(new Intent(FeedbackActivity.this, LoginActivity.class));
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            mLoginDialog = builder.create();
        }
        if (mLoginDialog.isShowing()) {
            mLoginDialog.dismiss();
        } else {
            mLoginDialog.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible period is
        // counted as one page view.
        MobclickAgent.onPageStart("意见反馈");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("意见反馈");
        MobclickAgent.onPause(this);
    }

}
