/*
 * Shows the screen reached when device configuration fails. Its single button restarts the flow at
 * ConnectInternetActivity and closes this screen, and Umeng page and duration tracking runs from
 * onResume to onPause.
 */
package com.valnofen.kt03.activity.connectconfiguration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.umeng.analytics.MobclickAgent;

public class ConnectConfigurationFailureActivity extends Activity {
    /**
     * button
     */
    private RelativeLayout mButtonRL;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_connect_configuration);

        initView();
        initData();
    }

    private void initData() {
        mButtonRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing right after starting the next screen drops this one from the back
                // stack, so Back from ConnectInternetActivity does not return here.
                startActivity(new Intent(ConnectConfigurationFailureActivity.this, ConnectInternetActivity.class));
                finish();
            }
        });
    }

    private void initView() {
        mButtonRL = (RelativeLayout) findViewById(R.id.rl_1_connect_configuration_result_button);
    }
    @Override
    public void onBackPressed() {
        // Back keeps the default behaviour and closes this screen, unlike the success screen,
        // which ignores Back.
        super.onBackPressed();
    }

    /** please call this method from your Activity to track page views **/

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("配置失败"); //统计页面
        MobclickAgent.onResume(this);          //统计时长
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("配置失败"); // 保证 onPageEnd 在onPause 之前调用,因为 onPause 中会保存信息
        MobclickAgent.onPause(this);          //统计时长

    }
}
