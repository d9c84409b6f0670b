/*
 * Builds the device settings screen: it reads the cached device info and the LED preference from
 * SPManager, wires the two switches, and routes taps on the rows through onClick. Each switch
 * sends its command through a direct KT03Module call when Constant.isLocalNet is set, and through
 * sendIRCode otherwise. The firmware path fetches the device info, caches and uploads it when it
 * is newer than Constant.VERSION, then hands off to UpgradeHelper. The reconfigure path races a
 * 10-second CountDownTimer against a getUserLink request, and the two share isShow and mDialog.
 * Logout clears the user and device state and restarts at the splash screen.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.SplashActivity;
import com.valnofen.kt03.activity.connectconfiguration.SceneSelectionActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.obj.net.NetUserLinkObject;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.kt03.util.UpgradeHelper;
import com.valnofen.kt03.view.UISwitchButton;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.google.gson.Gson;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.umeng.analytics.MobclickAgent;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Module	 : 我的设置界面
 * Function  : 功能界面详解设置，OTA升级，意见反馈等
 */
public class MySettingsActivity extends Activity implements View.OnClickListener {
    /**
     * Starts as Constant.VERSION, is replaced by the cached version string when one exists, and is
     * set back to Constant.VERSION after each upgrade callback.
     */
    private TextView mFirmWareVersion;
    private RelativeLayout mHardwareDescriptionRL;     // 功能详解RL

    private RelativeLayout mOTAUpgradeRL;       // OTA升级RL

    private RelativeLayout mFeedbackRL;         // 意见RL

    private RelativeLayout mLogoutRL;           // 注销RL
    private UISwitchButton mSwitchKT03Voice;           // KT03语音播报开关
    /**
     * Raw stored LED preference: "1" means on and "0" means off. Empty is treated as on, and any
     * other value leaves the switch as the layout set it.
     */
    private String mShowLed;
    private UISwitchButton mSwitchLedShow;             // KT03漂浮照明灯开关
    private RelativeLayout mRlReset;          // 重新配置RL
    private RelativeLayout mRlResetKT03;        // 重置开关

