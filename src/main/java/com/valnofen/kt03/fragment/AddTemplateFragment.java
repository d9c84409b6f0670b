/*
 * Lets the user test one remote template by sending its infrared key codes and confirming whether
 * the device reacted. setData supplies the Remote, and initView shows a row only for each of four
 * key names (SC21F1, POWERON, SH21F1, SH20F1) that the remote has; a hidden row is treated as
 * already confirmed. Tapping a row opens a yes/no dialog and sends the matching code through
 * KT03Module. The answer sets one of four public static flags, which are shared by every instance
 * and readable by other classes, and recolours the row. A "no" leads to a second dialog that
 * either tells the listener to move to the next template or, on the last or only template, opens
 * AddACMatchFailsActivity.
 */
package com.valnofen.kt03.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.conditioner.AddACMatchFailsActivity;
import com.valnofen.kt03.business.codelibrary.bean.IRKey;
import com.valnofen.kt03.business.codelibrary.bean.Remote;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.goyourfly.ln.Ln;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加模板
 */
public class AddTemplateFragment extends Fragment {
    private static final String TAG = AddTemplateFragment.class.getSimpleName();
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String TEMPLATE_ID = "TEMPLATE_ID";
    private static final String TOTAL_NUM = "TOTAL_NUM";

    /**
     * 当前模板序号
     */
    private int mTemplateId;
    /**
     * 当前模板总数
     */
    private int mTotalNum;

    /**
     * Root view inflated in onCreateView; initView looks up its rows from it, so it must be set
     * first.
     */
    private View mView;
    /**
     * 模式 ，开关 ，调高温度，调低温度
     */
    private RelativeLayout mModelRL, mSwitchRL, mAddTempRL, mReductionRL;
    /**
     * 模式 ，开关 ，调高温度，调低温度的实体类
     */
    private Remote mRemote;
    /**
     * 是否设置模式,开关 ,调高温度,调低温度
     */
    public static boolean isModelChecked, isSwitchChecked, isAddTempChecked, isReductionChecked;

    /**
     * Called when a key fails on a template that is not the last, so the host can switch to the
     * next template.
     */
    public interface OnAddFailListener {
        void onAddFail();
    }

    /**
     * May stay null; then a failure on a non-last template only closes the dialog.
     */
    private OnAddFailListener mListener;

    public void setOnAddFailListener(OnAddFailListener listener) {
        mListener = listener;
    }

    /**
     * Must be called before onCreateView, because initView reads mRemote to decide which rows to
     * show; a later call only changes what sendCode sends.
     */
    public void setData(Remote remote) {
        mRemote = remote;
    }

