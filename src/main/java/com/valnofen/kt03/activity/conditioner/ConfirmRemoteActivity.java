package com.valnofen.kt03.activity.conditioner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.CodeLibraryModule;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.bean.IRKey;
import com.valnofen.kt03.business.codelibrary.bean.Remote;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * The air conditioner's remote panel: one button per key of the code-library remote.
 * Add flow (from MatchRemote or SearchRemoteActivity, no "conditioner_id" extra): the keys can be
 * tried, then "保存" stores the remote as a new type "1" device and returns to the main screen.
 * Control flow (from the appliance list, with "conditioner_id"): every key sent is recorded as the
 * device's state.
 */
public class ConfirmRemoteActivity extends Activity {

    private static final String TAG = ConfirmRemoteActivity.class.getSimpleName();
    private int mRemoteId;
    private Brand mBrand;
    /**
     * Null in the add flow.
     */
    private String mConditionerId;
    /**
     * The name of the last state key sent (for example "SC21F1"); "" when none yet.
     */
    private String mConditionerStatus;
    /**
     * Power on or off, changed by POWERON and POWEROFF.
     */
    private boolean mStatus;

    private TextView mTitle;
    private TextView mState;
    private LinearLayout mKeysLL;
    private Button mSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_remote);
        mRemoteId = getIntent().getIntExtra("remote_id", 0);
        mBrand = (Brand) getIntent().getSerializableExtra("brand");
        mConditionerId = getIntent().getStringExtra("conditioner_id");
        mConditionerStatus = getIntent().getStringExtra("conditioner_status");
        if (mConditionerStatus == null) {
            mConditionerStatus = "";
        }
        mStatus = getIntent().getBooleanExtra("status", false);
        initView();
        initData();
    }

    private boolean isAddFlow() {
        return mConditionerId == null;
    }

    private void initView() {
        mTitle = (TextView) findViewById(R.id.tv_1_add_appliance_control_title);
        mState = (TextView) findViewById(R.id.tv_1_confirm_remote_state);
        mKeysLL = (LinearLayout) findViewById(R.id.ll_1_confirm_remote_keys);
        mSave = (Button) findViewById(R.id.btn_1_confirm_remote_save);
        findViewById(R.id.rl_1_add_appliance_control_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // In the add flow the brand carries the brand name; in the control flow brand_tra carries
        // the device name.
        String name = mBrand != null && mBrand.getBrand_tra() != null ? mBrand.getBrand_tra() : "";
        if (isAddFlow()) {
            mTitle.setText(name + "空调");
            mSave.setVisibility(View.VISIBLE);
            mSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    save();
                }
            });
        } else {
            mTitle.setText(name);
            mSave.setVisibility(View.GONE);
        }
        showState();
    }

    private void initData() {
        CodeLibraryModule.getInstance().getRemoteKey(mBrand, mRemoteId, new CodeLibraryModule.OnPostListener<Remote>() {
            @Override
            public void onSuccess(Remote remote) {
                if (remote == null || remote.getKeys() == null || remote.getKeys().size() == 0) {
                    ToastUtil.showToast(ConfirmRemoteActivity.this, "当前网络连接失败");
                    return;
                }
                showKeys(remote);
            }

            @Override
            public void onFailure(String err) {
                Log.d(TAG, "getRemoteKey:onFailure:" + err);
                ToastUtil.showToast(ConfirmRemoteActivity.this, "当前网络连接失败");
            }
        });
    }

    private void showKeys(Remote remote) {
        mKeysLL.removeAllViews();
        for (int i = 0; i < remote.getKeys().size(); i++) {
            final IRKey irKey = remote.getKeys().get(i);
            Button button = new Button(this);
            button.setText(getKeyLabel(irKey.getName()));
            button.setTag(irKey.getName());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendKey(irKey);
                }
            });
            mKeysLL.addView(button, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }

    /**
     * Sends one key. While controlling a stored device the KT03 must be online, as for the other
     * appliances in the list; the new state is then stored through DeviceModule.
     */
    private void sendKey(IRKey irKey) {
        if (!isAddFlow() && !UiConstant.isOnlineStatus) {
            ToastUtil.showToast(this, "当前KT03处于离线状态");
            return;
        }
        KT03Module.getInstance().sendIRCode(irKey.getInfraredCode(), "infrared_instruction");
        String name = irKey.getName();
        if ("POWERON".equalsIgnoreCase(name)) {
            mStatus = true;
            if (!isAddFlow()) {
                DeviceModule.getInstance().setStatus(mConditionerId, true);
            }
        } else if ("POWEROFF".equalsIgnoreCase(name)) {
            mStatus = false;
            if (!isAddFlow()) {
                DeviceModule.getInstance().setStatus(mConditionerId, false);
            }
        } else {
            mConditionerStatus = name;
            if (!isAddFlow()) {
                DeviceModule.getInstance().updateConditionerStatus(mConditionerId, name);
            }
        }
        showState();
    }

    private void showState() {
        String text = mStatus ? "开机" : "关机";
        if (!TextUtils.isEmpty(mConditionerStatus)) {
            text = text + "  " + getKeyLabel(mConditionerStatus);
        }
        mState.setText(text);
    }

    /**
     * S&lt;mode&gt;&lt;temperature&gt;F&lt;fan&gt; keys carry a whole AC state; the four the app
     * checks while matching get their own words, any other key shows its name.
     */
    private String getKeyLabel(String name) {
        if ("POWERON".equalsIgnoreCase(name)) {
            return "开机";
        } else if ("POWEROFF".equalsIgnoreCase(name)) {
            return "关机";
        } else if ("SC21F1".equalsIgnoreCase(name)) {
            return "模式";
        } else if ("SH21F1".equalsIgnoreCase(name)) {
            return "温度+";
        } else if ("SH20F1".equalsIgnoreCase(name)) {
            return "温度-";
        }
        return name;
    }

    /**
     * Stores the remote as a new air conditioner, named 我的空调, 我的空调1, ..., whose id is the
     * remote id (the id MatchRemote's duplicate check compares), then returns home.
     */
    private void save() {
        DeviceInfoObject infoObject = new DeviceInfoObject();
        infoObject.setConditionerId("" + mRemoteId);
        infoObject.setDeviceType(Constant.CONDITIONER);
        infoObject.setDeviceName(DeviceModule.getInstance().getDeviceName(infoObject));
        infoObject.setStatus(mStatus);
        infoObject.setConditionerStatus(mConditionerStatus);
        DeviceModule.getInstance().addDeviceInfo(infoObject);
        Log.d(TAG, infoObject.toString());
        startActivity(new Intent(this, MainActivity.class));
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("空调遥控");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("空调遥控");
        MobclickAgent.onPause(this);
    }
}