    /**
     * Waiting dialog; non-null means one is open. progressDialog builds one only while this is
     * null, and every dismissal path resets it to null so that a later call can build a new one.
     */
    private ProgressDialog mDialog;
    private View mDialogView;
    /**
     * Held so that repeated calls to showResetDialog while a confirmation is open do not stack a
     * second one; both buttons reset it to null.
     */
    private AlertDialog mResetConfirmDialog;
    /**
     * Gate for the reconfigure timer. It is set true when a timer starts and cleared by a
     * getUserLink success or by onDestroy, after which the timer's callbacks do nothing.
     */
    private boolean isShow = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_my_settings);

        // initView must run first, because setListener dereferences every view field it assigns.
        initView();
        setListener();
        // Paired with unregisterReceiver in onDestroy, which throws if the receiver was never
        // registered.
        registerBoradcastReceiver();
    }

    private void initView() {
        // 获取视图对象
        findViewById(R.id.rl_1_my_settings_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSwitchKT03Voice = (UISwitchButton) this.findViewById(R.id.ui_switch_button);
        mSwitchLedShow = (UISwitchButton) this.findViewById(R.id.ui_switch_button_show);
        // The voice switch always opens off. Its listener is attached later in setListener, so
        // this call sends no command.
        mSwitchKT03Voice.setChecked(false);

        mHardwareDescriptionRL = (RelativeLayout) this.findViewById(R.id.rl_1_my_settings_hardware_description);
        mOTAUpgradeRL = (RelativeLayout) this.findViewById(R.id.rl_1_my_settings_ota_upgrade);
        mFeedbackRL = (RelativeLayout) this.findViewById(R.id.rl_1_my_settings_feedback);
        mLogoutRL = (RelativeLayout) this.findViewById(R.id.rl_1_my_settings_logout);
        mRlReset = (RelativeLayout) this.findViewById(R.id.rl_1_my_settings_reset);
        mFirmWareVersion = (TextView) this.findViewById(R.id.tv_firmware_upgrade_version_code);
        mRlResetKT03 = (RelativeLayout) this.findViewById(R.id.rl_1_my_settings_reset_kt03);

    }

    /**
     * Lets other screens close this one by broadcasting either of the two action strings below.
     */
    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();

        myIntentFilter.addAction("finish_settingactivity");
        myIntentFilter.addAction("FINISH_LOGINACTIVITY");
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The filter admits only these two actions, so getAction is non-null here.
            if (action.equals("finish_settingactivity")) {
                finish();
            } else if (action.equals("FINISH_LOGINACTIVITY")) {
                // Also closes the main screen by rebroadcasting finish_mainactivity before this
                // screen finishes.
                sendBroadcast(new Intent("finish_mainactivity"));
                finish();
            }
        }
    };

    private void setListener() {

        mFirmWareVersion.setText("" + Constant.VERSION);
        // Gson returns null for an empty or null cached string, which is why the bean is
        // null-checked before its version replaces the default text.
        KT03InfoObject bean = new Gson().fromJson(SPManager.getInstance().getKT03ALLInfo(), KT03InfoObject.class);
        if (bean != null) {
            if (bean.getVersion() != null) {
                mFirmWareVersion.setText(bean.getVersion());
            }
        }
        mShowLed = SPManager.getInstance().getKT03ShowLed();
        // No stored preference counts as LED on.
        if (TextUtils.isEmpty(mShowLed)) {
            mSwitchLedShow.setChecked(true);
        } else {
            if (mShowLed.equals("1")) {
                mSwitchLedShow.setChecked(true);
            } else if (mShowLed.equals("0")) {
                mSwitchLedShow.setChecked(false);
            }
        }
        mSwitchLedShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In local mode the LED is set directly and the choice is saved as "1" or "0". In
                // remote mode only an IR code key is sent and nothing is saved, so the stored
                // preference reflects local changes only.
                if (Constant.isLocalNet) {
                    KT03Module.getInstance().setKT03LedShow(isChecked);
                    if (isChecked) {
                        //开启漂浮照明灯
                        SPManager.getInstance().setKT03ShowLed("1");
                    } else {
                        //关闭漂浮照明灯
                        SPManager.getInstance().setKT03ShowLed("0");
                    }
                } else {
                    if (isChecked) {
                        KT03Module.getInstance().sendIRCode("", "led_light_open");
                    } else {
                        KT03Module.getInstance().sendIRCode("", "led_light_close");
                    }
                }

            }
        });

        mSwitchKT03Voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only switching on sends a command; switching off does nothing.
                if (isChecked) {
                    if (Constant.isLocalNet) {
                        KT03Module.getInstance().setKT03Voice();
                    } else {
                        KT03Module.getInstance().sendIRCode("", "kt03_voice_open");
                    }
                }
            }
        });

        mRlResetKT03.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs on its own thread because future.get blocks for up to 10000 ms. Any
                // failure, including that timeout, ends the thread with no message to the user.
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            // The reset request goes to the device host held in Constant.URL_KT03,
                            // at path /wifi with cmd=reset.
                            StringBuffer sb = new StringBuffer("http://" + Constant.URL_KT03 + "/wifi?cmd=reset");
                            Future<String> future = AsyncHttpClient.getDefaultInstance().executeString(new AsyncHttpGet(sb.toString()), null);
                            future.get(10000, TimeUnit.MILLISECONDS);
                        } catch (Exception e) {

                        }
                    }
                }.start();
            }
        });

        // "功能详解"
        mHardwareDescriptionRL.setOnClickListener(this);

        // "OTA升级"
        mOTAUpgradeRL.setOnClickListener(this);

        // "意见反馈"
        mFeedbackRL.setOnClickListener(this);

        // "注销登录"
        mLogoutRL.setOnClickListener(this);

        // "重置"
        mRlReset.setOnClickListener(this);
    }

    // show progress dialog, and the text is input.
    public void progressDialog(String text) {
        // The text is applied only when the dialog is built. A second call while a dialog is open
        // is ignored, even with different text.
        if (mDialog == null) {
            mDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
            mDialogView = mDialog.getLayoutInflater().inflate(R.layout.dlg_loading, null);
            TextView textView = (TextView) mDialogView.findViewById(R.id.tv_dialog_login_text);
            textView.setText(text);
            mDialog.setCancelable(false);

            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // The dialog is not cancelable, so the back key is handled by hand: it
                    // dismisses the dialog and clears the field so the null-guard lets a new one
                    // appear.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        mDialog.dismiss();
                        mDialog = null;
                    }
                    return false;
                }
            });
            mDialog.show();
            // Applied after show() because ProgressDialog installs its own layout when it is first
            // shown, which would replace this view if it were set earlier.
            mDialog.setContentView(mDialogView);
        }
    }

    public void showResetDialog() {
        if (mResetConfirmDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("重置提示");
            builder.setMessage("请确认是否要进行设备重置，如是请用手按住空探狗头部圆弧部分10秒钟，直到环形灯带为红绿蓝交替状态，到网络连接界面，重新输入密码进行配置。");
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismisses the confirmation and clears the field, then resets
                    // UiConstant.isFirstConfigure before it opens scene selection.
                    mResetConfirmDialog.dismiss();
                    UiConstant.isFirstConfigure = false;
                    mResetConfirmDialog = null;
                    //跳转KT03场景选择界面
                    startActivity(new Intent(MySettingsActivity.this, SceneSelectionActivity.class));
                }
            });
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mResetConfirmDialog.dismiss();
                    mResetConfirmDialog = null;
                }
            });
            mResetConfirmDialog = builder.create();
            mResetConfirmDialog.show();
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id; only the five rows registered in setListener reach this method.
        if (view.getId() == R.id.rl_1_my_settings_hardware_description) {
            ToastUtil.showToast(this, "敬请期待");
        } else if (view.getId() == R.id.rl_1_my_settings_ota_upgrade) {
            // Firmware upgrade needs three things in turn: local Wi-Fi, not the device's own
            // hotspot, and online status. Each check that fails shows its own toast.
            if (Tools.isLocalWifi()) {
                if (Tools.isKT03Wifi()) {
                    ToastUtil.showToast(getApplicationContext(), "直连模式不支持固件升级");
                } else {
                    if (UiConstant.isOnlineStatus) {
                        // 获取kt03最新固件信息
                        KT03Module.getInstance().getKT03Connect(new KT03Module.OnPostListener<KT03InfoObject>() {
                            @Override
                            public void onSuccess(final KT03InfoObject result) {
                                // Outside local-net mode a successful result is ignored.
                                if (Constant.isLocalNet) {
                                    // The version string must be a decimal integer. For example
                                    // "12" against Constant.VERSION 10 counts as newer, so the
                                    // info is cached locally and uploaded for the current user.
                                    if (Integer.parseInt(result.getVersion()) > Constant.VERSION) {
                                        //(有新版本)（本地）保存kt03最新固件信息到本地
                                        KT03InfoObject bean = new KT03InfoObject();
                                        bean.setIp(result.getIp());
                                        bean.setVersion(result.getVersion());
                                        bean.setSn(result.getSn());
                                        bean.setWifiSSID(result.getWifiSSID());
                                        String beanJson = new Gson().toJson(bean);
                                        SPManager.getInstance().setKT03AllInfo(beanJson);
                                        //(有新版本)（云端）保存kt03最新固件信息到云端
                                        NetKT03Module.getInstance().setUserLinkKT03(UserModule.getInstance().getUser().getUsername(), result.getSn(), result.getVersion(), result.getIp(), result.getWifiSSID());

                                    }
                                    // Captured before the upgrade so the callback can tell the
                                    // outcome: with 10 before and 11 after it shows "升级成功", and
                                    // with 10 unchanged it shows "升级失败".
                                    final int currentVersion = Constant.VERSION;
                                    // Runs whether or not the version was newer; UpgradeHelper
                                    // receives the device's parsed version.
                                    UpgradeHelper.checkRomUpgrade(MySettingsActivity.this, false, Integer.parseInt(result.getVersion()), new KT03Module.OnPostListener() {
                                        @Override
                                        public void onSuccess(Object result) {
                                            if (Constant.VERSION != currentVersion) {
                                                ToastUtil.showToast(getApplicationContext(), "升级成功");
                                            } else if (Constant.VERSION == currentVersion) {
                                                ToastUtil.showToast(getApplicationContext(), "升级失败");
                                            }
                                            mFirmWareVersion.setText("" + Constant.VERSION);
                                        }

                                        @Override
                                        public void onFailure(String err) {
                                        }
                                    });

                                }

                            }

                            @Override
                            public void onFailure(String err) {
                            }
                        });
                    } else {
                        ToastUtil.showToast(getApplicationContext(), "离线状态下不支持固件升级");
                    }
                }
            } else {
                ToastUtil.showToast(getApplicationContext(), "非局域网环境下不支持固件升级");
            }

        } else if (view.getId() == R.id.rl_1_my_settings_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (view.getId() == R.id.rl_1_my_settings_reset) {
            // The reset flow depends on how the phone is connected: on the device hotspot it
            // confirms at once, on other Wi-Fi it first checks the account link, and without Wi-Fi
            // it offers system settings.
            final boolean isWifi = Tools.isWifi(getApplicationContext());
            if (isWifi) {
                boolean kt03Wifi = Tools.isKT03Wifi();
                if (kt03Wifi) {
                    showResetDialog();

                } else {

                    // The timer runs 10000 ms with 1000 ms ticks. The tick whose remaining time
                    // floors to 8 seconds, about two seconds in, shows the waiting dialog unless
                    // getUserLink has already answered.
                    isShow = true;
                    new CountDownTimer(10000, 1000) {
                        @Override
                        public void onTick(long millisUntilFinished) {
                            if (isShow) {
                                if ((millisUntilFinished / 1000) == 8) {
                                    progressDialog("正在判断当前网络状态,请稍等");
                                }
                            }

                        }

                        @Override
                        public void onFinish() {
                            // If the link check has not answered by the end, the open waiting
                            // dialog is closed with a toast saying reconfiguring is not allowed.
                            // If the dialog never appeared, no toast is shown.
                            if (isShow) {
                                if (mDialog != null && mDialog.isShowing()) {
                                    mDialog.dismiss();
                                    mDialog = null;
                                    ToastUtil.showToast(getApplicationContext(), "当前网络不允许重新配置");
                                }
                            }

                        }
                    }.start();

                    // Runs alongside the timer; a success ends the wait.
                    NetKT03Module.getInstance().getUserLink(UserModule.getInstance().getUser().getUsername(), new NetKT03Module.OnPostListener<NetUserLinkObject>() {
                        @Override
                        public void onSuccess(NetUserLinkObject netUserLinkObject) {
                            // A screen already left shows nothing. Otherwise this stops the timer
                            // from acting, shows the confirmation, then removes the waiting dialog
                            // if it appeared.
                            if (isFinishing()) {
                                return;
                            }
                            isShow = false;
                            showResetDialog();
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                                mDialog = null;
                            }
                        }

                        // A failure leaves the timer alone to decide, so the user sees the toast
                        // after 10 seconds.
                        @Override
                        public void onFailure(String err) {

                        }
                    });
                }
            } else {
                //不是WiFi连接
                setNetworkMethod(this);
            }
        } else if (view.getId() == R.id.rl_1_my_settings_logout) {
            showExitDialog();
        }
    }

    /**
     * 网络不可用时，弹出设置提示
     *
     * @param context
     */
    public static void setNetworkMethod(final Context context) {
        // Static and uses only the given context, so any screen can show this prompt.
        new AlertDialog.Builder(context).setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?").setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                // 判断手机系统的版本 即API大于10 就是3.0或以上版本
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                    intent = new Intent(Settings.ACTION_SETTINGS);
                } else {
                    intent = new Intent();
                    ComponentName component = new ComponentName("com.android.settings", "com.android.settings.Settings");
                    intent.setComponent(component);
                    intent.setAction(Intent.ACTION_VIEW);
                }
                context.startActivity(intent);
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Function  : 注销登录时弹出的确认Dialog
     */
    private void showExitDialog() {
        // The custom layout is set on the window after show(), because AlertDialog builds its own
        // content when it is first shown.
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.show();
        Window window = exitDialog.getWindow();
        window.setContentView(R.layout.dlg_user_exit);

        Button ok = (Button) window.findViewById(R.id.btn_user_home_makesure);
        Button cancel = (Button) window.findViewById(R.id.btn_user_home_cancel);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                // Logs out, clears the device cache and signs off analytics before the main screen
                // is told to close and the splash screen starts. The guide flag is written last,
                // after finish().
                UserModule.getInstance().logout();
                KT03Module.getInstance().clearCache();
                MobclickAgent.onProfileSignOff();
                //设置重置
                UiConstant.isResetShow = true;
                //主页关闭
                sendBroadcast(new Intent("finish_mainactivity"));
                //跳转到启动页
                startActivity(new Intent(getApplicationContext(), SplashActivity.class));
                //结束当前页面
                finish();
                //设置引导页是否可见
                SPManager.getInstance().setIsGuide("guide");
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a still-running reconfigure timer from touching dialogs after the screen is gone.
        isShow = false;
        unregisterReceiver(mBroadcastReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the analytics page span that onPause closes.
        MobclickAgent.onPageStart("我的设置");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("我的设置");
        MobclickAgent.onPause(this);
    }
}