    public AddTemplateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the empty constructor there are no arguments, and both values stay 0.
        if (getArguments() != null) {
            mTemplateId = getArguments().getInt(TEMPLATE_ID);
            mTotalNum = getArguments().getInt(TOTAL_NUM);
            Log.d(TAG, "AddTemplateFragment:mTemplateId:" + mTemplateId + " mTotalNum=" + mTotalNum);
        }
    }

    /**
     * templateId is zero-based, since the last template is treated as mTotalNum - 1; for example,
     * with 3 templates the ids are 0, 1 and 2. Keeping them in the arguments Bundle lets onCreate
     * read them back.
     */
    public static AddTemplateFragment newInstance(int templateId, int totalTemplate) {
        AddTemplateFragment fragment = new AddTemplateFragment();
        Bundle args = new Bundle();
        args.putInt(TEMPLATE_ID, templateId);
        args.putInt(TOTAL_NUM, totalTemplate);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.item_1_add_ac_add_template, null);
        initView();
        return mView;
    }

    /**
     * Filled by initView and used only for contains checks, so duplicate names have no effect.
     */
    private List<String> mKeyNames = new ArrayList<>();

    private void initView() {
        mModelRL = (RelativeLayout) mView.findViewById(R.id.rl_1_add_ac_add_template_item_model);
        mSwitchRL = (RelativeLayout) mView.findViewById(R.id.rl_1_add_ac_add_template_item_switch);
        mAddTempRL = (RelativeLayout) mView.findViewById(R.id.rl_1_add_ac_add_template_item_add_temp);
        mReductionRL = (RelativeLayout) mView.findViewById(R.id.rl_1_add_ac_add_template_item_reduction_temp);
        // With no remote or no key list, all four rows stay visible and the static flags keep
        // their previous values.
        if (null != mRemote && null != mRemote.getKeys()) {
            for (int j = 0; j < mRemote.getKeys().size(); j++) {
                IRKey irKey = mRemote.getKeys().get(j);
                Log.d(TAG, irKey.getName() + "  ");
                mKeyNames.add(irKey.getName());
            }
            Log.d(TAG, isModelChecked + "  " + isSwitchChecked + "  " + isAddTempChecked + "  " + isReductionChecked + "11111111111");
            // The rule for each of the four rows: if the key exists, its flag starts false and
            // waits for confirmation; if it does not, the row is hidden and the flag is set true
            // so it cannot block the result. contains is case-sensitive, while sendCode matches
            // names ignoring case.
            if (mKeyNames.contains("POWERON")) {
                isSwitchChecked = false;
            } else {
                mSwitchRL.setVisibility(View.GONE);
                isSwitchChecked = true;
            }
            if (mKeyNames.contains("SC21F1")) {
                isModelChecked = false;
            } else {
                mModelRL.setVisibility(View.GONE);
                isModelChecked = true;
            }
            if (mKeyNames.contains("SH21F1")) {
                isAddTempChecked = false;
            } else {
                mAddTempRL.setVisibility(View.GONE);
                isAddTempChecked = true;
            }
            if (mKeyNames.contains("SH20F1")) {
                isReductionChecked = false;
            } else {
                mReductionRL.setVisibility(View.GONE);
                isReductionChecked = true;
            }
            Log.d(TAG, isModelChecked + "  " + isSwitchChecked + "  " + isAddTempChecked + "  " + isReductionChecked + "-------");
        }

        mModelRL.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Ln.d("AddTemplateFragment:mTemplateId:" + mTemplateId);
                // show() does not wait for an answer, so the code is sent while the dialog is
                // already on screen.
                showExitDialog(mModelRL);
                sendCode("SC21F1");
            }
        }));
        mSwitchRL.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog(mSwitchRL);
                sendCode("POWERON");
            }
        }));
        mAddTempRL.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog(mAddTempRL);
                sendCode("SH21F1");
            }
        }));
        mReductionRL.setOnClickListener((new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showExitDialog(mReductionRL);
                sendCode("SH20F1");
            }
        }));
    }

    /**
     * Sends every key whose name matches keyName ignoring case, so duplicate names send more than
     * once; with no match nothing is sent.
     */
    public void sendCode(String keyName) {
        //判空
        if (null != mRemote && null != mRemote.getKeys()) {
            for (int j = 0; j < mRemote.getKeys().size(); j++) {
                IRKey irKey = mRemote.getKeys().get(j);
                //发送与按键名相应的命令
                if (irKey.getName().equalsIgnoreCase(keyName)) {
                    // The code and the fixed instruction string are passed to the module as they
                    // are.
                    KT03Module.getInstance().sendIRCode(irKey.getInfraredCode(), "infrared_instruction");
                }
            }
        }
    }

    /**
     * 点击是否匹配成功:点击是,说明匹配成功,点击否,说明匹配失败
     *
     * @param itemRL 被点击的按键项
     */
    private void showExitDialog(final RelativeLayout itemRL) {
        // The dialog is shown first, and then its window content is replaced with the custom
        // layout; the buttons are looked up in that layout, so they exist only after show().
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog exitDialog = builder.create();
        exitDialog.show();
        Window window = exitDialog.getWindow();
        window.setContentView(R.layout.dlg_conditioner_remind);
        TextView textView = (TextView) window.findViewById(R.id.tv_remind);
        Button makeSure_btn = (Button) window.findViewById(R.id.btn_user_home_makesure);
        Button no_btn = (Button) window.findViewById(R.id.btn_user_home_cancel);
        makeSure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The row's id selects which flag to set. An id not listed here changes no flag,
                // but the row is still marked as passed.
                switch (itemRL.getId()) {
                    case R.id.rl_1_add_ac_add_template_item_model:
                        isModelChecked = true;
                        break;
                    case R.id.rl_1_add_ac_add_template_item_switch:
                        isSwitchChecked = true;
                        break;
                    case R.id.rl_1_add_ac_add_template_item_add_temp:
                        isAddTempChecked = true;
                        break;
                    case R.id.rl_1_add_ac_add_template_item_reduction_temp:
                        isReductionChecked = true;
                        break;
                }
                Log.d(TAG, isModelChecked + "  " + isSwitchChecked + "  " + isAddTempChecked + "  " + isReductionChecked);
                // The row is recoloured by its result; tapping it again reopens the dialog, and
                // the new answer overwrites both the flag and the colour.
                itemRL.setBackgroundResource(R.drawable.drw_1_add_ac_add_template_ok_background);
                exitDialog.dismiss();
            }
        });
        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A "no" clears the flag for that key, so one failed key keeps its flag false
                // until it is confirmed again.
                switch (itemRL.getId()) {
                    case R.id.rl_1_add_ac_add_template_item_model:
                        isModelChecked = false;
                        break;
                    case R.id.rl_1_add_ac_add_template_item_switch:
                        isSwitchChecked = false;
                        break;
                    case R.id.rl_1_add_ac_add_template_item_add_temp:
                        isAddTempChecked = false;
                        break;
                    case R.id.rl_1_add_ac_add_template_item_reduction_temp:
                        isReductionChecked = false;
                        break;
                }
                Log.d(TAG, isModelChecked + "  " + isSwitchChecked + "  " + isAddTempChecked + "  " + isReductionChecked);
                itemRL.setBackgroundResource(R.drawable.drw_1_add_ac_add_template_fail_background);
                exitDialog.dismiss();
                // The failure prompt opens only after this dialog is dismissed, so only one dialog
                // is shown at a time.
                showKeyDialog();
            }
        });
    }

    /**
     * Follow-up after a failed key. It reuses the confirm layout and sets its own text to say the
     * next template should be tried.
     */
    private void showKeyDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final AlertDialog exitDialog = builder.create();
        exitDialog.show();
        Window window = exitDialog.getWindow();
        window.setContentView(R.layout.dlg_conditioner_remind);
        TextView textView = (TextView) window.findViewById(R.id.tv_remind);
        Button makeSure_btn = (Button) window.findViewById(R.id.btn_user_home_makesure);
        Button no_btn = (Button) window.findViewById(R.id.btn_user_home_cancel);
        textView.setText("按键匹配失败，请切换到下一个模板");
        makeSure_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                Log.d(TAG, "onAddFail :mTemplateId:" + mTemplateId + " mTotalNum=" + mTotalNum);
                // For example, with mTotalNum 3, ids 0 and 1 go to the listener and id 2 opens the
                // failure screen. With mTotalNum 1 the failure screen always opens.
                if (mTemplateId != mTotalNum - 1 && mTotalNum != 1) {
                    if (null != mListener) {
                        mListener.onAddFail();
                        Log.d(TAG, "onAddFail111");
                    }
                } else {
                    startActivity(new Intent(getActivity(), AddACMatchFailsActivity.class));
                    // The slide transition is applied right after startActivity so that it
                    // animates this screen change.
                    getActivity().overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                }
            }
        });
        no_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel only closes the dialog; the flag stays false and the row keeps its fail
                // background.
                exitDialog.dismiss();
            }
        });
    }

}
