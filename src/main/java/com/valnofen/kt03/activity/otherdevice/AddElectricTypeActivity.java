/*
 * Presents the appliance types the user can add and opens the matching setup flow. The air
 * conditioner goes to its own add screen. Purifier and humidifier both enter the infrared learning
 * flow, which differs only by the deviceType extra passed along. initView and setListener hook the
 * four rows to one onClick that dispatches by view id. onResume and onPause report the start and
 * end of this page to Umeng analytics.
 */
package com.valnofen.kt03.activity.otherdevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.conditioner.AddAirConditionerActivity;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.umeng.analytics.MobclickAgent;

public class AddElectricTypeActivity extends Activity implements OnClickListener {

	/**
	 * Return button plus one row per appliance type; each is a click target handled by onClick.
	 */
	private RelativeLayout mReturn, mAirConditioner, mPurifier, mHumidifier;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_electric_type);
		
		// initView must run before setListener, because setListener dereferences the fields
		// initView fills; in the other order the first setOnClickListener would throw a
		// NullPointerException.
		initView();
		setListener();
	}

	private void initView() {
		mReturn = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_return);
		mAirConditioner = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_air_conditioner);
		mPurifier = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_purifier);
		mHumidifier = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_humidifier);
	}
	private void setListener() {
		mReturn.setOnClickListener(this);
		mAirConditioner.setOnClickListener(this);
		mPurifier.setOnClickListener(this);
		mHumidifier.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// One handler serves all four rows, chosen by view id; a click from any other view does
		// nothing.
		if (v.getId() == R.id.rl_1_add_appliance_control_return) {
			onBackPressed();
		} else if (v.getId() == R.id.rl_1_add_appliance_control_air_conditioner) {
			// The air conditioner flow gets no deviceType extra, unlike the two infrared branches
			// below.
			startActivity(new Intent(this, AddAirConditionerActivity.class));
		} else if (v.getId() == R.id.rl_1_add_appliance_control_purifier) {
			// Purifier travels as deviceType PURIFIER through learning, testing and saving; the
			// save screen only stores types PURIFIER and OTHER.
			Intent intent = new Intent(this, AddInfraredSendActivity.class);
			intent.putExtra("deviceType", Constant.PURIFIER);
			startActivity(intent);
		} else if (v.getId() == R.id.rl_1_add_appliance_control_humidifier) {
			Intent intent = new Intent(this, AddInfraredSendActivity.class);
			// Humidifier travels as deviceType OTHER.
			intent.putExtra("deviceType", Constant.OTHER);
			startActivity(intent);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The page name here must equal the one passed to onPageEnd in onPause, so each page start
		// is closed by a matching end.
		MobclickAgent.onPageStart("电器类型");  //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("电器类型");
		MobclickAgent.onPause(this);
	}
}
