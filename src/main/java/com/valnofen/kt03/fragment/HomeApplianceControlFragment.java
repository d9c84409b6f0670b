/*
 * A fragment that lists the appliances paired with a KT03 hub. Tapping a row's switch either opens
 * a remote-control screen (for a conditioner) or sends an infrared open code and flips that
 * device's on/off status. Each resume first refreshes the hub status text and the shared online
 * flag through KT03Module, then reloads the device list from DeviceModule and attaches the
 * adapter. A long press offers delete or rename, and both act on mList by the pressed position.
 * UiConstant.isOnlineStatus, written only by the isOnLine callbacks here, gates every switch
 * action.
 */
package com.valnofen.kt03.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.activity.conditioner.ConfirmRemoteActivity;
import com.valnofen.kt03.business.codelibrary.bean.Brand;
import com.valnofen.kt03.business.codelibrary.db.SPManager;
import com.valnofen.kt03.business.codelibrary.util.Constant;
import com.valnofen.kt03.business.kt03.DeviceModule;
import com.valnofen.kt03.business.kt03.KT03Module;
import com.valnofen.kt03.business.kt03.db.obj.DeviceInfoObject;
import com.valnofen.kt03.util.UiConstant;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class HomeApplianceControlFragment extends Fragment {

    private static final String TAG = HomeApplianceControlFragment.class.getSimpleName();
    /**
     * Devices backing the adapter. It stays null until the first successful initData, and is
     * replaced on each reload and after a rename. The adapter, the long-press menu and the rename
     * dialog all index into it by row position.
     */
    private List<DeviceInfoObject> mList;
    /**
     * Kept from onCreateView so the adapter can inflate row views later.
     */
    private LayoutInflater mInflater;
    private ListView mListView;
    private View mView;
    private RelativeLayout mNoDataRL;
    private TextView mKT03State;
    /**
     * The last trimmed, non-empty name typed in the rename dialog. It is compared against every
     * listed name before it is saved.
     */
    private String mDeviceName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns this view and the host attaches it.
        mView = inflater.inflate(R.layout.fragment_home_appliance_control, container, false);
        mInflater = inflater;
        // Must run after mView is assigned, since initView looks up its children inside mView.
        initView();
        return mView;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Status is requested before the list reloads on every resume, so returning from
        // ConfirmRemoteActivity refreshes both the hub state and the rows.
        isOnLine();
        initData();
        // Analytics page tracking; onPageEnd in onPause closes the same page name.
        MobclickAgent.onPageStart("家电控制");
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("家电控制");
    }

    public void isOnLine() {
        // Shows the cached status at once, before the async request answers. An empty cached value
        // leaves the current text untouched.
        if (mKT03State != null && (!TextUtils.isEmpty(SPManager.getInstance().getKT03Status()))) {
            mKT03State.setText(SPManager.getInstance().getKT03Status());
        }
        // Both callbacks show whatever status text SPManager now holds; they differ only in the
        // online flag. The flag is set only while mKT03State exists.
        KT03Module.getInstance().getKt03Info(new KT03Module.OnPostListener<Boolean>() {
            @Override
            public void onSuccess(Boolean isOn) {
                if (mKT03State != null) {
                    mKT03State.setText(SPManager.getInstance().getKT03Status());
                    UiConstant.isOnlineStatus = true;
                }
            }

            @Override
            public void onFailure(String msg) {
                if (mKT03State != null) {
                    mKT03State.setText(SPManager.getInstance().getKT03Status());
                    UiConstant.isOnlineStatus = false;
                }
            }
        });
    }


    public void initData() {
        Log.d(TAG, "HomeApplianceControl:initData");
        // Success replaces mList entirely. Failure only logs, so the previous list, adapter and
        // no-data visibility stay as they were.
        DeviceModule.getInstance().getDeviceInfoListener(new DeviceModule.OnPostListener<List<DeviceInfoObject>>() {
            @Override
            public void onSuccess(List<DeviceInfoObject> deviceList) {
                mList = deviceList;
                // With 0 devices the no-data layout shows, and the adapter is still set so
                // getCount returns 0 and old rows disappear.
                if (mList.size() == 0) {
                    mNoDataRL.setVisibility(View.VISIBLE);
                } else {
                    mNoDataRL.setVisibility(View.GONE);
                }
                // Setting the adapter again on each load rebinds every row from the new mList.
                mListView.setAdapter(mAdapter);
            }

            @Override
            public void onFailure(String msg) {
                Log.d(TAG, "HomeApplianceControl:initData:onFailure");
            }
        });
    }

    private void initView() {
        mKT03State = (TextView) mView.findViewById(R.id.tv_1_home_appliance_control_state);
        mNoDataRL = (RelativeLayout) mView.findViewById(R.id.rl_1_home_appliance_control_no_data);
        mListView = (ListView) mView.findViewById(R.id.lv_1_home_appliance_control);
        // Attached here because it needs mListView, which is looked up on the line above.
        onLongClick();
    }

    public void onLongClick() {
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View v, final int position, long id) {
                // The dialog is shown before getWindow and setContentView, so the custom layout
                // replaces the window content of a dialog that is already showing.
                final AlertDialog exitDialog = new AlertDialog.Builder(getActivity()).create();
                exitDialog.setCancelable(true);
                exitDialog.show();
                Window window = exitDialog.getWindow();
                // Clearing FLAG_ALT_FOCUSABLE_IM lets this window interact with the soft keyboard,
                // and the soft-input mode asks for it to be visible.
                window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                // Reuses a user-menu layout. Its add row is hidden, and its two remaining labels
                // are rewritten to delete and rename.
                window.setContentView(R.layout.menu_user_home);
                window.findViewById(R.id.divide_line).setVisibility(View.GONE);
                TextView deleteDevice = (TextView) window.findViewById(R.id.tv_update_user_info);
                TextView updateDevice = (TextView) window.findViewById(R.id.tv_unlogin);
                LinearLayout mllAddDevice = (LinearLayout) window.findViewById(R.id.user_home_menu_change_pwd);
                LinearLayout mllDeleteDevice = (LinearLayout) window.findViewById(R.id.user_home_menu_change_info);
                LinearLayout mllUpdateDevice = (LinearLayout) window.findViewById(R.id.user_home_menu_logout);
                mllAddDevice.setVisibility(View.GONE);
                deleteDevice.setText("删除电器");
                updateDevice.setText("编辑名称");
                mllDeleteDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitDialog.dismiss();
                        // Deletes by the row's conditioner id. The list reloads on both success
                        // and failure, so the rows follow whatever the module now holds.
                        DeviceModule.getInstance().deleteDeviceInfo(mList.get(position).getConditionerId(), new DeviceModule.OnPostListener<Object>() {
                            @Override
                            public void onSuccess(Object o) {
                                initData();
                            }

                            @Override
                            public void onFailure(String msg) {
                                initData();
                            }
                        });

                    }
                });


                mllUpdateDevice.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        exitDialog.dismiss();
                        // The rename dialog opens as cancelable for the same captured position.
                        setEditName(true, position);
                    }
                });
                return true;
            }
        });

    }


    public void   setEditName(boolean cancelable, final int position) {
        // Toggles the soft keyboard before the dialog appears.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        /*这里给它设置了弹出和关闭的属性*/
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        final AlertDialog exitDialog = new AlertDialog.Builder(getActivity()).create();
        exitDialog.setCancelable(cancelable);
        exitDialog.show();
        Window window = exitDialog.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        window.setContentView(R.layout.sub_popwindow_select_consult_cost);
        Button okBtn = (Button) window.findViewById(R.id.btn_save_consult_cost);
        Button cancelBtn = (Button) window.findViewById(R.id.btn_save_consult_cancel);
        final EditText etDeviceName =(EditText)  window.findViewById(R.id.et_custom_cost) ;
        // Prefills the current name; the concatenation with an empty string turns the value into a
        // String.
        etDeviceName.setText(mList.get(position).getDeviceName()+"");
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Blank or whitespace-only input saves nothing and just dismisses the dialog.
                if (!TextUtils.isEmpty(etDeviceName.getText().toString().trim())) {
                         mDeviceName = etDeviceName.getText().toString().trim();

                    // The duplicate check covers every device, including the one being renamed.
                    // For example, submitting "Fan" unchanged for a device named "Fan" shows the
                    // toast and returns before dismiss, so the dialog stays open.
                    for (int i = 0; i < mList.size(); i++) {

                        if (mDeviceName.equals(mList.get(i).getDeviceName())) {
                            ToastUtil.showToast(getActivity(), "当前家电设备已经存在");
                            return;
                        }

                    }
                    // Updates by id, then re-reads the list synchronously from the module and
                    // notifies the existing adapter instead of setting a new one.
                    DeviceModule.getInstance().updateDeviceInfo(mList.get(position).getConditionerId(), mDeviceName);
                    mList = DeviceModule.getInstance().getDeviceInfo();
                    mAdapter.notifyDataSetChanged();
                }
                 exitDialog.dismiss();

            }
        });
    }


    /**
     * Reads mList each time it is asked, so it always reflects whichever list the field currently
     * holds. Each item id is simply its position.
     */
    private BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public DeviceInfoObject getItem(int i) {
            return mList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // Reuses a recycled row when one is offered; otherwise it inflates a new row with no
            // parent.
            if (view == null) {
                view = mInflater.inflate(R.layout.item_1_appliance_control, null);
            }
            ImageView ivIcon = (ImageView) view.findViewById(R.id.iv_1_home_appliance_control_icon);
            TextView tvName = (TextView) view.findViewById(R.id.tv_1_appliance_control_device_name);
            final ImageView ivSwitch = (ImageView) view.findViewById(R.id.iv_1_home_appliance_control_switch);
            final DeviceInfoObject deviceInfoObject = getItem(position);
            // deviceType 1:空调 ; deviceType 2:空气净化器；deviceType 3:加湿器
            if (deviceInfoObject.getDeviceType().equals(Constant.CONDITIONER)) {
                ivIcon.setImageResource(R.drawable.drw_1_appliance_control_icon_air_condition);
            } else if (deviceInfoObject.getDeviceType().equals(Constant.PURIFIER)) {
                ivIcon.setImageResource(R.drawable.drw_1_appliance_control_icon_air_purifier);
            } else if (deviceInfoObject.getDeviceType().equals(Constant.OTHER)) {
                ivIcon.setImageResource(R.drawable.drw_1_appliance_control_icon_humidifier);
            }
            // The name is rebound on every call because recycled rows still carry an earlier
            // device's text.
            tvName.setText(deviceInfoObject.getDeviceName());

            // CONDITIONER always shows the control icon, whatever its status. The other types show
            // on/off.
            if (deviceInfoObject.getDeviceType().equals(Constant.CONDITIONER)) {
                ivSwitch.setImageResource(R.drawable.drw_1_ac_control_icon_select);
            } else {
                if (deviceInfoObject.isStatus()) {
                    ivSwitch.setImageResource(R.drawable.drw_1_appliance_control_on_icon_select);
                } else {
                    ivSwitch.setImageResource(R.drawable.drw_1_appliance_control_off_icon_select);
                }
            }
            // A new listener is set on every bind, replacing the recycled row's old one. It looks
            // up mList by position at click time.
            ivSwitch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mList.get(position).getDeviceType().equals(Constant.CONDITIONER)) {
                        // A conditioner opens ConfirmRemoteActivity only while the hub is online;
                        // otherwise a toast explains that the KT03 is offline.
                        if (UiConstant.isOnlineStatus) {
                            Intent intent = new Intent(getActivity(), ConfirmRemoteActivity.class);
                            // The id string is parsed to int for remote_id, and is also passed
                            // unparsed as conditioner_id. A non-numeric id would throw
                            // NumberFormatException here.
                            intent.putExtra("remote_id", Integer.parseInt(mList.get(position).getConditionerId()));
                            intent.putExtra("conditioner_status", mList.get(position).getConditionerStatus());
                            intent.putExtra("conditioner_id", mList.get(position).getConditionerId());
                            Brand brand = new Brand();
                            // The device name travels inside the Brand extra, in its brand_tra
                            // field.
                            brand.setBrand_tra(mList.get(position).getDeviceName());
                            intent.putExtra("brand", brand);
                            intent.putExtra("status", mList.get(position).isStatus());
                            startActivity(intent);
                        } else {
                            ToastUtil.showToast(getActivity(), "当前KT03处于离线状态");
                        }
                    } else {
                        if (UiConstant.isOnlineStatus) {
                            // The same open code is sent whether the device is turning on or off.
                            // The icon, the in-memory object and the stored status then flip
                            // together. For example, status true leads to the off icon,
                            // setStatus(false) and false saved through DeviceModule.
                            KT03Module.getInstance().sendIRCode(mList.get(position).getOpenCode(), "infrared_instruction");
                            // This is the same object as mList.get(position), so setStatus below
                            // changes the listed item in place.
                            DeviceInfoObject deviceInfoObject = getItem(position);
                            if (deviceInfoObject.isStatus()) {
                                ivSwitch.setImageResource(R.drawable.drw_1_appliance_control_off_icon_select);
                                deviceInfoObject.setStatus(false);
                                DeviceModule.getInstance().setStatus(mList.get(position).getConditionerId(), false);
                            } else {
                                ivSwitch.setImageResource(R.drawable.drw_1_appliance_control_on_icon_select);
                                deviceInfoObject.setStatus(true);
                                DeviceModule.getInstance().setStatus(mList.get(position).getConditionerId(), true);
                            }
                            Log.d(TAG, "HomeApplianceControlFragment:deviceInfoObject:" + deviceInfoObject.toString());
                        } else {
                            ToastUtil.showToast(getActivity(), "当前KT03处于离线状态");
                        }
                    }
                }
            });

            return view;
        }
    };

}
