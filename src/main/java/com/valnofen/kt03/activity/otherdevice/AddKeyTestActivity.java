/*
 * Lets the user try a learned infrared code before saving it. Type and code come in as extras and
 * are used unchanged. The test image sends the code through KT03Module. "Learn again" reopens
 * AddInfraredSendActivity with the type only. "Success" opens AddKeySaveActivity with type, code
 * and status false. Return finishes this screen.
 */
package com.valnofen.kt03.activity.otherdevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.umeng.analytics.MobclickAgent;

public class AddKeyTestActivity extends Activity implements OnClickListener {

	private static final String TAG = AddKeyTestActivity.class.getSimpleName();
	private RelativeLayout mReturn;
	private ImageView mHomeApplianceIcon, mTestImage;
	private Button mLearnAgain, mTestSuccess;
	private String mDeviceType, mCode;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_key_test);
		mDeviceType = getIntent().getStringExtra("deviceType");
		// AddKeyAcceptActivity opens this screen only with a non-empty code.
		mCode = getIntent().getStringExtra("code");
		initView();
		setListener();
	}
	private void initView() {
		mReturn = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_return);
		mHomeApplianceIcon =(ImageView)findViewById(R.id.iv_1_add_key_test_image);
		mTestImage = (ImageView)findViewById(R.id.iv_1_add_key_test_button_test);
		mLearnAgain = (Button)findViewById(R.id.btn_1_add_key_test_learn_again);
		mTestSuccess = (Button)findViewById(R.id.btn_1_add_key_test_success);
		
	}
	private void setListener() {
		mReturn.setOnClickListener(this);
		mTestImage.setOnClickListener(this);
		mLearnAgain.setOnClickListener(this);
		mTestSuccess.setOnClickListener(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_1_add_appliance_control_return) {
			finish();
		} else if (v.getId() == R.id.iv_1_add_key_test_button_test) {
			// Each tap resends the same learned code. The call takes no listener, so this screen
			// gets no report of whether sending worked.
			KT03Module.getInstance().sendIRCode(mCode, "infrared_instruction");
		} else if (v.getId() == R.id.btn_1_add_key_test_learn_again) {
			// No code is passed, so learning starts over for the same type.
			Intent intent = new Intent(this, AddInfraredSendActivity.class);
			intent.putExtra("deviceType", mDeviceType);
			startActivity(intent);
		} else if (v.getId() == R.id.btn_1_add_key_test_success) {
			Intent intent = new Intent(getApplicationContext(), AddKeySaveActivity.class);
			intent.putExtra("deviceType", mDeviceType);
			intent.putExtra("code", mCode);
			// Always false here, so the save screen stores status false for devices added through
			// this screen.
			intent.putExtra("status", false);
			startActivity(intent);
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// Page name must match the onPageEnd call in onPause so the start and end pair up.
		MobclickAgent.onPageStart("按键测试");  //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("按键测试");
		MobclickAgent.onPause(this);
	}
}
