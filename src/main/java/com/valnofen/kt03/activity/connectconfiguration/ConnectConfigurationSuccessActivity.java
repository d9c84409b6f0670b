/*
 * Shows the configuration-success screen and links the newly configured device to the user, either
 * automatically about three seconds after creation or when the button is tapped. Both paths call
 * KT03Module.getKT03Connect. On success they broadcast finish requests to earlier screens and
 * restart at SplashActivity. They also save the device's IP, version, SN and WiFi SSID as JSON
 * through SPManager and report the link to NetKT03Module under the current username. The mIsAuto
 * flag keeps the two paths from both acting, and Back is ignored, so the screen is left only
 * through them.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.SplashActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.usermodule.business.UserModule;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

public class ConnectConfigurationSuccessActivity extends Activity {
    /**
     * button
     */
    private RelativeLayout mButtonRL;

    /**
     * Cleared once the button has been tapped or the automatic path has succeeded. Both act only
     * while this is still true, so only the first of them links the device; a failed tap sets it
     * again.
     */
    private boolean mIsAuto = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_configuration_success);

        initView();
        initData();
    }

    private void initData() {
        // The automatic attempt starts before the listener is attached, and the button still works
        // during the three-second wait because mIsAuto stays true until one path claims it.
        autoToMainActivity();

        mButtonRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mIsAuto) {
                    return;
                }
                Constant.isLocalNet = true;
                UiConstant.isResetShow = true;
                // Unlike the automatic path, this success handler does not check mIsAuto, so a
                // response here always navigates and links.
                KT03Module.getInstance().getKT03Connect(new KT03Module.OnPostListener<KT03InfoObject>() {
                    @Override
                    public void onSuccess(final KT03InfoObject result) {
                        UiConstant.isResetShow = true;
                        // These three broadcasts ask earlier screens to close before
                        // SplashActivity starts afresh; ConnectInitializeActivity, for one,
                        // finishes on FINISH_LAST_ACTIVITY.
                        sendBroadcast(new Intent(UiConstant.FINISH_LAST_ACTIVITY));
                        sendBroadcast(new Intent("finish_settingactivity"));
                        sendBroadcast(new Intent("finish_mainactivity"));
                        Intent intent = new Intent(ConnectConfigurationSuccessActivity.this, SplashActivity.class);
                        startActivity(intent);
                        finish();

                        // Only these four values from the result are carried into the fresh object
                        // that is serialised and saved.
                        KT03InfoObject kt03InfoObject = new KT03InfoObject();
                        kt03InfoObject.setIp(result.getIp());
                        kt03InfoObject.setVersion(result.getVersion());
                        kt03InfoObject.setSn(result.getSn());
                        kt03InfoObject.setWifiSSID(result.getWifiSSID());

                        String kt03Info = new Gson().toJson(kt03InfoObject);
                        SPManager.getInstance().setKT03AllInfo(kt03Info);
                        // Reads the username from UserModule's current user, so a logged-in user
                        // must be present when the link succeeds.
                        NetKT03Module.getInstance().setUserLinkKT03(UserModule.getInstance().getUser().getUsername(), result.getSn(), result.getVersion(), result.getIp(), result.getWifiSSID());
                    }

                    @Override
                    public void onFailure(String err) {
                        // A failed tap re-arms the flag, allowing another tap or a later automatic
                        // success to proceed.
                        mIsAuto = true;
                    }
                });
                // Cleared once the request has been issued, so repeated taps while it is pending
                // return at the check above.
                mIsAuto = false;
            }
        });
    }

    private void autoToMainActivity() {
        // A plain background thread keeps the 3000 ms sleep off the UI thread; the single attempt
        // made after it is not repeated.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(3000);
                    Constant.isLocalNet = true;
                    KT03Module.getInstance().getKT03Connect(new KT03Module.OnPostListener<KT03InfoObject>() {

                        @Override
                        public void onSuccess(final KT03InfoObject result) {
                            // Checks and clears the flag before acting, so if a tap has already
                            // claimed it this success does nothing.
                            if (mIsAuto) {
                                mIsAuto = false;
                                UiConstant.isResetShow = true;
                                sendBroadcast(new Intent(UiConstant.FINISH_LAST_ACTIVITY));
                                sendBroadcast(new Intent("finish_settingactivity"));
                                sendBroadcast(new Intent("finish_mainactivity"));
                                Intent intent = new Intent(ConnectConfigurationSuccessActivity.this, SplashActivity.class);
                                startActivity(intent);
                                finish();

                                KT03InfoObject kt03InfoObject = new KT03InfoObject();
                                kt03InfoObject.setIp(result.getIp());
                                kt03InfoObject.setVersion(result.getVersion());
                                kt03InfoObject.setSn(result.getSn());
                                kt03InfoObject.setWifiSSID(result.getWifiSSID());

                                String kt03Info = new Gson().toJson(kt03InfoObject);
                                SPManager.getInstance().setKT03AllInfo(kt03Info);
                                NetKT03Module.getInstance().setUserLinkKT03(UserModule.getInstance().getUser().getUsername(), result.getSn(), result.getVersion(), result.getIp(), result.getWifiSSID());
                            }
                        }

                        // A failed automatic attempt is not retried; the button remains the way to
                        // continue.
                        @Override
                        public void onFailure(String err) {

                        }
                    });
                } catch (InterruptedException e) {
                    // If the sleep is interrupted, no connection attempt is made.
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void initView() {
        mButtonRL = (RelativeLayout) findViewById(R.id.rl_1_connect_configuration_result_button);
    }
    /**
     * Without a super call the default finish never runs, so Back has no effect on this screen.
     */
    @Override
    public void onBackPressed() {
    }

    /** please call this method from your Activity to track page views **/

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("配置完成"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("配置完成"); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
        MobclickAgent.onPause(this);          //统计时长
    }
}
