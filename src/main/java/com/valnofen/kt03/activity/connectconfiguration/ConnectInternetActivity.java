/*
 * Shows the SSID of the Wi-Fi network the phone is currently joined to, collects its password, and
 * hands SSID, BSSID, password and a hidden-SSID flag to ConnectDeviceConfigurationActivity as
 * Intent extras. onCreate builds the views, attaches the password watcher and click listeners,
 * then registers a receiver that closes the screen on UiConstant.FINISH_LAST_ACTIVITY, and
 * onDestroy unregisters it. A popup list of scanned SSIDs can overwrite the displayed name, and
 * whatever text mWifiName holds when Next is tapped is what gets sent as the SSID. Page and
 * session time are reported to MobclickAgent in onResume and onPause.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.kt03.view.ClearEditText;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.espressif.iot.esptouch.demo_activity.EspWifiAdminSimple;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * 配网：输入当前WiFi的名称和密码
 */
public class ConnectInternetActivity extends Activity implements View.OnClickListener {

    private static final String TAG = ConnectInternetActivity.class.getSimpleName();
    private EspWifiAdminSimple mWifiAdmin;
    private TextView mWifiName;
    private RelativeLayout mRlWifiName;
    private RelativeLayout mReturn;
    private RelativeLayout mNext;
    private ClearEditText mETWiFiPassword;
    private CheckBox mEye;
    private WifiManager wifiManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_internet);
        initView();
        initMembers();
        setListener();
        // Registered last in onCreate and unregistered in onDestroy, so the receiver lives exactly
        // as long as the activity; unregistering a receiver that was never registered would throw
        // IllegalArgumentException.
        registerBoradcastReceiver();
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(UiConstant.FINISH_LAST_ACTIVITY);
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Lets any sender close this screen with a broadcast, without holding a reference to the
     * activity.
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
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
    }

    private void initView() {
        mWifiName = (TextView) findViewById(R.id.tv_wifi_name);
        mRlWifiName = (RelativeLayout) findViewById(R.id.rl_wifi_name);
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_add_appliance_control_return);
        mNext = (RelativeLayout) findViewById(R.id.rl_1_connect_interent_button);
        mETWiFiPassword = (ClearEditText) findViewById(R.id.cet_1_connect_interent_password);
        mEye = (CheckBox) findViewById(R.id.cb_1_connect_interent_visible_pwd);
        mWifiAdmin = new EspWifiAdminSimple(this);
        wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The platform returns the SSID wrapped in double quotes when it can decode it as UTF-8,
        // so it goes through the Tools helper before display; appending "" converts the result to
        // a String.
        mWifiName.setText(Tools.whetherToRemoveTheDoubleQuotationMarks(wifiInfo.getSSID()) + "");
    }

    /**
     * The eye toggle is shown only while the password field has text; INVISIBLE keeps its layout
     * space, so the field does not shift when it appears or disappears.
     */
    private void initMembers() {
        mETWiFiPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > 0) {
                    mEye.setVisibility(View.VISIBLE);
                } else {
                    mEye.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Scan results that initPopWindow turns into the SSID list shown in the popup; entries with an
     * empty SSID are dropped there.
     */
    private List<ScanResult> list;
    private PopupWindow popupWindow;

    /**
     * Builds a popup as wide as the SSID row and one third of the screen tall, anchored directly
     * below the row; for example, a 1920 px tall display gives a 640 px popup.
     */
    private void initPopWindow() {
        int width = mRlWifiName.getWidth();
        int height = getWindowManager().getDefaultDisplay().getHeight();// 获取屏幕的高度
        View contentView = getLayoutInflater().inflate(R.layout.popupwindow_listview, null);
        popupWindow = new PopupWindow(contentView, width, height / 3);
        List<String> strList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            if (!TextUtils.isEmpty(list.get(i).SSID)) {
                strList.add(list.get(i).SSID);
            }
        }
        ListView listView = (ListView) contentView.findViewById(R.id.list_view);
        MyAdapter myAdapter = new MyAdapter(strList);
        listView.setAdapter(myAdapter);
        // A key press or a touch on the popup dismisses it and clears the field; returning false
        // leaves the event unconsumed, so normal handling continues.
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (popupWindow != null) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
                return false;
            }
        });
        contentView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupWindow != null) {
                    if (popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                }
                return false;
            }
        });
        // Focusable and outside-touchable let the back key or a tap outside close the popup; they
        // are set before showAsDropDown because a showing popup only picks up focusability on its
        // next show or update.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.showAsDropDown(mRlWifiName, 0, 0);
    }


    private void setListener() {
        mReturn.setOnClickListener(this);
        mNext.setOnClickListener(this);
        mEye.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rl_1_add_appliance_control_return) {//返回
            ConnectInternetActivity.this.onBackPressed();
        } else if (v.getId() == R.id.rl_1_connect_interent_button) {

            // Continues only when Tools reports both a connection and Wi-Fi; otherwise a toast
            // reports the network problem and nothing is sent.
            if (Tools.testConnectivityManager(this) && Tools.isWifi(this)) {
                // The SSID comes from the displayed text, so a name picked in the popup replaces
                // the connected one; it is trimmed, but the password is not, so leading or
                // trailing spaces count as part of the key.
                String apSsid = mWifiName.getText().toString().trim();
                String apPassword = mETWiFiPassword.getText().toString();
                String apBssid = mWifiAdmin.getWifiConnectedBssid();
                // The hidden-SSID flag is sent as the literal string "FALSE", not as a boolean
                // extra.
                String isSsidHiddenStr = "FALSE";

                Log.d(TAG, "mBtnConfirm is clicked, mEdtApSsid = " + apSsid);
                // The receiving activity looks each value up by these key strings, so the keys and
                // the value types must stay in step with it.
                Intent intent = new Intent(this, ConnectDeviceConfigurationActivity.class);
                intent.putExtra("apSsid", apSsid);
                intent.putExtra("apBssid", apBssid);
                intent.putExtra("apPassword", apPassword);
                intent.putExtra("isSsidHiddenStr", isSsidHiddenStr);

                startActivity(intent);

            } else {
                ToastUtil.showToast(this, "当前网络连接异常");
            }

        } else if (v.getId() == R.id.cb_1_connect_interent_visible_pwd) {
            visiblePwd();
        }
    }

    //密码可见不可见操作
    private void visiblePwd() {
        // Changing the transformation method resets the cursor, so the position is saved first and
        // restored afterwards; a cursor after the fifth character stays there. The CheckBox has
        // already toggled when onClick runs, so isChecked gives the new state.
        int index = mETWiFiPassword.getSelectionStart();
        if (mEye.isChecked()) {
            mETWiFiPassword.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            mETWiFiPassword.setSelection(index);
        } else {
            mETWiFiPassword.setTransformationMethod(PasswordTransformationMethod
                    .getInstance());
            mETWiFiPassword.setSelection(index);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Rows are raw SSID strings; a new row view is inflated on every call rather than reusing
     * convertView. Tapping a row copies its SSID into mWifiName, which is the value Next sends,
     * and closes the popup.
     */
    private class MyAdapter extends BaseAdapter {
        private List ssidList;

        public MyAdapter(List ssidList) {
            this.ssidList = ssidList;
        }

        @Override
        public int getCount() {
            return ssidList.size();
        }

        @Override
        public Object getItem(int position) {
            return ssidList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids because the list has no stable keys.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            final View itemView = ConnectInternetActivity.this.getLayoutInflater().inflate(R.layout.popupwindow_item, parent, false);
            TextView textView = (TextView) itemView.findViewById(R.id.text_view);
            textView.setText(ssidList.get(position) + "");
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mWifiName.setText(ssidList.get(position) + "");
                    if (popupWindow != null) {
                        if (popupWindow.isShowing()) {
                            popupWindow.dismiss();
                            popupWindow = null;
                        }
                    }
                }
            });
            return itemView;
        }
    }


    /**
     * Page start and session resume are paired with the calls in onPause, and both use the same
     * page name so the analytics page interval is matched.
     */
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
