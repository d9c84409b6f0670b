/*
 * Lets the user edit nickname, sex, age and avatar, then save them to the account. Current values
 * are loaded from SPUserManager into the views, and each edit dialog writes its result back into
 * those TextViews or into the sex field. mModify counts edit actions: zero blocks saving and skips
 * the exit confirmation. Saving takes one of two paths: with a newly cropped avatar it uploads the
 * image, stores its URL, then calls updateUserInfo; otherwise it calls updateUserInfo directly,
 * which checks that the nickname is free before sending the profile and finishes the activity on
 * success.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.usermodule.business.FileUploader;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;
import com.valnofen.usermodule.business.dao.User;
import com.valnofen.usermodule.ui.CropImage;
import com.valnofen.usermodule.ui.custom.CustomNumberPicker;
import com.valnofen.usermodule.ui.util.ToastUtil;
import com.valnofen.usermodule.ui.util.UiUtil;
import com.goyourfly.ln.Ln;
import com.squareup.picasso.Picasso;
import com.umeng.analytics.MobclickAgent;

import java.io.File;

/**
 * Modify the user data
 */

public class ModifyDataActivity extends Activity {
    /**
     * Values written by updateUserInfo; the display below treats SEX_MAN as "男".
     */
    private static final int SEX_MAN = 0x01;
    /**
     * Any stored sex other than SEX_MAN is read back as SEX_WOMAN in initView.
     */
    private static final int SEX_WOMAN = 0x02;
    private Context context;
    private ImageView mAvatarIcon;
    private TextView mTextUserSex;
    /**
     * Starts as SEX_MAN but is overwritten in initView from the stored user, and later by the sex
     * dialog; updateUserInfo sends this value.
     */
    private int sex = SEX_MAN;
    private TextView mEtNickname;
    private TextView mTvAge;
    private RelativeLayout mSaveBtn;
    private RelativeLayout mRlUserIcon;
    private RelativeLayout mRlUserName;
    private RelativeLayout mRlUserSex;
    private RelativeLayout mRlTvAge;
    private LinearLayout mLinearLayout;
    private int mAge;
    private UserModule mUserModule;
    /**
     * Counts edit actions rather than real differences: it rises when the name, sex or age row is
     * tapped, even if that dialog is then cancelled. It also rises on every nickname text change
     * and on a crop. It returns to 0 only after a successful save.
     */
    private int mModify = 0;
    /**
     * The three control codes are negative so they cannot clash with the upload percentages 0 to
     * 100, which share the same msg.what channel.
     */
    private final int uploadStart = -1;
    private final int uploadOk = -2;
    private final int uploadErr = -3;
    /**
     * Created anew on each avatar save in updateHeadIconAndUserInfo, and null until the first one.
     */
    private Handler handler = null;
    /**
     * Holds the cropped image file from onCropOk; updateHeadIconAndUserInfo uploads this path.
     */
    private File mFile;
    /**
     * Chooses the save path in saveUserInfo: true means the avatar is uploaded before the profile
     * fields.
     */
    private boolean isHeadIconChange = false;
    private Dialog mExitConfirmDialog;
    private CropImage mCropImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_1_modify_data);
        this.context = this;

        // Must be assigned before refreshImageView, which reads the user through it.
        mUserModule = UserModule.getInstance();
        initView();
        // Runs after initView because it loads into mAvatarIcon, which initView looks up.
        refreshImageView();
    }

    private void initView() {
        mCropImage = new CropImage(this);
        findViewById(R.id.rl_1_modify_data_return).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mRlUserIcon = (RelativeLayout) findViewById(R.id.rl_1_modify_data_icon);
        mRlUserName = (RelativeLayout) findViewById(R.id.rl_1_modify_data_name);
        mRlUserSex = (RelativeLayout) findViewById(R.id.rl_1_modify_data_sex);
        mTextUserSex = (TextView) findViewById(R.id.tv_1_modify_data_sex);
        mEtNickname = (TextView) findViewById(R.id.tv_1_modify_data_name);
        mAvatarIcon = (ImageView) findViewById(R.id.iv_1_user_info_head);
        mRlTvAge = (RelativeLayout) findViewById(R.id.rl_1_modify_data_age);
        mTvAge = (TextView) findViewById(R.id.tv_1_user_info_age);
        mSaveBtn = (RelativeLayout) findViewById(R.id.rl_1_modify_data_save);
        mLinearLayout = (LinearLayout) findViewById(R.id.ll_1_user_info);
        setListener();

        // The form is filled from the locally stored user, not from a server request.
        User user = new SPUserManager(this).getUser();

        mEtNickname.setText(user.getNickname());
        // The age is stored as text here, and showSetAgeDlg and updateUserInfo parse it back with
        // Integer.parseInt, so mTvAge must only ever hold digits.
        mTvAge.setText("" + user.getAge());

        mTextUserSex.setText(user.getSex() == SEX_MAN ? "男" : "女");
        sex = user.getSex() == SEX_MAN ? SEX_MAN : SEX_WOMAN;

        Log.d("UpdateUserInfoActivity", "name=" + user.getNickname() + "age=" + user.getAge() + "sex=" + user.getSex());
        // The watcher is added after the nickname was set from storage, so loading the stored name
        // does not count as a modification.
        mEtNickname.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                mModify++;
                String editnickname = mEtNickname.getText().toString();
                // The filtered text is cut to 9 characters; for example, a 12-character filtered
                // nickname keeps only its first 9.
                String nicknameFilter = UiUtil.stringFilter(editnickname);
                if (nicknameFilter.length() > 9) {
                    nicknameFilter = nicknameFilter.substring(0, 9);
                }
                // setText is called only when filtering changed something. The nested
                // onTextChanged that setText fires sees equal strings and stops, so the loop ends
                // after one extra pass, which still adds one to mModify.
                if (!editnickname.equals(nicknameFilter)) {
                    mEtNickname.setText(nicknameFilter);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    /**
     * Opens a nickname editor that reuses the cost-entry dialog layout; isOutDissmiss decides
     * whether back or an outside tap can close it.
     */
    public void setUserName(boolean isOutDissmiss) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        //得到InputMethodManager的实例
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        final AlertDialog nicknameDialog = new AlertDialog.Builder(this).create();
        nicknameDialog.setCancelable(isOutDissmiss);
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own content when shown and would overwrite a layout set earlier.
        nicknameDialog.show();
        Window window = nicknameDialog.getWindow();
        // AlertDialog sets this flag when it has no text input of its own; clearing it lets the
        // EditText in the custom layout bring up the keyboard.
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        window.setContentView(R.layout.sub_popwindow_select_consult_cost);
        TextView titleTextView = (TextView) window.findViewById(R.id.tv_title);
        final Button okBtn = (Button) window.findViewById(R.id.btn_save_consult_cost);
        Button cancelBtn = (Button) window.findViewById(R.id.btn_save_consult_cancel);
        titleTextView.setText("修改昵称");
        final EditText customCost = (EditText) window.findViewById(R.id.et_custom_cost);
        // Pre-fills the editor with the current nickname so the user edits it rather than retyping
        // it.
        customCost.setText(mEtNickname.getText().toString().trim());

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                nicknameDialog.dismiss();
            }
        });
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (customCost.getText().toString().trim() != null) {
                    // Writing into mEtNickname fires its TextWatcher, so the character filter and
                    // the 9-character cut apply to text entered here too.
                    mEtNickname.setText(customCost.getText().toString().trim());
                }
                nicknameDialog.dismiss();
            }
        });
    }

    private void setListener() {
        // One listener instance serves all six rows and tells them apart by view id.
        ViewOnclickListener viewOnclickListener = new ViewOnclickListener();
        mRlUserIcon.setOnClickListener(viewOnclickListener);
        mRlTvAge.setOnClickListener(viewOnclickListener);
        mSaveBtn.setOnClickListener(viewOnclickListener);
        // Tapping the background layout only hides the keyboard.
        mLinearLayout.setOnClickListener(viewOnclickListener);
        mRlUserName.setOnClickListener(viewOnclickListener);
        mRlUserSex.setOnClickListener(viewOnclickListener);
    }

    public void hideSoftInputFromWindow(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    private class ViewOnclickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (R.id.rl_1_modify_data_icon == v.getId()) {
                hideSoftInputFromWindow(v);
                onIconClick(mAvatarIcon);
            } else if (R.id.rl_1_modify_data_sex == v.getId()) {
                // The counter rises when the dialog opens, before any choice is made, so
                // cancelling it still counts as a change.
                mModify++;
                getSexDialog().show();
            } else if (R.id.rl_1_modify_data_name == v.getId()) {
                mModify++;
                setUserName(true);
            } else if (R.id.rl_1_modify_data_age == v.getId()) {
                hideSoftInputFromWindow(v);
                mModify++;
                showSetAgeDlg(context);
            } else if (R.id.rl_1_modify_data_save == v.getId()) {
                hideSoftInputFromWindow(v);
                onCompleteClick(mSaveBtn);
            } else if (R.id.ll_1_user_info == v.getId()) {
                hideSoftInputFromWindow(v);
            }
        }
    }

    /**
     * Runs only when the module's user has a non-empty avatar URL; the image itself is loaded from
     * the URL held by SPUserManager. The placeholder is shown until Picasso finishes.
     */
    public void refreshImageView() {
        String avatarUrl = mUserModule.getUser().getAvatarUrl();
        if (avatarUrl != null && !avatarUrl.equals("")) {
            SPUserManager spUserManager = new SPUserManager(this);
            Picasso.with(this)
                    .load(spUserManager.getAvatarUrl())
                    .placeholder(R.drawable.drw_1_touxiang)
                    .noFade()
                    .into(mAvatarIcon);
        }
    }

    // 选择后单位中有返回按钮
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * 选择年龄的方框
     *
     * @param context 上下文
     */
    private void showSetAgeDlg(Context context) {
        // Like the nickname dialog, this one is shown before setContentView so that the custom
        // layout is not replaced by AlertDialog's own.
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        Window window = dialog.getWindow();
        dialog.show();
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        window.setContentView(R.layout.dialog);
        final CustomNumberPicker selectAge = (CustomNumberPicker) window.findViewById(R.id.pc_dlg_set_age);
        TextView btnOk = (TextView) window.findViewById(R.id.btn_dlg_set_age_custom_ok);
        TextView btnCancel = (TextView) window.findViewById(R.id.btn_dlg_set_age_custom_cancel);
        // Limits the selectable age to 1 through 120.
        selectAge.setMaxValue(120);
        selectAge.setMinValue(1);
        if (mTvAge != null) {
            // Starts the picker at the age currently displayed, parsed from the text set in
            // initView or by an earlier OK.
            selectAge.setValue(Integer.parseInt(mTvAge.getText().toString()));
        } else {
            selectAge.setValue(1);
        }
        // Blocks focus to the picker's inner text field, so values are chosen by scrolling and no
        // keyboard opens for typing.
        selectAge.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        selectAge.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                mAge = newVal;
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel leaves mTvAge unchanged.
                dialog.cancel();
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen age goes back into mTvAge as text, which is the only place
                // updateUserInfo reads the age from.
                mTvAge.setText(selectAge.getValue() + "");
                dialog.dismiss();
            }
        });
    }

    /**
     * The crop listener is set again on every tap and replaces the previous one, so only the
     * latest listener receives the crop result.
     */
    public void onIconClick(View view) {
        getPhotoDialog().show();
        mCropImage.setCropListener(new CropImage.OnCropImageListener() {
            @Override
            public void onCropOk(File file) {
                // A successful crop marks the avatar as changed, previews the decoded bitmap right
                // away and keeps the file for upload at save time.
                mModify++;
                isHeadIconChange = true;
                Ln.d("onCropOk:" + file.getPath());
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
                mAvatarIcon.setImageBitmap(bitmap);
                mFile = file;

            }

            @Override
            public void onCancel() {
                // Cancelling a crop leaves mFile, the preview and the flags as they were.
                Ln.d("onCancel");
            }
        });

    }

    public void onCompleteClick(View view) {
        saveUserInfo();
    }

    /**
     * 点击提交键，保存用户信息，然后退出当前页。
     */
    public void saveUserInfo() {
        // No edit action recorded since the screen opened or since the last successful save, so
        // nothing is sent.
        if (mModify == 0) {
            ToastUtil.showToast(this, "您的信息没有变动");
        } else {
            if (isHeadIconChange) {
                updateHeadIconAndUserInfo();
            } else {
                updateUserInfo();
            }
        }
    }

    public void updateHeadIconAndUserInfo() {
        String nickname = mEtNickname.getText().toString().trim();
        // The nickname is checked before any upload, so an empty nickname never starts an avatar
        // upload.
        if (nickname.isEmpty()) {
            ToastUtil.showToast(this, getResources().getString(R.string.nickname_can_not_null));
        } else {
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setMessage("上传中");
            // The progress dialog cannot be dismissed by the user; only the ok or err messages
            // close it.
            progressDialog.setCancelable(false);
            // A Handler created without a Looper argument is bound to the creating thread's
            // Looper, so upload callbacks post here and the dialog is updated on that thread. A
            // message code of -1 shows the dialog, -2 closes it and refreshes the avatar, -3
            // closes it, and any other value is a percentage.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == uploadOk) {
                        progressDialog.dismiss();
                        refreshImageView();
                    } else if (msg.what == uploadStart) {
                        progressDialog.show();
                        progressDialog.setMax(100);
                    } else if (msg.what == uploadErr) {
                        progressDialog.dismiss();
                    } else {
                        progressDialog.setProgress(msg.what);
                        Ln.d("Progress:" + msg.what);
                    }
                }
            };
            // Showing the dialog goes through the Handler queue like every other update, so it
            // happens before progress messages queued later.
            handler.sendEmptyMessage(uploadStart);
            mUserModule.uploadAvatarImage(mFile.getPath(), new FileUploader.FileUploadListener() {
                @Override
                public void uploadSuccess(String url) {
                    mUserModule.updateAvatarUrl(url, new UserModule.OnPostListener<Boolean>() {
                        @Override
                        public void onSuccess(Boolean data) {
                            // The local crop file is deleted once the account has the new avatar.
                            mFile.delete();
                            // The avatar URL is stored before the profile fields. If
                            // updateUserInfo then fails, the new avatar stays and a second save
                            // sends only the profile fields.
                            isHeadIconChange = false;
                            // The dialog is closed before the profile request starts;
                            // updateUserInfo then reports its own result by toast.
                            handler.sendEmptyMessage(uploadOk);
                            updateUserInfo();
                        }

                        @Override
                        public void onFailure(String error) {
                            Ln.e("upload pic error:" + error);
                            ToastUtil.showToast(getApplicationContext(), "上传图片失败：" + UiUtil.getErrorReason(error));
                            // Closes the progress dialog. isHeadIconChange stays true, so the next
                            // save tries the upload again.
                            handler.sendEmptyMessage(uploadErr);
                        }
                    });
                }

                @Override
                public void uploadProgress(int cur, int total) {
                    // Converts bytes sent into a whole percentage: for example, cur 512 of total
                    // 2048 gives 0.25, sent as 25.
                    float rate = (float) cur / (float) total;
                    handler.sendEmptyMessage((int) (rate * 100));
                    Log.d("modify", "mModify=" + mModify);
                    mModify++;
                }

                @Override
                public void uploadException(String error) {
                    Ln.e("upload pic error:" + error);
                    // Closes the progress dialog; the avatar flag and file stay as they were, so a
                    // later save can retry.
                    handler.sendEmptyMessage(uploadErr);
                    ToastUtil.showToast(getApplicationContext(), "上传图片失败：" + UiUtil.getErrorReason(error));
                }
            });
        }
    }

    public void updateUserInfo() {
        String nickname = mEtNickname.getText().toString().trim();
        // Repeated here because the direct save path reaches this method without passing through
        // updateHeadIconAndUserInfo.
        if (nickname.isEmpty()) {
            ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.nickname_can_not_null));
        } else {
            final int age = Integer.parseInt(mTvAge.getText().toString());
            // The stored user serves as the base, so every field except nickname, sex and age is
            // sent unchanged.
            final User user = new SPUserManager(getApplicationContext()).getUser();
            user.setNickname(nickname);
            user.setSex(sex);
            user.setAge(age);
            // The profile is sent only after the server reports the nickname as free; if it is
            // taken, a toast is shown and nothing is updated.
            UserModule.getInstance().isNicknameExist(nickname, new UserModule.OnPostListener<Boolean>() {
                @Override
                public void onSuccess(Boolean data) {
                    if (data) {
                        ToastUtil.showToast(getApplicationContext(), getResources().getString(R.string.nickname_is_exist));
                    } else {
                        UserModule.getInstance().updateUserInfo(user, new UserModule.OnPostListener<Boolean>() {
                            @Override
                            public void onSuccess(Boolean data) {
                                ToastUtil.showToast(getApplicationContext(), "修改信息成功");
                                // Resetting the counter and flag keeps the state consistent before
                                // finish, and prevents a later back press from asking to discard
                                // changes.
                                mModify = 0;
                                isHeadIconChange = false;
                                finish();
                            }

                            @Override
                            public void onFailure(String error) {
                                ToastUtil.showToast(getApplicationContext(), "修改信息失败:" + UiUtil.getErrorReason(error));
                            }
                        });
                    }
                }

                @Override
                public void onFailure(String error) {
                    ToastUtil.showToast(getApplicationContext(), "修改信息失败:" + UiUtil.getErrorReason(error));
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Camera and gallery results go to the crop helper, which ends in the onCropOk or onCancel
        // callback set in onIconClick.
        mCropImage.onActivityResult(requestCode, resultCode, data);
    }

    public Dialog getPhotoDialog() {
        final String[] items = {"拍照", "相册选择"};
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择图片");
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) { //item是被选中项的位置
                // Position 0 is the camera entry, and any other position opens the gallery.
                if (item == 0) {
                    File profilePhotoFile = new File(""); // 拍照照片的保存位置
                    mCropImage.takePicture(Uri.fromFile(profilePhotoFile));
                } else {
                    mCropImage.openGallery();
                }
            }
        });
        return builder.create();
    }

    public Dialog getSexDialog() {
        final String[] items = {"男", "女"};
        ArrayAdapter<String> adapterSex = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, items);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择性别");
        builder.setAdapter(adapterSex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) { //item是被选中项的位置
                // Position 0 maps to SEX_MAN and any other position to SEX_WOMAN, matching the
                // labels in items.
                if (item == 0) {
                    mTextUserSex.setText("男");
                    sex = SEX_MAN;
                } else {
                    mTextUserSex.setText("女");
                    sex = SEX_WOMAN;
                }
            }
        });
        return builder.create();
    }

    @Override
    public void onBackPressed() {
        // With recorded edits, back asks for confirmation through a dialog built once and reused;
        // "是" finishes and discards the edits, and "否" only closes the dialog.
        if (mModify > 0) {
            if (mExitConfirmDialog == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");
                builder.setMessage("是否放弃修改？");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                mExitConfirmDialog = builder.create();
            }
            if (mExitConfirmDialog.isShowing()) {
                mExitConfirmDialog.dismiss();
            } else {
                mExitConfirmDialog.show();
            }
        } else {
            // With no recorded edits the activity finishes directly, without calling the
            // superclass method.
            finish();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause under the same page name, so each visible period counts
        // as one page view.
        MobclickAgent.onPageStart("修改资料");
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("修改资料");
        MobclickAgent.onPause(this);
    }
}
