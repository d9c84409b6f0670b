/*
 * Lets the user choose between finding the device over the current Wi-Fi network and joining the
 * device's own access point. Either button shows a non-cancelable progress dialog and starts a
 * CountDownTimer whose ticks periodically post a message to handler; each message starts a
 * SocketBroadcastUtil lookup, and the first reply stores the device IP in Constant.URL_KT03,
 * broadcasts finish requests and opens SplashActivity. The shared isCancel flag and whether
 * mDialog is still showing decide which of a reply, the timer's end, the back key or onDestroy
 * gets to act on an attempt. A receiver for UiConstant.FINISH_LAST_ACTIVITY closes the screen from
 * outside.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.SplashActivity;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.SocketBroadcastUtil;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * 选择是有网的还是没有网的
 */
public class SceneSelectionActivity extends Activity {
    private static final String TAG = SceneSelectionActivity.class.getSimpleName();
    private ImageView mInternetWifi;
    private ImageView mNoInternetWifi;
    private ProgressDialog mDialog;
    private View mDialogView;
    /**
     * The timer of the current attempt. Each tap cancels the previous attempt's timer and creates
     * one with the length and callbacks of the button tapped.
     */
    private CountDownTimer countDownTimer = null;
    /**
     * Set false when an attempt starts and true once it ends by reply, timeout, back key or
     * destroy; the reply callback acts only while it is false, so only the first reply navigates
     * and late replies are ignored.
     */
    private boolean isCancel;
    private boolean isFirst;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UiConstant.FINISH_LAST_ACTIVITY)) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scene_selection);
        findViewById(R.id.rl_1_modify_data_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mInternetWifi = (ImageView) findViewById(R.id.iv_internet_wifi);
        mNoInternetWifi = (ImageView) findViewById(R.id.iv_no_internet_wifi);
        //可联网的配置
        mInternetWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On Wi-Fi, a true result from Tools.isKT03Wifi refuses the search with a toast,
                // and any other network starts it; without Wi-Fi, the settings dialog is offered
                // instead.
                if (Tools.isWifi(getApplicationContext())) {
                    //当前是wifi状态下
                    if (Tools.isKT03Wifi()) {
                        //当前wifi名称包含KT03
                        ToastUtil.showToast(getApplicationContext(),"当前网络不允许重新配置");
                    } else {
                        isCancel = false;
                        progressDialog("正在扫描当前网络\n环境下的KT03");
                        if (countDownTimer != null) {
                            countDownTimer.cancel();
                        }
                        // Ten-second attempt ticking each second; a lookup is posted when the
                        // whole seconds left are even. Traced: 8990 ms gives 8, and 8 % 2 is 0, so
                        // it sends; 7990 ms gives 7, so it skips, which gives a lookup about every
                        // two seconds.
                        countDownTimer = new CountDownTimer(1000 * 10, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                if (millisUntilFinished / 1000 % 2 == 0) {
                                    Message sendMessage = Message.obtain();
                                    sendMessage.arg1 = 2;
                                    handler.sendMessage(sendMessage);
                                }
                            }

                            @Override
                            public void onFinish() {
                                // If no reply or back key ended the attempt and the dialog is
                                // still up after ten seconds, the flow moves on to
                                // ConnectInitializeActivity.
                                if (!isCancel && mDialog != null && mDialog.isShowing()) {
                                    mNoInternetWifi.setClickable(true);
                                    mDialog.dismiss();
                                    isCancel = true;
                                    startActivity(new Intent(SceneSelectionActivity.this, ConnectInitializeActivity.class));
                                }
                            }
                        }.start();
                    }
                } else {
                    //设置网络
                    setNetworkMethod(SceneSelectionActivity.this);
                }

            }
        });
        //不能联网的配置
        mNoInternetWifi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCancel = false;
                // The button disables itself so taps cannot stack attempts; timeout and the back
                // key re-enable it.
                mNoInternetWifi.setClickable(false);
                progressDialog("正在配置中请稍后");
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // 21-second attempt; a lookup is posted when the whole seconds left divide by 5.
                // Traced: 15990 ms gives 15, which sends; 14990 ms gives 14, which skips, so
                // lookups go out about every five seconds while the phone joins the access point.
                countDownTimer = new CountDownTimer(1000 * 21, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        if (millisUntilFinished / 1000 % 5 == 0) {
                            Message sendMessage = Message.obtain();
                            sendMessage.arg1 = 2;
                            handler.sendMessage(sendMessage);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // A reply already dismissed the dialog, so this timeout branch only runs
                        // when no device answered; it shows a toast asking the user to make sure
                        // the device is nearby.
                        if (mDialog != null && mDialog.isShowing()) {

                            ToastUtil.showToast(getApplicationContext(),"无法连接KT03,请先确保KT03在当前环境下");
                            mNoInternetWifi.setClickable(true);
                            mDialog.dismiss();
                            isCancel = true;
                        }
                    }
                }.start();
                // Called after the timer starts, so lookups keep running while the network switch
                // is still in progress.
                wifi();
            }
        });
        registerBoradcastReceiver();
    }

    //设置网络的方法
    public static void setNetworkMethod(final Context context) {
        //提示对话框
        new AlertDialog.Builder(context).setTitle("网络设置提示").setMessage("网络连接不可用,是否进行设置?").setPositiveButton("设置", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                //先判断手机系统的版本  如果API大于10 就是3.0+  因为3.0以上的版本的设置和3.0以下的设置不一样,调用的方法不同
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

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(UiConstant.FINISH_LAST_ACTIVITY);
        //注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Reuses one ProgressDialog but inflates fresh content for each message. setContentView runs
     * after show() because the dialog installs its own layout during its first show, which would
     * otherwise replace this view. With setCancelable(false), the key listener below is the only
     * back-key exit; it re-enables the button and marks the attempt cancelled.
     */
    public void progressDialog(String text) {
        if (mDialog == null) {
            mDialog = new ProgressDialog(SceneSelectionActivity.this, AlertDialog.THEME_HOLO_DARK);
        }
        mDialogView = mDialog.getLayoutInflater().inflate(R.layout.dlg_loading, null);
        TextView tvText = (TextView) mDialogView.findViewById(R.id.tv_dialog_login_text);
        tvText.setText(text);
        mDialog.setCancelable(false);
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mNoInternetWifi.setClickable(true);
                    mDialog.dismiss();
                    isCancel = true;
                }
                return false;
            }
        });
        mDialog.show();
        mDialog.setContentView(mDialogView);
    }

    /**
     * Marking the attempt cancelled and stopping the timer keep a late reply or onFinish from
     * starting an activity after this screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        isCancel = true;
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    /**
     * Turns Wi-Fi on, requests a scan and reads getScanResults, which returns the last completed
     * scan because startScan only queues one. Every result whose SSID contains the match text is
     * added as a WPA-PSK/TKIP network, with SSID and passphrase wrapped in double quotes as
     * WifiConfiguration expects.
     */
    public void wifi() {
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);//获取wifiManager
        wifiManager.setWifiEnabled(true);
        if (wifiManager.startScan()) {//扫描
            List<ScanResult> scanResultList = wifiManager.getScanResults();//获取扫描结果
            for (int i = 0; i < scanResultList.size(); i++) {
                ScanResult scanRet = scanResultList.get(i);
                if (scanRet.SSID.contains("Aigo KT03")) {
                    //wifiConfig,用于装配网络参数
                    WifiConfiguration wifiConfig = new WifiConfiguration();
                    //装配网络参数
                    wifiConfig.SSID = "\"" + scanRet.SSID + "\"";
                    wifiConfig.preSharedKey = "\"" + "AIGOKT03" + "\"";
                    wifiConfig.hiddenSSID = true;
                    //开放系统认证
                    wifiConfig.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                    wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    //添加网络并连接
                    int netID = wifiManager.addNetwork(wifiConfig);
                    // Passing true disables the other configured networks, so the phone switches
                    // to this one; addNetwork returns -1 when it rejects the configuration.
                    wifiManager.enableNetwork(netID, true);
                }
            }
        }

    }

    /**
     * Created on the main thread, so timer ticks and reply callbacks touch views and isCancel on
     * that thread. A message with arg1 2 marks the connection as local and starts a new
     * SocketBroadcastUtil lookup each time.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, isCancel + " : getKT03");
            if (msg.arg1 == 2) {
                Constant.isLocalNet = true;
                new SocketBroadcastUtil(SceneSelectionActivity.this.getApplicationContext()).setOnGetKT03InfoListener(
                        new SocketBroadcastUtil.OnGetKT03InfoListener<KT03InfoObject>() {
                            @Override
                            public void onGetKT03Info(KT03InfoObject result) {
                                if(!isCancel) {
                                    isCancel = true;
                                    Constant.URL_KT03 = result.getIp();

                                    if (mDialog != null && mDialog.isShowing()) {
                                        mDialog.dismiss();
                                    }

                                    // Sets the reset flag, asks the main and settings screens to
                                    // close by broadcast, then opens SplashActivity;
                                    // overridePendingTransition must follow startActivity directly
                                    // to apply the slide animation.
                                    UiConstant.isResetShow = true;
                                    sendBroadcast(new Intent("finish_mainactivity"));
                                    sendBroadcast(new Intent("finish_settingactivity"));
                                    startActivity(new Intent(SceneSelectionActivity.this, SplashActivity.class));
                                    overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                    finish();

                                }
                                }
                            // Failed lookups are ignored; later timer ticks retry, and onFinish
                            // handles the timeout.
                            @Override
                            public void onFail(String err) {
                            }

                        });

            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("连接网络");  //统计页面
        MobclickAgent.onResume(this);       //统计时长
    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("连接网络");
        MobclickAgent.onPause(this);
    }
}
