/*
 * Startup screen that restores the saved device info and then sends the user to login, the main
 * screen or scene selection. onCreate parses the JSON stored in SPManager, copies its IP into
 * Constant.URL_KT03, keeps its SSID, registers two receivers, takes the phone's current Wi-Fi info
 * and posts one message to handler. That message either waits about 2 seconds or goes on at once
 * to toActivity, which routes on login state and on whether an SSID is known. When not logged in,
 * LoginActivity opens above this screen, and a later login broadcast runs receiver, which fetches
 * the user link, stores it and routes the same way. Both receivers are unregistered in onDestroy.
 */
package com.valnofen.kt03.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.connectconfiguration.SceneSelectionActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.obj.net.NetUserLinkObject;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;
import com.google.gson.Gson;
import com.umeng.analytics.MobclickAgent;

public class SplashActivity extends Activity {
    private static final String TAG = SplashActivity.class.getSimpleName();
    private TextView textView;
    /**
     * SSID of the network the device was set up on, from stored info or from the user link; null
     * or empty sends the user to scene selection.
     */
    private String mSSID;
    /**
     * Captured once in onCreate, so later Wi-Fi changes are not seen by the SSID comparisons.
     */
    private WifiInfo mWifiinfo;
    /**
     * Finishes the splash screen when the FINISH_LOGINACTIVITY broadcast arrives.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("FINISH_LOGINACTIVITY")) {
                finish();
            }
        }
    };
    /**
     * Created on the main thread with no looper given, so messages run on the UI thread, where
     * views and activities can be started.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A 3 is the normal launch, with a short pause before routing; any other value (1
            // after a reset) routes immediately.
            if (msg.what == 3) {
                // Every delta is zero, so the text never moves; the animation only serves as a
                // 2000 ms timer, whose end calls toActivity.
                TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, 0);
                translateAnimation.setDuration(2000);
                translateAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        toActivity();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                textView.startAnimation(translateAnimation);
            } else {
                toActivity();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_splash);

        textView = (TextView) findViewById(R.id.text_view);

        // The saved value is the JSON that receiver writes with setKT03AllInfo; a null result from
        // Gson skips the restore.
        String json=SPManager.getInstance().getKT03ALLInfo();
        Gson gson=new Gson();
        KT03InfoObject kt03InfoObject=gson.fromJson(json,KT03InfoObject.class);
        if(kt03InfoObject!=null){
            // Sets the shared static device address before any later screen uses it.
            Constant.URL_KT03=kt03InfoObject.getIp();
            mSSID=kt03InfoObject.getWifiSSID();
            Log.d(TAG,kt03InfoObject.toString());
        }
        // Registered before routing starts, so the login broadcast is caught while LoginActivity
        // is open above this screen.
        registerBoradcastReceiver();

        WifiManager wifimanage = (WifiManager)this.getSystemService(WIFI_SERVICE);
        mWifiinfo = wifimanage.getConnectionInfo();
        // The flag is consumed here: it is cleared, so only this launch skips the pause, and later
        // launches take the what == 3 path.
        if (UiConstant.isResetShow) {
            UiConstant.isResetShow = false;
            Message message = Message.obtain();
            message.what = 1;
            handler.sendMessage(message);
        } else {
            Message message = Message.obtain();
            message.what = 3;
            handler.sendMessage(message);
        }

    }

    //登录后获取设备信息，再跳转到主页或场景选择页
    public BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The work runs 3000 ms after the broadcast, on the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    MobclickAgent.onProfileSignIn("example_id");
                    //获取userLink
                    Log.d(TAG, "username=" + UserModule.getInstance().getUser().getUsername());
                    // The user link is looked up by the logged-in username; success and failure
                    // both finish this screen.
                    NetKT03Module.getInstance().getUserLink(UserModule.getInstance().getUser().getUsername(), new NetKT03Module.OnPostListener<NetUserLinkObject>() {
                        @Override
                        public void onSuccess(final NetUserLinkObject result) {


                            KT03InfoObject kt03InfoObject=new KT03InfoObject();
                            // Updates the static serial number and address first, so later
                            // requests use the new device.
                            Constant.SN = result.getSn();
                            Constant.URL_KT03 = result.getIp();

                            kt03InfoObject.setIp(result.getIp());
                            kt03InfoObject.setSn(result.getSn());
                            kt03InfoObject.setVersion(result.getVersion());
                            kt03InfoObject.setWifiSSID(result.getWifissid());
                            mSSID = result.getWifissid();

                            Gson gson=new Gson();
                            // Saving the info here lets the next launch restore it in onCreate
                            // without a network lookup.
                            SPManager.getInstance().setKT03AllInfo(gson.toJson(kt03InfoObject));
                            Log.d(TAG, result.toString());

                            // An empty SSID from the server means no known network, so the user
                            // goes to scene selection.
                            if (!TextUtils.isEmpty(mSSID)) {

                                // Local network when the stored SSID equals the current
                                // connection's SSID as returned by Tools.
                                if (mSSID.equals("" + Tools.whetherToRemoveTheDoubleQuotationMarks(mWifiinfo.getSSID()))) {
                                    Constant.isLocalNet = true;
                                } else {
                                    Constant.isLocalNet = false;
                                }

                                // Either outcome of the air-index request opens the main screen.
                                KT03Module.getInstance().getAirIndex(new KT03Module.OnPostListener<AirIndex>() {
                                    @Override
                                    public void onSuccess(AirIndex result) {
                                        // Every exit path of this receiver sends this same
                                        // broadcast before starting the next screen.
                                        sendBroadcast(new Intent("com.valnofen.usermodule.BROADCAST_FINISH"));
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        // Finishing triggers onDestroy, which unregisters both
                                        // receivers.
                                        finish();
                                    }

                                    @Override
                                    public void onFailure(String error) {
                                        sendBroadcast(new Intent("com.valnofen.usermodule.BROADCAST_FINISH"));
                                        Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                                        startActivity(intent);
                                        overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        finish();

                                    }
                                });
                            } else {
                                sendBroadcast(new Intent("com.valnofen.usermodule.BROADCAST_FINISH"));
                                Intent intent = new Intent(SplashActivity.this, SceneSelectionActivity.class);
                                startActivity(intent);
                                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                finish();
                            }

                        }

                        @Override
                        public void onFailure(String error) {
                            // A failed lookup always goes to scene selection, without checking the
                            // SSID or setting isLocalNet.
                            sendBroadcast(new Intent("com.valnofen.usermodule.BROADCAST_FINISH"));
                            startActivity(new Intent(SplashActivity.this,SceneSelectionActivity.class));
                            overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                            finish();
                        }
                    });
                }
            }, 3000);
        }
    };

    /**
     * Both registrations are paired with unregisterReceiver calls in onDestroy.
     */
    public void registerBoradcastReceiver() {
        registerReceiver(mBroadcastReceiver, new IntentFilter("FINISH_LOGINACTIVITY"));
        registerReceiver(receiver, new IntentFilter("com.valnofen.usermodule.login"));
    }

