/*
 * Starts infrared learning for the device type it was opened with. On "next step" it checks the
 * network, shows a progress dialog and asks KT03Module to enter learn mode. When the answer comes
 * it opens AddKeyAcceptActivity with the type and the learned code, or with an empty code on
 * failure. mIsNext gates that answer: back, pause and the dialog's back key clear it, so an answer
 * arriving after the user has left starts no screen.
 */
package com.valnofen.kt03.activity.otherdevice;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

public class AddInfraredSendActivity extends Activity implements OnClickListener {

	private static final String TAG = AddInfraredSendActivity.class.getSimpleName();
	private RelativeLayout mReturn;
	private RelativeLayout mNextStep;
	private ProgressDialog mDialog;
	/**
	 * Taken from the caller's deviceType extra and forwarded unchanged to every later screen; it
	 * is null if the caller sent none.
	 */
	private String mDeviceType;
	/**
	 * Set false by back, by pause, or by closing the dialog with the back key, so a late answer
	 * from setLearnModel no longer opens the result screen. Set true again at each new attempt,
	 * and on resume while the attempt's dialog still shows.
	 */
	private boolean mIsNext = true;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_infrared_send);
		
		mDeviceType = getIntent().getStringExtra("deviceType");
		
		initView();
		setListener();
	}
	private void initView() {
		mReturn = (RelativeLayout)findViewById(R.id.rl_1_add_appliance_control_return);
		mNextStep = (RelativeLayout)findViewById(R.id.rl_1_add_infrared_send_next_step);
	}
	/**
	 * Each call builds a new dialog and stores it in mDialog. setContentView comes after show(),
	 * because a ProgressDialog installs its own layout when first shown and would replace a view
	 * set earlier.
	 */
	public void progressDialog() {
		mDialog  = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
		View view = mDialog.getLayoutInflater().inflate(R.layout.dlg_loading, null);  
		TextView textView = (TextView) view.findViewById(R.id.tv_dialog_login_text);  
		textView.setText("正在学习中，请稍后");
		// Not cancellable, so the back key does not dismiss it by itself; the key listener below
		// does the dismiss and also clears mIsNext.
		mDialog.setCancelable(false);   
	    mDialog.show();
		mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
		    @Override  
		    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {  
		        if(keyCode == KeyEvent.KEYCODE_BACK) {  
		        	mDialog.dismiss();
		        	mIsNext = false;
		        }
		        // Returning false leaves the key event unconsumed, so other handlers still see it.
		        return false;  
		    }  
		});
		mDialog.setContentView(view);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void setListener() {
		mReturn.setOnClickListener(this);
		mNextStep.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.rl_1_add_appliance_control_return) {
			onBackPressed();
		} else if (v.getId() == R.id.rl_1_add_infrared_send_next_step) {
			// Re-armed before anything else, so a new attempt accepts its answer even after an
			// earlier one was cancelled.
			mIsNext = true;
			// With no network the user only sees a toast; no dialog is shown and no learn request
			// is sent.
			if (!Tools.testConnectivityManager(this)){
				ToastUtil.showToast(getApplicationContext(), "请检查网络");
				return;
			}
			progressDialog();
			KT03Module.getInstance().setLearnModel(new KT03Module.OnPostListener<String>() {
				
				@Override
				public void onSuccess(String data) {
					// When mIsNext is false the answer is dropped. The dialog was already
					// dismissed by whatever cleared the flag, or is left as is.
					if (mIsNext) {
						mDialog.dismiss();
						Intent intent = new Intent(getApplicationContext(), AddKeyAcceptActivity.class);
						intent.putExtra("deviceType", mDeviceType);
						intent.putExtra("code", data);
						startActivity(intent);
						Log.d(TAG, data);
					}
				}
				
				@Override
				public void onFailure(String failMsg) {
					if (mIsNext) {
						mDialog.dismiss();
						Intent intent = new Intent(getApplicationContext(), AddKeyAcceptActivity.class);
						intent.putExtra("deviceType", mDeviceType);
						// Failure passes an empty code, which AddKeyAcceptActivity treats as a
						// failed learn and answers with a relearn button.
						intent.putExtra("code", "");
						startActivity(intent);
						Log.d(TAG, failMsg);
					}
				}
			});
		}
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Cleared so that a still-pending learn answer is ignored once the user has backed out.
		mIsNext = false;
	}
	@Override
	public void onResume() {
		super.onResume();
		// The flag is re-armed only while this attempt's dialog is still showing, meaning the
		// answer is still awaited. Returning from AddKeyAcceptActivity gives false, because the
		// dialog was dismissed before that screen started.
		mIsNext = mDialog != null && mDialog.isShowing();
		MobclickAgent.onPageStart("红外学习");  //统计页面
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Leaving for any other screen stops a late answer from opening the result screen;
		// onResume decides whether to re-arm.
		mIsNext = false;
		MobclickAgent.onPageEnd("红外学习");
		MobclickAgent.onPause(this);
	}
}
