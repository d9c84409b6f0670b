/*
 * Lets a signed-in user report an air conditioner that could not be matched, by sending a brand, a
 * model and an optional description through KT03Module. onCreate inflates the layout, then
 * initView looks up the fields and wires the return button, and only then does initMembers attach
 * the submit handler that reads those fields. Submission checks the network, then the two required
 * fields, then the login state, and a missing login opens a reusable prompt that can lead to
 * LoginActivity. Analytics page timing is opened in onResume and closed in onPause under the same
 * page name.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class AddACMatchFailsActivity extends Activity{

    private EditText mBrandET;
    private EditText mModelET;
    private EditText mDescriptionET;
    private RelativeLayout mSubmitRL;
    /**
     * Built on the first login prompt and then reused, so later taps show or hide the same dialog.
     */
    private AlertDialog mLoginDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_acmatch_fails);
        initView();
        initMembers();
    }

    private void initView() {
        // The return area starts MainActivity without finishing this screen, unlike the system
        // back key below, which finishes it first.
        findViewById(R.id.rl_1_add_appliance_control_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        });
        mBrandET = (EditText) findViewById(R.id.et_1_add_ac_match_fails_brand);
        mModelET = (EditText) findViewById(R.id.et_1_add_ac_match_fails_model);
        mDescriptionET = (EditText) findViewById(R.id.et_1_add_ac_match_fails_description);
        mSubmitRL = (RelativeLayout) findViewById(R.id.rl_1_add_ac_match_fails_submit);
    }

    private void initMembers() {
        mSubmitRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in a fixed order (connectivity, then required fields, then login), so
                // an offline user gets the network toast even with empty fields and never reaches
                // the login prompt.
                if (Tools.testConnectivityManager(getApplicationContext())) {
                    // Brand and model must be non-blank after trimming, so a brand of only spaces
                    // counts as empty; the description may be empty and is trimmed before upload
                    // too.
                    if (!mBrandET.getText().toString().trim().equals("") &&
                            !mModelET.getText().toString().trim().equals("")) {
                        if (UserModule.getInstance().isLogin()) {
                            KT03Module.getInstance().uploadMatchFail(mBrandET.getText().toString().trim(),
                                    mModelET.getText().toString().trim(),
                                    mDescriptionET.getText().toString().trim(), new KT03Module.OnPostListener() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            ToastUtil.showToast(getApplicationContext(), "提交成功");
                                            mBrandET.setText("");
                                            mModelET.setText("");
                                            mDescriptionET.setText("");
                                        }

                                        @Override
                                        public void onFailure(String err) {
                                            ToastUtil.showToast(getApplicationContext(), "提交失败");
                                        }
                                    });
                        } else {
                            loginRemind();
                        }

                    } else {
                        ToastUtil.showToast(getApplicationContext(), "数据不能为空");
                    }
                } else {
                    ToastUtil.showToast(getApplicationContext(), "当前网络连接失败");
                }
            }
        });
    }
    /**
     * Toggles the prompt: if it is already showing it is dismissed, otherwise it is shown. Nothing
     * here retries the upload after login, so the user must tap submit again.
     */
    public void loginRemind() {
        if (mLoginDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示");
            builder.setMessage("您还没有登录是否进入登录页面？");
            builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startActivity(new Intent(AddACMatchFailsActivity.this, LoginActivity.class));
                }
            });
            builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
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
    public void onBackPressed() {
        // The superclass call finishes this activity, then MainActivity is started so back lands
        // on the main screen rather than the previous one in the stack.
        super.onBackPressed();
        startActivity(new Intent(AddACMatchFailsActivity.this,MainActivity.class));

    }

    @Override
    public void onResume() {

        super.onResume();
        //友盟统计activity页面数据分析
        MobclickAgent.onPageStart("匹配失败");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();;
        MobclickAgent.onPageEnd("匹配失败") ;
        MobclickAgent.onPause(this);
    }
}