    /**
     * Routes without a network call: logged in with an SSID goes to MainActivity, logged in
     * without one goes to scene selection, and not logged in opens login.
     */
    public void toActivity() {
        if (UserModule.getInstance().isLogin()) {

            Log.d(TAG, "ssid=" + mSSID);
            if (!TextUtils.isEmpty(mSSID)) {

                // The "" + turns a null from Tools into the text "null", so the comparison itself
                // never throws; a match marks the network as local.
                if (mSSID.equals("" + Tools.whetherToRemoveTheDoubleQuotationMarks(mWifiinfo.getSSID()))) {
                    Constant.isLocalNet = true;
                } else {
                    Constant.isLocalNet = false;
                }

                Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                finish();
            } else {

                Intent intent = new Intent(SplashActivity.this, SceneSelectionActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                finish();
            }

        } else {
            // This screen is not finished here; it stays under LoginActivity so that receiver can
            // handle the login broadcast.
            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
            intent.putExtra("BUNDLE_AUTO_FINISH", false);
            startActivity(intent);
        }
    }

    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("\u542f\u52a8\u9875");
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("\u542f\u52a8\u9875");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering both receivers matches registerBoradcastReceiver; leaving one registered
        // would leak it.
        unregisterReceiver(receiver);
        unregisterReceiver(mBroadcastReceiver);
    }
}
