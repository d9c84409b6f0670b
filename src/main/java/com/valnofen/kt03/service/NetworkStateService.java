package com.valnofen.kt03.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Module;

/**
 * Lives as long as MainActivity (started in its onCreate, stopped in its onDestroy) and watches
 * connectivity. MainActivity's own receiver already sets the offline flag and status text, resets
 * Constant.isLocalNet and restarts the online check on every change, so this service only does
 * what that receiver does not: once a network is back, it looks the KT03 up again
 * (KT03Module.getKT03Connect), which refreshes Constant.URL_KT03, VERSION, SSID and SN and re-links
 * the device to the account in the cloud.
 */
public class NetworkStateService extends Service {

    private static final String TAG = NetworkStateService.class.getSimpleName();

    private Handler mHandler = new Handler();

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                return;
            }
            // The sticky broadcast delivered on registration is not a change; MainActivity looks
            // the device up itself at start.
            if (isInitialStickyBroadcast()) {
                return;
            }
            Log.d(TAG, "CONNECTIVITY_CHANGE");
            if (Tools.testConnectivityManager()) {
                // Posted so that MainActivity's receiver has set Constant.isLocalNet for this
                // change first; getKT03Connect asks the device or the cloud according to it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        KT03Module.getInstance().getKT03Connect();
                    }
                });
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mHandler.removeCallbacksAndMessages(null);
        unregisterReceiver(mReceiver);
    }
}
