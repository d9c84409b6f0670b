/*
 * Shows the signed-in user's avatar and nickname from UserModule and routes the back,
 * change-password and edit-profile rows. Avatar and name load in initMembers and again on every
 * onResume, so edits made in the profile screen appear on return. The change-password row is
 * visible only in the native login mode.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.util.Constant;
import com.valnofen.kt03.activity.user.UpdatePasswordActivity2;
import com.github.siyamed.shapeimageview.CircularImageView;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

/**
 * Module	 : 个人中心界面
 * Function  : 个人资料
 */
public class PersonalCenterActivity extends Activity implements View.OnClickListener {
    private RelativeLayout mReturnRL;      // 返回RL

    private CircularImageView mUserIcon;   // 用户头像

    private TextView mUserName;            // 用户名

    private RelativeLayout mModifyPasswords; // 修改密码RL

    private RelativeLayout mModifyData;    // 修改资料RL

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_personal_center);

        initView();
        // Needs the views assigned by initView. onResume repeats the same loading right after
        // creation.
        initMembers();
        setListener();
    }

    private void initView() {
        // 获取视图对象
        mReturnRL = (RelativeLayout) this.findViewById(R.id.rl_1_personal_center_return);
        mUserIcon = (CircularImageView) this.findViewById(R.id.ci_1_personal_center_icon);
        mUserName = (TextView) this.findViewById(R.id.tv_1_personal_center_name);
        mModifyPasswords = (RelativeLayout) this.findViewById(R.id.rl_1_personal_center_modify_passwords);
        mModifyData = (RelativeLayout) this.findViewById(R.id.rl_1_personal_center_modify_data);
    }

    private void initMembers() {
        //获取用户头像
        Picasso.with(getApplicationContext()).load(UserModule.getInstance().getUser().getAvatarUrl()).placeholder(R.drawable.user_face_icon).into(mUserIcon);

        // 获取用户名称
        mUserName.setText(UserModule.getInstance().getUser().getNickname());
    }

    private void setListener() {

        // "点击返回"
        mReturnRL.setOnClickListener(this);

        // 修改密码
        mModifyPasswords.setOnClickListener(this);

        // 修改资料
        mModifyData.setOnClickListener(this);

        // 根据登录模式来控制修改密码的隐藏和显示
        if (!UserModule.getInstance().getLoginMode().equals(Constant.NATIVE_LOGIN_MODE)) {
            mModifyPasswords.setVisibility(View.GONE);
        } else {
            mModifyPasswords.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("个人中心");
        MobclickAgent.onResume(this);
        //获取用户名称
        mUserName.setText(UserModule.getInstance().getUser().getNickname());
        //获取用户头像
        Picasso.with(getApplicationContext()).load(UserModule.getInstance().getUser().getAvatarUrl()).placeholder(R.drawable.user_face_icon).into(mUserIcon);

    }

    @Override
    public void onClick(View view) {
        // Dispatches on view id for the three rows registered in setListener.
        if (view.getId() == R.id.rl_1_personal_center_return) {
            this.finish();
        } else if (view.getId() == R.id.rl_1_personal_center_modify_passwords) {
            startActivity(new Intent(this, UpdatePasswordActivity2.class));
        } else if (view.getId() == R.id.rl_1_personal_center_modify_data) {
            startActivity(new Intent(this, ModifyDataActivity.class));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the analytics page span opened in onResume.
        MobclickAgent.onPageEnd("个人中心");
        MobclickAgent.onPause(this);
    }
}
