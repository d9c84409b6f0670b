/*
 * Shows whether the phone's WiFi is switched on before provisioning and, if so, lets the user
 * continue to ConnectInternetActivity. The WiFi state is read once in initView into mIsAble, which
 * sets the two labels and gates the Next button. A receiver is registered in onCreate and
 * unregistered in onDestroy. It closes this screen when FINISH_LAST_ACTIVITY is broadcast, as the
 * success screen does.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class ConnectInitializeActivity extends Activity implements View.OnClickListener {
    /**
     * rl
     */
    private RelativeLayout mNextButton, mReturn;

    private WifiManager wifimanage;

    private boolean mIsAble;

    /**
     * Finishes only for FINISH_LAST_ACTIVITY, the one action its filter registers.
     */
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
        setContentView(R.layout.activity_connect_initialize);

        initView();
        setListener();
        registerBoradcastReceiver();
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(UiConstant.FINISH_LAST_ACTIVITY);
        // Registered here and unregistered in onDestroy; the two must stay paired, since
        // unregistering a receiver that was never registered throws IllegalArgumentException.
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    private void setListener() {
        mReturn.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
    }

    private void initView() {
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_add_appliance_control_return);
        mNextButton = (RelativeLayout) findViewById(R.id.rl_1_connect_button);
        TextView connectButton = (TextView) findViewById(R.id.tv_connect_button);
        TextView wifi = (TextView) findViewById(R.id.tv_wifi);
        ImageView view = (ImageView) findViewById(R.id.iv_point);
        TextView view1 = (TextView) findViewById(R.id.tv_aigo_kt03);

        wifimanage = (WifiManager) getSystemService(WIFI_SERVICE);
        // isWifiEnabled reports whether the WiFi radio is on, not whether the phone has joined a
        // router. It is read only once, so WiFi turned on afterwards is not seen until the screen
        // is created again.
        mIsAble = wifimanage.isWifiEnabled();

        if (!mIsAble) {
            wifi.setText("手机未通过WiFi接入路由器");
            connectButton.setText("条件不满足");
        } else {
            wifi.setText("手机已通过WiFi接入路由器");
            connectButton.setText("条件已满足");
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_1_add_appliance_control_return) {
            onBackPressed();
        } else if (v.getId() == R.id.rl_1_connect_button) {
            // With WiFi off, the button only shows a toast.
            if (!mIsAble) {
                ToastUtil.showToast(getApplicationContext(), "请先连接无线网络");
                return;
            }
            // This screen is not finished here, so Back from the next step returns to it; it
            // closes later through the broadcast.
            startActivity(new Intent(ConnectInitializeActivity.this, ConnectInternetActivity.class));
        }
    }

    /**
     * please call this method from your Activity to track page views *
     */

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("初始化"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("初始化"); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
        MobclickAgent.onPause(this);          //统计时长
    }

}
