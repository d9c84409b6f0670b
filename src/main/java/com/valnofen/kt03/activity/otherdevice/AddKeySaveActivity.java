/*
 * Final step of the infrared flow: stores the learned code as a new device record through
 * DeviceModule and then opens MainActivity. It receives deviceType, code and status extras from
 * the test screen. Saving happens only on the "keep adding" row; the return button just finishes.
 * Each record gets an id from the current time in seconds, the type, a name from DeviceModule, the
 * status flag, and the single learned code as both open and close code.
 */
package com.valnofen.kt03.activity.otherdevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.umeng.analytics.MobclickAgent;

public class AddKeySaveActivity extends Activity implements OnClickListener {

	private static final String TAG = AddKeySaveActivity.class.getSimpleName();
	private RelativeLayout mReturn, mKeepItUpAdd;
	private TextView mText;
	private String mDeviceType, mCode;
	/**
	 * Read from the status extra, defaulting to false when absent; AddKeyTestActivity always
	 * passes false.
	 */
	private boolean mStatus;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_key_save);
		mDeviceType = getIntent().getStringExtra("deviceType");
		mCode = getIntent().getStringExtra("code");
		mStatus = getIntent().getBooleanExtra("status", false);
		initView();
		setListener();
	}
	private void initView() {
		mReturn = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_return);
		mKeepItUpAdd = (RelativeLayout)findViewById(R.id.rl_1_add_key_save_keep_it_up_add);
		mText = (TextView)findViewById(R.id.tv_1_add_key_save_text);
	}
	private void setListener() {
		mReturn.setOnClickListener(this);
		mKeepItUpAdd.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_1_add_appliance_control_return) {
			// Leaves without saving anything.
			finish();
		} else if (v.getId() == R.id.rl_1_add_key_save_keep_it_up_add) {
			// Only types PURIFIER and OTHER are stored. Any other type reaches the main screen without
			// saving.
			if (mDeviceType.equals(Constant.PURIFIER)) {
				DeviceInfoObject infoObject = new DeviceInfoObject();
				// Id is the epoch time in whole seconds as a decimal string; for example 12,345 ms
				// gives "12".
				infoObject.setConditionerId(System.currentTimeMillis()/1000 + "");
				infoObject.setDeviceType(mDeviceType);
				// getDeviceName receives the object after its id and type are set and before it
				// has a name.
				String deviceName = DeviceModule.getInstance().getDeviceName(infoObject);
				infoObject.setDeviceName(deviceName);
				// Both branches store mCode as open and close code; only the status flag differs.
				if (mStatus) {
					infoObject.setStatus(true);
					infoObject.setOpenCode(mCode);
					infoObject.setCloseCode(mCode);
				} else {
					infoObject.setStatus(false);
					infoObject.setOpenCode(mCode);
					infoObject.setCloseCode(mCode);
				}
				// Called only after every field above is set, so the stored record is complete.
				DeviceModule.getInstance().addDeviceInfo(infoObject);
				Log.d(TAG, infoObject.toString());
			} else if (mDeviceType.equals(Constant.OTHER)) {
				DeviceInfoObject infoObject = new DeviceInfoObject();
				infoObject.setConditionerId(System.currentTimeMillis()/1000 + "");
				infoObject.setDeviceType(mDeviceType);
				String deviceName = DeviceModule.getInstance().getDeviceName(infoObject);
				infoObject.setDeviceName(deviceName);
				if (mStatus) {
					infoObject.setStatus(true);
					infoObject.setOpenCode(mCode);
					infoObject.setCloseCode(mCode);
				} else {
					infoObject.setStatus(false);
					infoObject.setOpenCode(mCode);
					infoObject.setCloseCode(mCode);
				}
				DeviceModule.getInstance().addDeviceInfo(infoObject);
				Log.d(TAG, infoObject.toString());
			}
			// Reached for every type, whether or not a record was saved.
			startActivity(new Intent(this, MainActivity.class));
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("按键保存");
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("按键保存");
		MobclickAgent.onPause(this);
	}
}
