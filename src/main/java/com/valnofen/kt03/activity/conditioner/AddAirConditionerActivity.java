/*
 * Offers two ways to add an air conditioner: BrandListActivity to pick a brand or
 * SearchRemoteActivity to search, plus a return control. The activity itself is the click listener
 * for all three views and routes by view id in onClick, so setListener must run after initView has
 * looked the views up.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.valnofen.kt03.R;
import com.umeng.analytics.MobclickAgent;

public class AddAirConditionerActivity extends Activity implements View.OnClickListener {
    private RelativeLayout mReturn;
    private LinearLayout mAdd;
    private LinearLayout mSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_air_conditioner);
        initView();
        setListener();
    }

    private void setListener() {
        mReturn.setOnClickListener(this);
        mAdd.setOnClickListener(this);
        mSearch.setOnClickListener(this);
    }

    private void initView() {
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_add_appliance_control_return);
        mAdd = (LinearLayout) findViewById(R.id.ll_1_add_air_condition_add);
        mSearch = (LinearLayout) findViewById(R.id.ll_1_add_air_condition_search);
    }

    @Override
    public void onClick(View v) {
        // The return control behaves exactly like the system back key, which finishes this screen
        // by default.
        if (v.getId() == R.id.rl_1_add_appliance_control_return) {
                onBackPressed();
        } else if (v.getId() == R.id.ll_1_add_air_condition_add) {
            startActivity(new Intent(AddAirConditionerActivity.this, BrandListActivity.class));
        } else if (v.getId() == R.id.ll_1_add_air_condition_search) {
            startActivity(new Intent(AddAirConditionerActivity.this, SearchRemoteActivity.class));
        }
    }
    @Override
    public void onResume() {

        super.onResume();
        //友盟统计activity页面数据分析
        MobclickAgent.onPageStart("添加方式");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();;
        MobclickAgent.onPageEnd("添加方式") ;
        MobclickAgent.onPause(this);
    }
}
