/*
 * Shows the outcome of infrared learning from the code extra: a non-empty code means success, and
 * null or an empty string means failure. initView sets the icon, message, message width and button
 * label for that outcome. onClick then either moves on to AddKeyTestActivity with type and code,
 * or goes back to AddInfraredSendActivity to learn again. The same emptiness test chooses the
 * analytics page name in onResume and onPause.
 */
package com.valnofen.kt03.activity.otherdevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.umeng.analytics.MobclickAgent;

public class AddKeyAcceptActivity extends Activity implements OnClickListener {

	private RelativeLayout mReturn, mButton;
	private String mDeviceType, mCode;
	private ImageView mKeyAcceptIcon;
	private TextView mKeyAcceptText;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_key_accept);
		
		mDeviceType = getIntent().getStringExtra("deviceType");
		// An empty string when learning failed, or null if no extra was sent; both count as
		// failure below.
		mCode = getIntent().getStringExtra("code");
		// initView reads mCode, so the extras have to be read before it runs.
		initView();
		setListener();
	}
	private void setListener() {
		mReturn.setOnClickListener(this);
		mButton.setOnClickListener(this);
	}
	private void initView() {
		mReturn = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_return);
		mButton = (RelativeLayout)findViewById(R.id.rl_1_add_key_accept_button);
		mKeyAcceptIcon = (ImageView)findViewById(R.id.iv_1_add_key_accept_icon);
		mKeyAcceptText = (TextView)findViewById(R.id.tv_add_key_accept_text);
		TextView resultButton = (TextView)findViewById(R.id.tv_1_add_key_accept_button);
		// A code of "" or null takes the failure branch; any other string, even a single
		// character, takes the success branch.
		if (mCode != null && !mCode.equals("")) {
			mKeyAcceptIcon.setBackgroundResource(R.drawable.drw_1_add_key_accept_ok_icon);
			// Width cap differs by outcome: 16 ems for the success message, 14 for the failure
			// message.
			mKeyAcceptText.setMaxEms(16);
			mKeyAcceptText.setText("恭喜，按键接收成功，点击接收成功按钮进入按键测试界面");
			resultButton.setText("接收成功");
		}else {
			mKeyAcceptIcon.setBackgroundResource(R.drawable.drw_1_add_key_accept_failed_icon);
			mKeyAcceptText.setText("抱歉，红外信号接收失败，请点击重新学习按钮，进入红外学习界面重新学习按键");
			mKeyAcceptText.setMaxEms(14);
			resultButton.setText("重新学习");
		}
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_1_add_appliance_control_return) {
			onBackPressed();
		} else if (v.getId() == R.id.rl_1_add_key_accept_button) {
			// Same test as in initView, so the button's action always matches the label it shows.
			if (mCode != null && !mCode.equals("")) {
				Intent intent = new Intent(getApplicationContext(), AddKeyTestActivity.class);
				intent.putExtra("deviceType", mDeviceType);
				intent.putExtra("code", mCode);
				startActivity(intent);
			}else {
				// Relearning opens a fresh learning screen with the type but no code; this screen
				// stays below it.
				Intent intent = new Intent(this, AddInfraredSendActivity.class);
				intent.putExtra("deviceType", mDeviceType);
				startActivity(intent);
			}
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		// TextUtils.isEmpty is true for both null and "", the same cases initView treats as
		// failure, so the page name matches the result shown. onPause uses the same test, so the
		// start and end names pair up.
		if (TextUtils.isEmpty(mCode)) {
			MobclickAgent.onPageStart("按键接收失败");  //统计页面
		}else {
			MobclickAgent.onPageStart("按键接收成功");  //统计页面
		}
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (TextUtils.isEmpty(mCode)) {
			MobclickAgent.onPageEnd("按键接收失败");
		}else {
			MobclickAgent.onPageEnd("按键接收成功");
		}
		MobclickAgent.onPause(this);
	}
}
