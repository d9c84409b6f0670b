/*
 * Runs the home screen for a KT03 device, with an indoor-environment tab and an appliance-control
 * tab held as fragments in one container, plus a slide-out side menu. onCreate builds the views,
 * wires a single click handler, checks for upgrades, shows the indoor tab, registers two broadcast
 * receivers, probes whether the KT03 is online, syncs stored device data and starts a
 * network-state service. Online state is shared through the static flags Constant.isLocalNet and
 * UiConstant.isOnlineStatus and through a status string stored in SPManager. isOnLine, the
 * connectivity receiver and onResume keep these and the status label up to date. onDestroy undoes
 * both receiver registrations and stops the service through the intent saved in onCreate.
 */
package com.valnofen.kt03.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.otherdevice.AddElectricTypeActivity;
import com.valnofen.kt03.activity.user.MySettingsActivity;
import com.valnofen.kt03.activity.user.PersonalCenterActivity;
import com.valnofen.kt03.activity.user.WebActivity;
import com.valnofen.kt03.business.codelibrary.CodeLibraryModule;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.bean.Remote;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.KT03Adapter;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.business.kt03.obj.kt03.KT03InfoObject;
import com.valnofen.kt03.business.kt03.obj.ui.AirIndex;
import com.valnofen.kt03.business.kt03.obj.ui.AirQuality;
import com.valnofen.kt03.business.net.NetKT03Module;
import com.valnofen.kt03.fragment.HomeApplianceControlFragment;
import com.valnofen.kt03.fragment.HomeIndoorEnvironmentFragment;
import com.valnofen.kt03.service.NetworkStateService;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.kt03.util.UiUtil;
import com.valnofen.kt03.util.UpgradeHelper;
import com.valnofen.kt03.view.CustomShareDialog;
import com.valnofen.kt03.view.ResideLayout;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.LoginActivity;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.google.gson.Gson;
import com.goyourfly.ln.Ln;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * Every control wired in setListener reports to onClick, which dispatches on the view id.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    private Context mContext;

    private LinearLayout mIndoorLL;
    private LinearLayout mApplianceLL;

    /**
     * Counts back presses for the double-press exit in onBackPressed. A delayed runnable resets it
     * to 0 two seconds after the first press.
     */
    private int mBackKeyClickedNum = 0;
    private ImageView mIndoorImage;
    private ImageView mApplianceImage;
    private TextView mIndoorText;
    private TextView mApplianceText;

    private ResideLayout mMenu;
    private RelativeLayout mMenuRL;
    private RelativeLayout mShareRL;
    private RelativeLayout mAddLL;

    private TextView mApplianceActionbarText;
    private CircularImageView mUserIcon;
    private RelativeLayout mPurchaseProductsRL;
    private RelativeLayout mAppUpgradeRL;
    private RelativeLayout mCommonProblemRL;
    private RelativeLayout mContactUsRL;
    private RelativeLayout mMySettingsRL;
    private TextView mUserName;

    /**
     * Both fragments are created once in onCreate and then kept. The indoor one is put into the
     * container by replace, and the appliance one is only added on the first switchFragment to it.
     */
    private HomeIndoorEnvironmentFragment mHomeIndoorEnvironmentFragment;
    private HomeApplianceControlFragment mHomeApplianceControlFragment;

    private LinearLayout mLinearOnlineStatus;
    private TextView mOnlineStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_1_main);
        mContext = this;

        // initView must run before the label text is set, because mOnlineStatus is only found
        // there. It must also run before setListener, which needs every view to be non-null.
        initView();
        if (Constant.isLocalNet) {
            mOnlineStatus.setText("局域网在线");
        } else {
            mOnlineStatus.setText("云端在线");
        }
        setListener();
        upgrade();
        if (mHomeIndoorEnvironmentFragment == null) {
            mHomeIndoorEnvironmentFragment = new HomeIndoorEnvironmentFragment();
        }
        // replace leaves the indoor fragment as the container's only child. Later tab changes go
        // through switchFragment's hide and show, so this is the only replace.
        getSupportFragmentManager().beginTransaction().replace(R.id.fl_1_home_fragment, mHomeIndoorEnvironmentFragment).commit();
        if (mHomeApplianceControlFragment == null) {
            mHomeApplianceControlFragment = new HomeApplianceControlFragment();
        }
        // Sets only the tab icons, colours and action-bar items. No fragment transaction happens
        // here.
        showHomeIndoorEnvironmentFragment();
        registerBoradcastReceiver();
        registerBoradcastReceiver2();
        // onResume follows onCreate in the lifecycle, so on launch the online probe runs twice,
        // once here and once in onResume.
        isOnLine();
        initDataBase();
        // Kept in the intent field so that onDestroy stops the same service.
        intent = new Intent(MainActivity.this, NetworkStateService.class);
        startService(intent);
        String isGuide= SPManager.getInstance().getIsGuide();

        // TextUtils.isEmpty treats null and "" alike, so the guide screen opens whenever no guide
        // value is stored. It is launched on top of this activity, with a fade transition.
        if(TextUtils.isEmpty(isGuide)){
            Intent intent = new Intent(MainActivity.this, GuideActivity.class);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }


    /**
     * Does two independent jobs. First, it requests remote keys from the code library for each
     * stored device, using the stored conditioner id and the device name as the brand. Second, it
     * reconnects to the KT03 when the phone is on the Wi-Fi network recorded for it, refreshes the
     * stored record, and starts a ROM upgrade check.
     */
    private void initDataBase() {
        DeviceModule.getInstance().getDeviceInfoListener(new DeviceModule.OnPostListener<List<DeviceInfoObject>>() {
            @Override
            public void onSuccess(List<DeviceInfoObject> result) {
                for (int i = 0; i < result.size(); i++) {
                    String conditionerId = result.get(i).getConditionerId();
                    Brand brand = new Brand();
                    brand.setBrand_tra(result.get(i).getDeviceName());
                    // conditionerId must be a decimal integer string, because parseInt throws
                    // otherwise. Both callbacks are empty, so nothing in this activity depends on
                    // the outcome.
                    CodeLibraryModule.getInstance().getRemoteKey(brand, Integer.parseInt(conditionerId), new CodeLibraryModule.OnPostListener<Remote>() {
                        @Override
                        public void onSuccess(Remote result) {
                        }

                        @Override
                        public void onFailure(String err) {
                        }
                    });
                }
            }

            @Override
            public void onFailure(String err) {
                Log.d(TAG, "HomeApplianceControl:initData:onFailure");
            }
        });

        // Gson returns null for null input, and the null check then leaves mSSID null and mVersion
        // 0, so the block below is skipped.
        KT03InfoObject kt03InfoObject = new Gson().fromJson(SPManager.getInstance().getKT03ALLInfo(), KT03InfoObject.class);
        if (kt03InfoObject != null) {
            mSSID = kt03InfoObject.getWifiSSID();
            mVersion = Integer.parseInt(kt03InfoObject.getVersion());
        }
        WifiManager wifimanage = (WifiManager) getSystemService(WIFI_SERVICE);
        WifiInfo wifiinfo = wifimanage.getConnectionInfo();
        // Only runs when a stored SSID and a non-zero version exist and the stored SSID equals
        // the current Wi-Fi SSID without its quotes. mVersion stays 0 when nothing is stored.
        if (!TextUtils.isEmpty(mSSID) && mVersion != 0 && mSSID.equals("" + Tools.whetherToRemoveTheDoubleQuotationMarks(wifiinfo.getSSID()))) {
            // A reconnect is only tried when the online flag was already true at this moment. That
            // flag is set by isOnLine's callbacks and cleared by the connectivity receiver.
            if (UiConstant.isOnlineStatus){
                KT03Module.getInstance().getKT03Connect(new KT03Module.OnPostListener<KT03InfoObject>() {
                    @Override
                    public void onSuccess(KT03InfoObject result) {
                        if (Constant.isLocalNet) {
                            // For example, with a stored version of "3" and a reported version of
                            // "5", 5 > 3, so the record is rewritten with "5" and linked to the
                            // user. With a reported "3", the record is left as it is.
                            // checkRomUpgrade runs with the reported version in both cases, but
                            // only while Constant.isLocalNet is true.
                            if (Integer.parseInt(result.getVersion()) > mVersion) {
                                // Only ip, version, sn and wifiSSID are copied, so any other field
                                // of the result is not persisted.
                                KT03InfoObject kt03InfoObject = new KT03InfoObject();
                                kt03InfoObject.setIp(result.getIp());
                                kt03InfoObject.setVersion(result.getVersion());
                                kt03InfoObject.setSn(result.getSn());
                                kt03InfoObject.setWifiSSID(result.getWifiSSID());
                                String kt03Info = new Gson().toJson(kt03InfoObject);
                                SPManager.getInstance().setKT03AllInfo(kt03Info);
                                NetKT03Module.getInstance().setUserLinkKT03(UserModule.getInstance().getUser().getUsername(), result.getSn(), result.getVersion(), result.getIp(), result.getWifiSSID());
                            }
                            UpgradeHelper.checkRomUpgrade(MainActivity.this, true, Integer.parseInt(result.getVersion()), new KT03Module.OnPostListener() {
                                @Override
                                public void onSuccess(Object result) {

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
            }
        }
    }


    /**
     * While the activity is running and receives a new intent, an open side menu is closed. The
     * intent itself is not read, and setIntent is not called.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (mMenu != null && mMenu.isOpen()) {
            mMenu.closePane();
        }
    }

    /**
     * Besides the view lookups, this fills in the user's nickname and avatar. Picasso shows the
     * placeholder drawable until the avatar loads, and onResume repeats the same load.
     */
    private void initView() {
        mLinearOnlineStatus = (LinearLayout) findViewById(R.id.ll_1_mainactivity_online_statue);
        mOnlineStatus = (TextView) findViewById(R.id.tv_1_mainactivity_control_state);
        mMenu = (ResideLayout) findViewById(R.id.rl_1_home_menu);
        mIndoorLL = (LinearLayout) findViewById(R.id.ll_1_home_indoor_environment_button);
        mApplianceLL = (LinearLayout) findViewById(R.id.ll_1_home_appliance_control_button);
        mIndoorImage = (ImageView) findViewById(R.id.iv_1_home_indoor_environment);
        mApplianceImage = (ImageView) findViewById(R.id.iv_1_home_appliance_control);
        mIndoorText = (TextView) findViewById(R.id.tv_1_home_indoor_environment);
        mApplianceText = (TextView) findViewById(R.id.tv_1_home_appliance_control);
        mMenuRL = (RelativeLayout) findViewById(R.id.rl_1_indoor_menu);
        mShareRL = (RelativeLayout) findViewById(R.id.rl_1_indoor_share);
        mAddLL = (RelativeLayout) findViewById(R.id.rl_1_home_add_appliance_control);
        mApplianceActionbarText = (TextView) findViewById(R.id.tv_1_home_actionbar_appliance_control);
        mUserIcon = (CircularImageView) findViewById(R.id.ci_1_home_menu_icon);
        mPurchaseProductsRL = (RelativeLayout) findViewById(R.id.rl_1_home_menu_purchase_products);
        mAppUpgradeRL = (RelativeLayout) findViewById(R.id.rl_1_home_menu_app_upgrade);
        mCommonProblemRL = (RelativeLayout) findViewById(R.id.rl_1_home_menu_common_problem);
        mContactUsRL = (RelativeLayout) findViewById(R.id.rl_1_home_menu_contact_us);
        mMySettingsRL = (RelativeLayout) findViewById(R.id.rl_1_home_menu_my_settings);
        mUserName = (TextView) findViewById(R.id.tv_user_name);
        mUserName.setText(UserModule.getInstance().getUser().getNickname());
        Picasso.with(mContext).load(UserModule.getInstance().getUser().getAvatarUrl()).placeholder(R.drawable.user_face_icon).into(mUserIcon);

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the analytics call in onResume, so each visible period is reported as a
        // session.
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the avatar and name on every return, so changes made in the login or
        // personal-centre screens started from here appear. A logged-out user sees the "未登录" label
        // in place of a nickname.
        Picasso.with(getApplicationContext()).load(UserModule.getInstance().getUser().getAvatarUrl()).placeholder(R.drawable.user_face_icon).into(mUserIcon);
        if (UserModule.getInstance().isLogin()) {
            mUserName.setText(UserModule.getInstance().getUser().getNickname());
        } else {
            mUserName.setText("未登录");
        }
        // Re-probes the KT03 on every resume, which also re-derives Constant.isLocalNet from the
        // current Wi-Fi.
        isOnLine();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Every listener is this activity, so adding a clickable view needs both a line here and a
     * branch in onClick.
     */
    private void setListener() {
        mIndoorLL.setOnClickListener(this);
        mApplianceLL.setOnClickListener(this);
        mMenuRL.setOnClickListener(this);
        mShareRL.setOnClickListener(this);
        mAddLL.setOnClickListener(this);
        mUserIcon.setOnClickListener(this);
        mPurchaseProductsRL.setOnClickListener(this);
        mAppUpgradeRL.setOnClickListener(this);
        mCommonProblemRL.setOnClickListener(this);
        mContactUsRL.setOnClickListener(this);
        mMySettingsRL.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // In the indoor tab the menu button and online status are visible and the side menu may be
        // swiped open. The appliance tab hides both and turns the swipe off through the static
        // ResideLayout.isScroll flag.
        if (v.getId() == R.id.ll_1_home_indoor_environment_button) {
            mMenuRL.setVisibility(View.VISIBLE);
            mLinearOnlineStatus.setVisibility(View.VISIBLE);
            showHomeIndoorEnvironmentFragment();
            switchFragment(mHomeApplianceControlFragment, mHomeIndoorEnvironmentFragment);
            ResideLayout.isScroll = true;
        } else if (v.getId() == R.id.ll_1_home_appliance_control_button) {
            mMenuRL.setVisibility(View.GONE);
            mLinearOnlineStatus.setVisibility(View.GONE);
            showHomeApplianceControlFragment();
            switchFragment(mHomeIndoorEnvironmentFragment, mHomeApplianceControlFragment);
            ResideLayout.isScroll = false;
        } else if (v.getId() == R.id.rl_1_indoor_menu) {
            mMenu.openPane();

        } else if (v.getId() == R.id.rl_1_indoor_share) {
            // Builds the share text from the stored air index. Each reading defaults to 0, so a
            // missing index leaves all of them at 0 and nothing is flagged. A parse failure keeps
            // the readings parsed before it and leaves the later ones at 0.
            StringBuilder text = new StringBuilder();
            AirIndex airIndex = new Gson().fromJson(SPManager.getInstance().getKT03AirIndex(), AirIndex.class);
            AirQuality airQuality = KT03Adapter.getInstance().getAirIndexToAirQuality(airIndex);
            float co2 = 0;
            float formadehyde = 0;
            float noise = 0;
            float voc = 0;
            float pm25 = 0;
            if (airIndex != null)
                try {
                    // humidity, temperature and iaq are only parsed as a format check
                    co2 = Float.parseFloat(airIndex.getCo2());
                    formadehyde = Float.parseFloat(airIndex.getFormadehyde());
                    Float.parseFloat(airIndex.getHumidity());
                    noise = Float.parseFloat(airIndex.getNoise());
                    voc = Float.parseFloat(airIndex.getVoc());
                    Float.parseFloat(airIndex.getTemperature());
                    pm25 = Float.parseFloat(airIndex.getPm25());
                    Float.parseFloat(airIndex.getIaq());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // This condition is the exact negation of the five checks below, so "其中" is appended
            // only when at least one flagged reading follows. For example, pm25 180 and co2 1200
            // give "室内空气指数: 综合空气质量(q),其中PM2.5(p),CO2(c),点击查看详情".
            if (pm25 <= 150 && formadehyde <= 0.125 && voc < 2 && co2 <= 1000 && noise < 4) {
                text.append("室内空气指数: 综合空气质量(" + airQuality.getIaqQuality() + "),");
            } else {
                text.append("室内空气指数: 综合空气质量(" + airQuality.getIaqQuality() + "),其中");
            }
            if (pm25 > 150) {
                text.append("PM2.5(" + airQuality.getPm25() + "),");
            }
            if (formadehyde > 0.125) {
                text.append("甲醛(" + airQuality.getFormadehyde() + "),");
            }
            if (voc >= 2) {
                text.append("VOC(" + airQuality.getVoc() + "),");
            }
            if (co2 > 1000) {
                text.append("CO2(" + airQuality.getCo2() + "),");
            }
            if (noise >= 4) {
                text.append("噪音(" + airQuality.getNoise() + "),");
            }
            text.append("点击查看详情");
            // The screenshot is taken before the dialog is created, so it shows the home screen
            // without the dialog.
            Bitmap bitmap = UiUtil.takeScreenShot(this);
            Log.d(TAG, "bitmap=" + bitmap.toString());
            CustomShareDialog shareDialog = new CustomShareDialog(this, null, bitmap, text.toString());
            shareDialog.setUp();
            shareDialog.show();
        } else if (v.getId() == R.id.rl_1_home_add_appliance_control) {
            // The checks run in a fixed order: direct KT03 Wi-Fi mode, the offline flag, then a
            // cloud connection, meaning connectivity that is not on local Wi-Fi. Each one rejects
            // with its own toast. Past them, the only way through is local Wi-Fi with working
            // connectivity.
            if (Tools.isKT03Wifi()) {
                ToastUtil.showToast(getApplicationContext(), "直连模式不支持添加家电");
                return;
            }
            if (!UiConstant.isOnlineStatus) {
                ToastUtil.showToast(this, "当前KT03处于离线状态");
                return;
            }
            if (!Tools.isLocalWifi() && Tools.testConnectivityManager()) {
                ToastUtil.showToast(getApplicationContext(), "云端连接不支持添加家电");
                return;
            }
            // With no connectivity this shows the offline toast even when the online flag is still
            // true. Otherwise isLocalWifi is asked again before the add-appliance screen opens.
            if (!Tools.testConnectivityManager()) {
                ToastUtil.showToast(this, "当前KT03处于离线状态");
            } else if (Tools.isLocalWifi()) {
                startActivity(new Intent(MainActivity.this, AddElectricTypeActivity.class));
            }

        } else if (v.getId() == R.id.ci_1_home_menu_icon) {
            if (UserModule.getInstance().isLogin()) {
                startActivity(new Intent(MainActivity.this, PersonalCenterActivity.class));
            } else {
                startActivity(new Intent(MainActivity.this, LoginActivity.class));
            }
        } else if (v.getId() == R.id.rl_1_home_menu_purchase_products) {


            // Purchasing is refused in direct mode. Otherwise the product page opens in
            // WebActivity, with its address passed through INTENT_POST_URL.
            if (Tools.isKT03Wifi()) {
                ToastUtil.showToast(MainActivity.this, "直连模式不支持购买产品");
                return;
            }

            Intent intent = new Intent(MainActivity.this, WebActivity.class);
            intent.putExtra(WebActivity.INTENT_POST_URL, "http://api.example/pm25/healthyEquipment.html");
            startActivity(intent);
        } else if (v.getId() == R.id.rl_1_home_menu_app_upgrade) {
            UpgradeHelper.checkUpgrade(this, false, 1);
        } else if (v.getId() == R.id.rl_1_home_menu_common_problem) {
            startActivity(new Intent(MainActivity.this, CommonProblemActivity.class));
        } else if (v.getId() == R.id.rl_1_home_menu_contact_us) {
            startActivity(new Intent(MainActivity.this, ContactUsActivity.class));
        } else if (v.getId() == R.id.rl_1_home_menu_my_settings) {
            startActivity(new Intent(MainActivity.this, MySettingsActivity.class));
        }

    }

    /**
     * Lets any component close this activity by broadcasting the action "finish_mainactivity". It
     * is registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_mainactivity")) {
                finish();
            }
        }
    };
    /**
     * On each connectivity change, lost connectivity marks the KT03 offline and stores and shows
     * the LAN or cloud offline text, chosen by the current isLocalNet. When an active network is
     * available, KT03 info is requested again and isLocalNet is updated from the network type.
     */
    private BroadcastReceiver mBroadcastReceiver2 = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG, "CONNECTIVITY_CHANGE--111");
                if (!Tools.testConnectivityManager()) {
                    UiConstant.isOnlineStatus = false;
                    if (Constant.isLocalNet) {
                        mOnlineStatus.setText("局域网离线");
                        SPManager.getInstance().setKT03Status("局域网离线");
                    } else {
                        mOnlineStatus.setText("云端离线");
                        SPManager.getInstance().setKT03Status("云端离线");
                    }
                }

                // This runs even after the offline branch above, so the two parts can act on the
                // same event. For example, the offline text may be set, and then an available
                // network also triggers a new info request.
                ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

                NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
                if (netInfo != null && netInfo.isAvailable()) {

                    KT03Module.getInstance().getKt03Info(new KT03Module.OnPostListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean result) {
                        }

                        @Override
                        public void onFailure(String err) {
                        }
                    });
                    // On local Wi-Fi, isLocalNet becomes true. Other Wi-Fi and mobile networks set
                    // it to false, except on the first such event after creation. Ethernet leaves
                    // it unchanged.
                    if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        if (Tools.isLocalWifi()) {
                            Constant.isLocalNet = true;
                        } else {
                            // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers
                            // the current state at once. isFirst makes that first non-local event
                            // keep the isLocalNet value already derived in isOnLine.
                            if (!isFirst) {
                                if (Constant.isLocalNet) {
                                    Constant.isLocalNet = false;
                                }
                            } else {
                                isFirst = false;
                            }
                        }

                    } else if (netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {

                    } else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

                        if (!isFirst) {
                            if (Constant.isLocalNet) {
                                Constant.isLocalNet = false;
                            }
                        } else {
                            isFirst = false;
                        }
                    }
                }
            }
        }
    };
    /**
     * Shared by the Wi-Fi and mobile branches of the connectivity receiver. It is cleared by the
     * first non-local event from either branch.
     */
    private boolean isFirst = true;

    private String intToIp(int i) {
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }


    /**
     * Runs the Wi-Fi-based app upgrade check once at creation. The menu entry uses checkUpgrade
     * instead.
     */
    private void upgrade() {
        Ln.d("MainActivity:upgrade");
        UpgradeHelper.checkUpgradeByWifi(this, true, 1);
    }

    /**
     * Changes only the tab visuals and the action-bar items: share is visible, and add appliance
     * and the appliance title are invisible. Callers pair it with switchFragment to change the
     * fragment.
     */
    private void showHomeIndoorEnvironmentFragment() {
        mIndoorImage.setImageResource(R.drawable.drw_1_home_indoor_environment_select_icon);
        mApplianceImage.setImageResource(R.drawable.drw_1_home_appliance_control_icon);
        mIndoorText.setTextColor(getResources().getColor(R.color.color_50b017));
        mApplianceText.setTextColor(getResources().getColor(R.color.color_aaaaaa));
        mApplianceActionbarText.setVisibility(View.INVISIBLE);
        mShareRL.setVisibility(View.VISIBLE);
        mAddLL.setVisibility(View.INVISIBLE);
    }

    /**
     * The target fragment is added on first use and only shown after that, so both fragments keep
     * their instances and state across tab switches. It is shown when added too, since an earlier
     * switch may have hidden it before it was ever added. A null on either side makes the call do
     * nothing.
     */
    public void switchFragment(Fragment from, Fragment to) {
        if (from != null && to != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            if (!to.isAdded()) {

                transaction.hide(from).add(R.id.fl_1_home_fragment, to).show(to).commit();
            } else {
                transaction.hide(from).show(to).commit();
            }
        }
    }

    /**
     * The mirror of showHomeIndoorEnvironmentFragment. The appliance tab is highlighted, the add
     * button and title are visible, and share is hidden.
     */
    private void showHomeApplianceControlFragment() {
        mIndoorImage.setImageResource(R.drawable.drw_1_home_indoor_environment_icon);
        mApplianceImage.setImageResource(R.drawable.drw_1_home_appliance_control_select_icon);
        mIndoorText.setTextColor(getResources().getColor(R.color.color_aaaaaa));
        mApplianceText.setTextColor(getResources().getColor(R.color.color_50b017));
        mApplianceActionbarText.setVisibility(View.VISIBLE);
        mShareRL.setVisibility(View.INVISIBLE);
        mAddLL.setVisibility(View.VISIBLE);
    }

    public void registerBoradcastReceiver() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction("finish_mainactivity");
        //注册广播
        registerReceiver(mBroadcastReceiver, myIntentFilter);
    }

    /**
     * Shows the stored status string right away, then sets isLocalNet from whether the phone is on
     * local Wi-Fi. Before requesting KT03 info it clears the cancel flag for air-info requests.
     * Both callbacks only set the online flag and show whatever status string is stored at that
     * moment.
     */
    public void isOnLine() {
        Log.d(TAG, "isOnLine");
        // The null check on mOnlineStatus allows a call before initView. An empty stored status
        // keeps the label's current text.
        if (mOnlineStatus != null && !TextUtils.isEmpty(SPManager.getInstance().getKT03Status())) {
            mOnlineStatus.setText(SPManager.getInstance().getKT03Status());
        }
        if (Tools.isLocalWifi()) {
            Constant.isLocalNet = true;
        } else {
            Constant.isLocalNet = false;
        }
        KT03Module.getInstance().setCancelKT03AirInfo(false);
        KT03Module.getInstance().getKt03Info(new KT03Module.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                UiConstant.isOnlineStatus = true;
                if (mOnlineStatus != null && !TextUtils.isEmpty(SPManager.getInstance().getKT03Status())) {
                    mOnlineStatus.setText(SPManager.getInstance().getKT03Status());
                }

            }

            @Override
            public void onFailure(String err) {
                UiConstant.isOnlineStatus = false;
                if (mOnlineStatus != null && !TextUtils.isEmpty(SPManager.getInstance().getKT03Status())) {
                    mOnlineStatus.setText(SPManager.getInstance().getKT03Status());
                }
            }
        });
    }

    /**
     * Mirrors registerBoradcastReceiver for CONNECTIVITY_ACTION. Both registrations must stay
     * matched with the unregisterReceiver calls in onDestroy.
     */
    public void registerBoradcastReceiver2() {
        IntentFilter myIntentFilter = new IntentFilter();
        myIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        //注册广播
        registerReceiver(mBroadcastReceiver2, myIntentFilter);
    }

    /**
     * Both receivers are registered once in onCreate, so each is unregistered here exactly once.
     * The service is stopped through the same intent that started it.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBroadcastReceiver);
        unregisterReceiver(mBroadcastReceiver2);
        stopService(intent);
    }

    private Intent intent;

    /**
     * Back first closes an open side menu. Next, it returns from the appliance tab to the indoor
     * tab, recognised by the menu button being GONE. Only then does it need two presses to exit.
     */
    @Override
    public void onBackPressed() {
        if (mMenu != null && mMenu.isOpen()) {
            mMenu.closePane();
        } else {
            if (mMenuRL.getVisibility() == View.GONE) {
                mMenuRL.setVisibility(View.VISIBLE);
                mLinearOnlineStatus.setVisibility(View.VISIBLE);
                showHomeIndoorEnvironmentFragment();
                switchFragment(mHomeApplianceControlFragment, mHomeIndoorEnvironmentFragment);
                return;
            }

            // For example, a first press sets the count to 1 and shows a toast. A second press
            // within 2000 ms makes it 2, which is greater than 1, so the activity finishes. If the
            // second press comes later, the reset has already returned the count to 0, and it
            // counts as a first press again.
            mBackKeyClickedNum++;
            if (mBackKeyClickedNum > 1) {
                super.onBackPressed();
            } else {
                ToastUtil.showToast(getApplicationContext(), "再点一次退出");
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mBackKeyClickedNum = 0;
                    }
                }, 2000);
            }
        }

    }

    /**
     * Filled from the stored KT03 record in initDataBase and read only there and in its callback,
     * where mVersion is compared with the version the device reports.
     */
    private String mSSID;
    private int mVersion;
}
