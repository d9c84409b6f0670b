/*
 * Lets the user step through the remote-control templates of one air-conditioner brand and add the
 * one on screen. onCreate binds the views, then initData reads the brand from the launching
 * intent, shows a loading dialog and asks CodeLibraryModule for the brand's model list. On success
 * the list and its size are stored, and a Handler message builds the pager adapter, whose pages
 * are AddTemplateFragment instances each fed the Remote for its index. mCurrentTemplateId is the
 * shared cursor: the arrow buttons, the pager's page listener and the fragments' failure callback
 * all read or move it. Adding needs network, all four key checks set in AddTemplateFragment, and a
 * model id not already bound to a stored device; it then opens ConfirmRemoteActivity.
 */
package com.valnofen.kt03.activity.conditioner;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.CodeLibraryModule;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.bean.ModelNum;
import com.valnofen.kt03.business.codelibrary.bean.Remote;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.fragment.AddTemplateFragment;
import com.valnofen.kt03.view.LazyViewPager;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class MatchRemote extends FragmentActivity {

    private static final String TAG = MatchRemote.class.getSimpleName();
    private RelativeLayout mAddControl;
    /**
     * Replaced by the loaded list size in onSuccess. Until then it is 0, so the next button does
     * nothing.
     */
    private int mTemplateNumber = 0;
    /**
     * Zero-based index of the template page shown. The arrow handlers keep it within
     * 0..mTemplateNumber-1, onPageSelected sets it from the pager, and it picks the model out of
     * modelNums.
     */
    private int mCurrentTemplateId = 0;
    private LazyViewPager mViewPager;
    private MyPagerAdapter mAdapter;
    private TextView indexShow;
    private Brand mBrand;
    private TextView mAirName;
    private int brandId;
    private ProgressDialog mDialog;
    private ImageView up;
    private ImageView next;
    /**
     * Both statics are set in onCreate; instance is the Context the load-failure toasts in
     * initData use.
     */
    static Context mContext;
    /**
     * Null until onSuccess stores a non-empty list; the pager adapter and the add handler index it
     * by page position.
     */
    private List<ModelNum> modelNums;
    public static MatchRemote instance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_1_add_ac_add_template);
        mContext = this;
        instance = this;
        createView();
        initData();
    }

    public void createView() {
        findViewById(R.id.rl_1_add_appliance_control_return).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mAirName = (TextView) findViewById(R.id.tv_1_add_appliance_control_title);
        indexShow = (TextView) findViewById(R.id.tv_1_add_ac_add_template_number);
        up = (ImageView) findViewById(R.id.iv_1_add_ac_add_temperature_left);
        next = (ImageView) findViewById(R.id.iv_1_add_ac_add_temperature_right);
        mAddControl = (RelativeLayout) findViewById(R.id.rl_1_add_ac_add_remote_control);
        up.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stops at 0 so the cursor never goes negative; the pager then reports the same
                // page back through onPageSelected.
                if (mCurrentTemplateId != 0) {
                    mCurrentTemplateId--;
                    mViewPager.setCurrentItem(mCurrentTemplateId);
                }
            }
        });
        next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With 3 templates the last reachable index is 2. Before loading finishes the test
                // is 0 < -1, which is false.
                if (mCurrentTemplateId < mTemplateNumber - 1) {
                    mCurrentTemplateId++;
                    mViewPager.setCurrentItem(mCurrentTemplateId);
                }
            }
        });
        mViewPager = (LazyViewPager) findViewById(R.id.vp_1_add_ac_add_template);
        mAddControl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Checks run in order: network, then the key checks, then the duplicate test. A
                // failed check shows its own toast and nothing is launched.
                if (Tools.testConnectivityManager(getApplicationContext())) {
                    // All four static flags kept by AddTemplateFragment must be true before the
                    // current template can be added.
                    if (AddTemplateFragment.isModelChecked && AddTemplateFragment.isSwitchChecked
                            && AddTemplateFragment.isAddTempChecked && AddTemplateFragment.isReductionChecked) {
                        List<DeviceInfoObject> result = DeviceModule.getInstance()
                                .getDeviceInfo();
                        boolean isAdd = true;
                        // Refuse templates that are already bound to a device
                        for (int i = 0; i < result.size(); i++) {
                            if (result.get(i).getConditionerId() != null) {
                                Log.d(TAG, result.get(i).getConditionerId()
                                        + modelNums.get(mCurrentTemplateId).getId());
                                // The stored conditioner id is a String, so the numeric model id
                                // is turned into text with "" + before comparing; model id 1024
                                // matches only "1024".
                                if (result.get(i).getConditionerId()
                                        .equals("" + modelNums.get(mCurrentTemplateId).getId())) {
                                    isAdd = false;
                                    showKeyDialog();
                                }
                            }
                        }
                        // Launches only when no stored device matched, passing the model id as
                        // "remote_id" and the Serializable Brand as "brand".
                        if (isAdd) {
                            Intent intent = new Intent(MatchRemote.this, ConfirmRemoteActivity.class);
                            intent.putExtra("remote_id", modelNums.get(mCurrentTemplateId).getId());
                            intent.putExtra("brand", mBrand);
                            startActivity(intent);
                        }
                    } else {
                        ToastUtil.showToast(getApplicationContext(), "请确认完所有按键后进行添加");
                    }
                } else {
                    ToastUtil.showToast(getApplicationContext(), "请检查当前网络连接是否正常");
                }
            }
        });

    }

    /**
     * Builds a dark loading dialog with a custom layout. setCancelable(false) stops it being
     * cancelled, but the key listener still dismisses it on Back. The listener returns false, so
     * the key event is not consumed.
     */
    public void progressDialog() {
        mDialog = new ProgressDialog(this, ProgressDialog.THEME_HOLO_DARK);
        View v = mDialog.getLayoutInflater().inflate(R.layout.dlg_loading, null);
        TextView text = (TextView) v.findViewById(R.id.tv_dialog_login_text);
        text.setText("正在加载，请稍等");
        mDialog.setCancelable(false);
        mDialog.show();
        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    mDialog.dismiss();

                }
                return false;
            }
        });
        // The inflated dlg_loading layout replaces the dialog's content after show(), so its text
        // is what appears in place of the standard progress view.
        mDialog.setContentView(v);
    }

    /**
     * Single-button notice that this template is already added. The cancel button is hidden, so
     * confirm is the on-screen way to close it.
     */
    private void showKeyDialog() {
        final AlertDialog exitDialog = new AlertDialog.Builder(this).create();
        exitDialog.show();
        Window window = exitDialog.getWindow();
        window.setContentView(R.layout.dlg_conditioner_remind);
        TextView remind = (TextView) window.findViewById(R.id.tv_remind);
        Button confirm = (Button) window.findViewById(R.id.btn_user_home_makesure);
        Button cancel = (Button) window.findViewById(R.id.btn_user_home_cancel);
        confirm.setText("确定");
        cancel.setVisibility(View.GONE);
        remind.setText("此遥控器模板已添加");
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
            }
        });
    }

    public void initData() {
        // brand_id falls back to 0 when the extra is missing. The "brand" extra must be present,
        // since its name is read here and again in onResume and onPause.
        brandId = getIntent().getIntExtra("brand_id", 0);
        mBrand = (Brand) getIntent().getSerializableExtra("brand");
        mAirName.setText(mBrand.getBrand_tra() + "空调");
        progressDialog();
        CodeLibraryModule.getInstance().getModelNumList(brandId,
                new CodeLibraryModule.OnPostListener<List<ModelNum>>() {

                    @Override
                    public void onSuccess(List<ModelNum> result) {
                        // A null or empty result is handled as a network failure: toast and
                        // dismiss. modelNums stays null and the count stays 0, so the arrows do
                        // nothing.
                        if (result != null && result.size() > 0) {
                            modelNums = result;
                            mTemplateNumber = result.size();
                            // The label is 1-based. The cursor is still 0 here, so 12 templates
                            // show "1/12模板".
                            indexShow.setText((mCurrentTemplateId + 1) + "/" + mTemplateNumber
                                    + "模板");
                            // The Handler was created on the main thread, so adapter setup runs
                            // from that thread's queue after this callback returns.
                            Message message = new Message();
                            message.what = mTemplateNumber;
                            handler.sendMessage(message);
                            if (mDialog != null && mDialog.isShowing()) {
                                mDialog.dismiss();
                            }
                        } else {
                            if (mDialog != null && mDialog.isShowing()) {
                                Toast.makeText(instance, "当前网络连接失败", Toast.LENGTH_SHORT).show();
                                mDialog.dismiss();
                            }
                        }
                    }

                    @Override
                    public void onFailure(String err) {
                        // Toasts and dismisses only while the loading dialog is still showing.
                        if (mDialog != null && mDialog.isShowing()) {
                            Toast.makeText(instance, "当前网络连接失败", Toast.LENGTH_SHORT).show();
                            mDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Builds the adapter from the loaded count and attaches the page listener. It runs once for
     * each successful load.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            mAdapter = new MyPagerAdapter(getSupportFragmentManager(), mTemplateNumber);
            mViewPager.setAdapter(mAdapter);
            mViewPager.setOnPageChangeListener(new LazyViewPager.OnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    // Swipes and arrow taps both arrive here, keeping the cursor and the "n/total"
                    // label in step with the visible page.
                    mCurrentTemplateId = position;
                    indexShow.setText((mCurrentTemplateId + 1) + "/" + mTemplateNumber + "模板");
                    AddTemplateFragment addTemplateFragment = AddTemplateFragment.newInstance(
                            mCurrentTemplateId, mTemplateNumber);
                    Remote remote = CodeLibraryModule.getInstance().getRemoteByIndex(mBrand,
                            modelNums.get(mCurrentTemplateId).getId(), mCurrentTemplateId);
                    addTemplateFragment.setData(remote);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {

                }

                @Override
                public void onPageScrollStateChanged(int arg0) {

                }
            });
        }

    };

    /**
     * One page per template. FragmentStatePagerAdapter builds pages on demand through getItem and
     * may drop off-screen ones, so getItem must build a complete fragment each time it is called.
     */
    class MyPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Count fixed when the adapter is built; getCount and the failure callback read this copy.
         */
        private int mTemplateNumber;

        public MyPagerAdapter(FragmentManager fm, int templateNumber) {
            super(fm);
            this.mTemplateNumber = templateNumber;
        }

        @Override
        public Fragment getItem(int position) {
            AddTemplateFragment addTemplateFragment = AddTemplateFragment.newInstance(position,
                    mTemplateNumber);
            // The Remote comes from the brand plus the model id at the same index in modelNums.
            Remote remote = CodeLibraryModule.getInstance().getRemoteByIndex(mBrand,
                    modelNums.get(position).getId(), position);
            addTemplateFragment.setData(remote);
            addTemplateFragment.setOnAddFailListener(new AddTemplateFragment.OnAddFailListener() {

                @Override
                public void onAddFail() {
                    // Move on to the next template when this one fails
                    if (mCurrentTemplateId < mTemplateNumber - 1) {
                        // Only the pager is moved; the resulting onPageSelected updates
                        // mCurrentTemplateId and the label.
                        mViewPager.setCurrentItem(mCurrentTemplateId + 1);
                    }
                }
            });
            return addTemplateFragment;
        }

        @Override
        public int getCount() {
            return mTemplateNumber;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Analytics page names are built from the brand name, so mBrand must already be set;
        // initData sets it in onCreate, which runs before onResume.
        MobclickAgent.onPageStart(mBrand.getBrand_tra() + "空调测试页");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mBrand.getBrand_tra() + "空调测试页");
        MobclickAgent.onPause(this);
    }
}
