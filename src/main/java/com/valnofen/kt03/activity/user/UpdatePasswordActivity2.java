/*
 * Lets a user change their password through three password fields with per-field visibility
 * checkboxes, a forgot-password link and an OK button. onCreate binds the views in initView and
 * only then wires one shared click listener in setListener, which depends on those fields already
 * being set. The OK button runs onUpdatePassword, which checks the input locally in a fixed order
 * and only then asks UserModule to change the password. It toasts the outcome and closes the
 * screen on success.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.view.ClearEditText;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.ui.FindPasswordActivity;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.goyourfly.ln.Ln;

/**
 * @Describe 修改密码界面
 * @Package com.valnofen.kt03.activity.user
 */

public class UpdatePasswordActivity2 extends Activity {

	/**
	 * Each checkbox pairs with the field at the same position: 1 with the old password, 2 with the
	 * new one, 3 with the confirmation.
	 */
	private CheckBox mVisiblePwdImage1, mVisiblePwdImage2, mVisiblePwdImage3;
	private ClearEditText mOldPwdEdit, mNewPwdEdit, mNewPwdEdit2;
	private TextView mForgetPwd;
	private InputMethodManager mImm;
	private Button mOkBtn;
	private LinearLayout mLinearLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_1_update_pwd);
		// Kept for onUpdatePassword, which hides the keyboard before validating.
		mImm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initView();
		setListener();
	}

	/**
	 * @Describe ActionBar上的返回键监听事件
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home only triggers back navigation; the super call still runs and supplies the return
		// value.
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * @Describe 初始化view
	 */
	private void initView() {
		// The return row closes the screen directly with finish rather than going through
		// onBackPressed.
		findViewById(R.id.rl_1_my_settings_return).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UpdatePasswordActivity2.this.finish();
			}
		});
		mOldPwdEdit = (ClearEditText) findViewById(R.id.et_1_old_pwd);
		mNewPwdEdit = (ClearEditText) findViewById(R.id.et_1_new_pwd);
		mNewPwdEdit2 = (ClearEditText) findViewById(R.id.et_1_new_pwd2);
		mVisiblePwdImage1 = (CheckBox) findViewById(R.id.cb_1_connect_interent_visible_pwd);
		mVisiblePwdImage2 = (CheckBox) findViewById(R.id.cb_1_connect_interent_visible_pwd2);
		mVisiblePwdImage3 = (CheckBox) findViewById(R.id.cb_1_connect_interent_visible_pwd3);
		mForgetPwd = (TextView) findViewById(R.id.tv_1_forgot_pwd);
		mOkBtn = (Button) findViewById(R.id.btn_1_ok);
		mLinearLayout = (LinearLayout) findViewById(R.id.ll_1_modify_pwd);
	}

	/**
	 * @Describe 设置点击事件
	 */
	private void setListener() {
		// One instance serves every view and tells them apart by view id; clicks on the three edit
		// fields match no branch and do nothing.
		ViewOnclickListener listener = new ViewOnclickListener();
		mOldPwdEdit.setOnClickListener(listener);
		mNewPwdEdit.setOnClickListener(listener);
		mNewPwdEdit2.setOnClickListener(listener);
		mVisiblePwdImage1.setOnClickListener(listener);
		mVisiblePwdImage2.setOnClickListener(listener);
		mVisiblePwdImage3.setOnClickListener(listener);
		mOkBtn.setOnClickListener(listener);
		mLinearLayout.setOnClickListener(listener);
		mForgetPwd.setOnClickListener(listener);
	}


	/**
	 * 各个监听事件
	 */
	private class ViewOnclickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// By the time onClick runs, the checkbox has already toggled, so isChecked in
			// playVisiblePwd reflects the new state.
			if (R.id.cb_1_connect_interent_visible_pwd == v.getId()){
				playVisiblePwd(mOldPwdEdit, mVisiblePwdImage1);
			}else if (R.id.cb_1_connect_interent_visible_pwd2 == v.getId()){
				playVisiblePwd(mNewPwdEdit, mVisiblePwdImage2);
			}else if (R.id.cb_1_connect_interent_visible_pwd3 == v.getId()){
				playVisiblePwd(mNewPwdEdit2, mVisiblePwdImage3);
			}else if (R.id.btn_1_ok == v.getId()){//确定
				onUpdatePassword();
			}else if (R.id.tv_1_forgot_pwd == v.getId()){//忘记密码
				startActivity(new Intent(UpdatePasswordActivity2.this, FindPasswordActivity.class));
			}else if (R.id.ll_1_modify_pwd == v.getId()){//余下区域收起键盘
					// Tapping the background container hides the keyboard using that container's
					// window token.
					InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			}
		}
	}



	/**
	 * @return void
	 * @Describe 切换密码可见状态
	 * @param_type pwdEdit
	 */
	private void playVisiblePwd(ClearEditText pwdEdit, CheckBox visibleCheck) {
		// The caret position is saved before the transformation method is swapped and restored
		// afterwards, so the cursor stays where the user left it when the password is shown or
		// hidden.
		int index = pwdEdit.getSelectionStart();
		if (visibleCheck.isChecked()) {
			// Checked shows plain text; unchecked masks the characters again.
			pwdEdit.setTransformationMethod(HideReturnsTransformationMethod
					.getInstance());
			pwdEdit.setSelection(index);
		} else {
			pwdEdit.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
			pwdEdit.setSelection(index);
		}
	}

	/**
	 * Each check that fails shows a toast and stops, in this order: all three fields non-empty,
	 * the two new entries equal, old password format, new password format, new differing from old.
	 * For example, old "abc123", new "abc124" and confirmation "abc125" stop at the equality check
	 * before any format check runs. The request is sent only when every check passes.
	 */
	public void onUpdatePassword() {
		String oldPassword = mOldPwdEdit.getText().toString();
		String newPassword = mNewPwdEdit.getText().toString();
		String newRePassword = mNewPwdEdit2.getText().toString();

		// The keyboard is hidden whether or not validation then passes.
		if (mImm.isActive()) {
			mImm.hideSoftInputFromWindow(getWindow().getDecorView()
					.getWindowToken(), 0);
		}

		if (!oldPassword.equals("") && !newPassword.equals("")
				&& !newRePassword.equals("")) {// 判断是否输入内容
			if (!newPassword.equals(newRePassword)) {// 判断两次密码的输入是否一致
				ToastUtil.showToast(getApplicationContext(), "两次输入的新密码不同");
			} else {
				// 判断输入格式问题
				if (UiUtil.isPassword(oldPassword)) {
					if (UiUtil.isPassword(newPassword)) {
						if (!mOldPwdEdit.getText().toString()
								.equals(mNewPwdEdit.getText().toString())) {
							// The call is asynchronous. The screen finishes only in onSuccess;
							// onFailure keeps it open and appends the reason from
							// UiUtil.getErrorReason to the toast.
							UserModule.getInstance().updatePassword(
									oldPassword,
									newPassword,
									new UserModule.OnPostListener<Boolean>() {

										@Override
										public void onSuccess(Boolean t) {
											Ln.v("修改密码成功");
											ToastUtil.showToast(
													UpdatePasswordActivity2.this,
													"修改密码成功");
											UpdatePasswordActivity2.this.finish();
										}

										@Override
										public void onFailure(String msg) {
											ToastUtil.showToast(
													UpdatePasswordActivity2.this,
													"修改密码失败："
															+ UiUtil.getErrorReason(
																	msg));
										}
									});

						} else {
							Ln.v("修改密码失败" + mNewPwdEdit);
							ToastUtil.showToast(UpdatePasswordActivity2.this,
									"新旧密码一致,请重新输入");
							// Focus moves to the field that needs correcting.
							mNewPwdEdit.requestFocus();
						}
					} else {
						Ln.v("修改密码失败" + mNewPwdEdit);
						ToastUtil.showToast(UpdatePasswordActivity2.this,
								getResources()
										.getString(
												R.string.tip_register_please_input_correct_password));
						mNewPwdEdit.requestFocus();
					}
				} else {
					Ln.v("修改密码失败" + mOldPwdEdit);
					ToastUtil.showToast(UpdatePasswordActivity2.this,
							getResources()
									.getString(
											R.string.tip_register_please_input_correct_password));
					mOldPwdEdit.requestFocus();
				}
			}
		} else {
			ToastUtil.showToast(getApplicationContext(), "密码不能为空");
		}
	}

}
