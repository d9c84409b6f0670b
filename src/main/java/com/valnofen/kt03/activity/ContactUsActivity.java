/*
 * Shows a contact page with a back control and the installed app's version name. initView binds
 * both views, attaches the back handler, and fills the version text from getVersion. getVersion
 * asks PackageManager for this package's info, and onResume and onPause report the page to
 * MobclickAgent.
 */
package com.valnofen.kt03.activity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.umeng.analytics.MobclickAgent;

public class ContactUsActivity extends Activity {
    private RelativeLayout mReturn;
    private TextView mVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_contact_us);
        initView();
    }

    private void initView() {
        mReturn = (RelativeLayout) findViewById(R.id.rl_1_contact_us_return);
        mVersion= (TextView) findViewById(R.id.tv_version);

        mReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The version text is the fixed label prefix followed by whatever getVersion returns.
        mVersion.setText("版本 "+getVersion());
    }

    /**
     * Reads versionName from the PackageInfo of this app's own package.
     */
    public String getVersion() {
        // Stays empty if the lookup throws, so the screen then shows only the label prefix.
        String versionName="";
        try {
            PackageManager manager = this.getPackageManager();
            // Flags 0 requests no extra data beyond the basic package info.
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);

            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionName;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Opens the analytics page; onPause closes it with the same name.
        MobclickAgent.onPageStart("\u8054\u7cfb\u6211\u4eec");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("\u8054\u7cfb\u6211\u4eec");
        MobclickAgent.onPause(this);
    }
}
