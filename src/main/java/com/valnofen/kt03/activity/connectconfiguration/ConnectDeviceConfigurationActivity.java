/*
 * Provisions the device onto the phone's WiFi with ESPTouch, then routes to the success or failure
 * screen. onCreate starts a 122 s on-screen countdown, a 3 s WiFi check on mTimer, and an
 * EsptouchAsyncTask fed the SSID, BSSID and password from the launching intent. After an ESPTouch
 * success, the device's host address goes into Constant.URL_KT03 and mTimer also polls its air
 * index every 5 s. Timeout, lost WiFi, Back, an ESPTouch failure and a complete reading race to
 * navigate. The mIsSkip flag lets only the first of them act, and onDestroy stops the timer and
 * the task.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Adapter;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03AirIndexObject;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.task.kt03.GetAirIndexTask;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class ConnectDeviceConfigurationActivity extends Activity {
    private static final String TAG = ConnectDeviceConfigurationActivity.class.getSimpleName();

    /**
     * lv
     */
    private ListView mSelectDevice;
    /**
     * ll
     */
    private LinearLayout mConnectingLL;
    /**
     * tv
     */
    private TextView mCountDownTime;
    /**
     * iv
     */
    private ImageView mImagePointOne, mImagePointTwo, mImagePointThree;
    /**
     * rl
     */
    private RelativeLayout mConnectRL, mReturn, mCancel, mNextRL;


    /**
     * boolean
     */
    private boolean mIsSkip = true;

    /**
     * Kept so onDestroy can cancel the ESPTouch run if it is still pending or running.
     */
    private EsptouchAsyncTask mEsptouchAsyncTask;

    /**
     * Shared by the WiFi check and the air-index polling; it is created in timer(), so it is
     * non-null once onCreate has run.
     */
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_device_configuration);

        initView();
        timer();
        // The timers start before provisioning begins, so the countdown and the WiFi check cover
        // the whole ESPTouch run.
        mEsptouchAsyncTask = new EsptouchAsyncTask();
        // The four extras become params[0] to params[3] of doInBackground, in this order.
        mEsptouchAsyncTask.execute(getIntent().getStringExtra("apSsid"), getIntent().getStringExtra("apBssid"),
                getIntent().getStringExtra("apPassword"), getIntent().getStringExtra("isSsidHiddenStr"));
    }

    private void initView() {
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_add_appliance_control_return);
        mCancel = (RelativeLayout) findViewById(R.id.rl_1_connect_button);
        mCountDownTime = (TextView) findViewById(R.id.tv_count_down_time);

        mConnectingLL = (LinearLayout) findViewById(R.id.ll_1_connect_in_the_device_configuration);
        mConnectRL = (RelativeLayout) findViewById(R.id.rl_1_connect_device_configuration);
        mNextRL = (RelativeLayout) findViewById(R.id.rl_1_connect_device_configuration_button);
        mSelectDevice = (ListView) findViewById(R.id.lv_1_connect_select_my_device);

        mImagePointOne = (ImageView) findViewById(R.id.iv_point_1);
        mImagePointTwo = (ImageView) findViewById(R.id.iv_point_2);
        mImagePointThree = (ImageView) findViewById(R.id.iv_point_3);

        // Both the return and the cancel control go through onBackPressed, which sends the user to
        // the failure screen.
        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    public void timer() {
        new CountDownTimer(122000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division minus one: with 61000 ms left the label shows 61 - 1 = 60, and
                // the number drops by one each second.
                mCountDownTime.setText("" + (millisUntilFinished / 1000 - 1));
            }

            @Override
            public void onFinish() {
                // mIsSkip lets only the first of timeout, Back, lost WiFi or a configuration result
                // navigate.
                // onDestroy also clears it, so a later onFinish does nothing.
                if (mIsSkip) {
                    mIsSkip = false;
                    Intent intent = new Intent(ConnectDeviceConfigurationActivity.this, ConnectConfigurationFailureActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }.start();

        mTimer = new Timer();
        // A TimerTask runs on the Timer's background thread, so the toast is posted through
        // handler while the navigation calls are made directly.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(TAG, "Timer");

                // Checks every 3000 ms from the start, and the first lost-WiFi check made while
                // mIsSkip is true ends the attempt.
                if (!Tools.isWifi(ConnectDeviceConfigurationActivity.this) && mIsSkip) {
                    mIsSkip = false;
                    Log.d(TAG, "isWifi");
                    Message message = Message.obtain();
                    message.what = 1;
                    handler.sendMessage(message);
                    Intent intent = new Intent(ConnectDeviceConfigurationActivity.this, ConnectConfigurationFailureActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 0, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This also stops a later WiFi check or poll result from opening a screen after this one
        // is destroyed.
        mIsSkip = false;
        Log.d(TAG, "onDestroyView");
        // This cancels the WiFi check and the polling of the configured device.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // cancel(true) may interrupt the background thread running the provisioning, and a
        // cancelled AsyncTask calls onCancelled instead of onPostExecute.
        if (mEsptouchAsyncTask != null && mEsptouchAsyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            mEsptouchAsyncTask.cancel(true);
        }
    }

    /**
     * Created on the main thread with that thread's looper, so handleMessage shows the toast on
     * the UI thread on behalf of the timer thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // What value 1 is the only message sent, and only the lost-WiFi check sends it.
                case 1:
                    ToastUtil.showToast(ConnectDeviceConfigurationActivity.this, "当前网络连接失败");
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {
        // The default Back finishes this activity first; if no other outcome has claimed mIsSkip,
        // the failure screen is then opened in its place.
        super.onBackPressed();
        if (mIsSkip) {
            mIsSkip = false;
            Intent intent = new Intent(ConnectDeviceConfigurationActivity.this, ConnectConfigurationFailureActivity.class);
            startActivity(intent);
            finish();
        }
    }

    /**
     * please call this method from your Activity to track page views *
     */

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("设备配置"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("设备配置"); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
        MobclickAgent.onPause(this);          //统计时长
    }

    private class EsptouchAsyncTask extends AsyncTask<String, Void, IEsptouchResult> {

        private final Object mLock = new Object();

        private IEsptouchTask mEsptouchTask;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected IEsptouchResult doInBackground(String... params) {
            synchronized (mLock) {
                String apSsid = params[0];
                String apBssid = params[1];
                String apPassword = params[2];
                String isSsidHiddenStr = params[3];
                // The task is always built with isSsidHidden false; isSsidHiddenStr is only
                // logged.
                boolean isSsidHidden = false;
                Log.d(TAG, "apSsid=" + apSsid + "apBssid=" + apBssid + "isSsidHiddenStr=" + isSsidHiddenStr + "isSsidHidden=" + isSsidHidden);
                mEsptouchTask = new EsptouchTask(apSsid, apBssid, apPassword, isSsidHidden,
                        ConnectDeviceConfigurationActivity.this);
            }
            // Returns null when the task was not built or Tools.testConnectivityManager() is
            // false; otherwise executeForResult runs the provisioning on this background thread
            // and its result goes to onPostExecute.
            return mEsptouchTask != null && Tools.testConnectivityManager() ? mEsptouchTask.executeForResult() : null;
        }

        @Override
        protected void onPostExecute(IEsptouchResult result) {
            // A null or cancelled result does nothing here, leaving the countdown or the WiFi
            // check to decide the outcome.
            if (result != null && !result.isCancelled()) {
                // For 5000 ms the third indicator point shows a different drawable at each
                // one-second tick, then all three points are reset to the same drawable.
                new CountDownTimer(5000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        mImagePointOne.setImageResource(R.drawable.drw_1_shape_circle_4abbef);
                        mImagePointTwo.setImageResource(R.drawable.drw_1_shape_circle_4abbef);
                        mImagePointThree.setImageResource(R.drawable.drw_1_shape_circle_66c42f);
                    }

                    @Override
                    public void onFinish() {
                        mImagePointOne.setImageResource(R.drawable.drw_1_shape_circle_4abbef);
                        mImagePointTwo.setImageResource(R.drawable.drw_1_shape_circle_4abbef);
                        mImagePointThree.setImageResource(R.drawable.drw_1_shape_circle_4abbef);
                    }
                }.start();
                if (result.isSuc()) {
                    // Stores the address the device reported, as the text form that
                    // InetAddress.getHostAddress returns.
                    Constant.URL_KT03 = result.getInetAddress().getHostAddress();
                    Log.d(TAG, "host=" + result.getInetAddress().getHostAddress());
                    // Runs on the WiFi check's timer, so onDestroy ends the polling too. Polls
                    // immediately and then every 5000 ms, starting a new GetAirIndexTask each time.
                    final Timer timer = mTimer;
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            GetAirIndexTask task = new GetAirIndexTask() {
                                @Override
                                protected void onSuccess(KT03AirIndexObject result) throws Exception {
                                    // A missing body skips this poll, and the next one follows
                                    // 5000 ms later.
                                    if (result == null || result.getData() == null) {
                                        return;
                                    }
                                    // A reading counts as complete only when all seven values are
                                    // non-empty; if any field is empty, the code waits for the
                                    // next poll.
                                    if (!result.getData().getVoc().isEmpty() && !result.getData().getCo2().isEmpty()
                                            && !result.getData().getFormadehyde().isEmpty() && !result.getData().getHumidity().isEmpty()
                                            && !result.getData().getNoise().isEmpty() && !result.getData().getPm25().isEmpty()
                                            && !result.getData().getTemperature().isEmpty()) {
                                        AirIndex airIndex = KT03Adapter.getInstance().getAirIndex(result);
                                        // PM2.5 is scaled down by 1000, so a value of "35000"
                                        // becomes "35.0".
                                        airIndex.setPm25("" + (Float.parseFloat(airIndex.getPm25()) / 1000));
                                        if (mIsSkip) {
                                            mIsSkip = false;
                                            Intent intent = new Intent(ConnectDeviceConfigurationActivity.this, ConnectConfigurationSuccessActivity.class);
                                            startActivity(intent);
                                            finish();
                                            // A complete reading that opens the success screen
                                            // cancels the polling at once.
                                            if (timer != null) {
                                                timer.cancel();
                                            }
                                        }
                                    }
                                }

                                @Override
                                protected void onException(Exception e) throws RuntimeException {
                                    // An exception from a poll goes to the base handling and
                                    // neither stops the polling nor navigates.
                                    super.onException(e);
                                }
                            };
                            task.execute();
                        }
                    }, 0, 5000);
                } else {
                    // An ESPTouch result that is not a success ends the attempt at once.
                    if (mIsSkip) {
                        mIsSkip = false;
                        Intent intent = new Intent(ConnectDeviceConfigurationActivity.this, ConnectConfigurationFailureActivity.class);
                        startActivity(intent);
                        finish();
                    }

                }
            }
        }
    }
}
