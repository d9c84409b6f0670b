package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 25: modify the personal data. */
@RunWith(RobolectricTestRunner.class)
public class ModifyDataActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
        AccountAndHelp.logIn("test", "123456");
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The phone's media scanner, which the platform asks before it hands a file:// output to the camera. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static void picture(File file) throws Exception {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        image.setRGB(200, 150, 0xff0000);
        ImageIO.write(image, "png", file);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void enterNickname(ModifyDataActivity screen, String nickname) {
        screen.findViewById(R.id.rl_1_modify_data_name).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("修改昵称", ((TextView) dialog.findViewById(R.id.tv_title)).getText().toString());
        ((EditText) dialog.findViewById(R.id.et_custom_cost)).setText(nickname);
        dialog.findViewById(R.id.btn_save_consult_cost).performClick();
    }

    @Test
    public void editAllFieldsWithCameraAvatarThenSeeThemBack() throws Exception {
        ActivityController<PersonalCenterActivity> centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().pause();
        ModifyDataActivity screen = Robolectric.buildActivity(ModifyDataActivity.class).setup().get();
        assertEquals("小明", text(screen, R.id.tv_1_modify_data_name));
        assertEquals("30", text(screen, R.id.tv_1_user_info_age));
        assertEquals("男", text(screen, R.id.tv_1_modify_data_sex));

        // filtered to letters, digits and Chinese characters, then cut to 9
        enterNickname(screen, "阿明 Li!2024abc");
        assertEquals("阿明Li2024a", text(screen, R.id.tv_1_modify_data_name));
        screen.findViewById(R.id.rl_1_modify_data_sex).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("女", text(screen, R.id.tv_1_modify_data_sex));
        screen.findViewById(R.id.rl_1_modify_data_age).performClick();
        AlertDialog ageDialog = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker picker = (NumberPicker) ageDialog.findViewById(R.id.pc_dlg_set_age);
        assertEquals(1, picker.getMinValue());
        assertEquals(120, picker.getMaxValue());
        assertEquals(30, picker.getValue());
        picker.setValue(45);
        ageDialog.findViewById(R.id.btn_dlg_set_age_custom_ok).performClick();
        assertEquals("45", text(screen, R.id.tv_1_user_info_age));

        // avatar from the camera: the camera writes its photo where it is told, the crop becomes the preview
        screen.findViewById(R.id.rl_1_modify_data_icon).performClick();
        AlertDialog photo = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("选择图片", shadowOf(photo).getTitle().toString());
        shadowOf(photo).clickOnItem(0);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        picture(new File(output.getPath()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        ImageView preview = (ImageView) screen.findViewById(R.id.iv_1_user_info_head);
        assertTrue(preview.getDrawable() instanceof BitmapDrawable);

        screen.findViewById(R.id.rl_1_modify_data_save).performClick();
        assertTrue(AccountAndHelp.toast("修改信息成功"));
        assertTrue(screen.isFinishing());
        String state = StandIn.state();
        assertTrue(state, state.contains("\"nickname\":\"阿明Li2024a\",\"avatarUrl\":\"" + StandIn.CLOUD + "/avatar/avatar-test-1.png\",\"sex\":2,\"age\":45"));
        BufferedImage uploaded = ImageIO.read(new URL(StandIn.CLOUD + "/avatar/avatar-test-1.png"));
        assertEquals(300, uploaded.getWidth());
        assertEquals(300, uploaded.getHeight());

        // back in the personal centre: the new nickname and the uploaded avatar
        centre.resume();
        assertEquals("阿明Li2024a", text(centre.get(), R.id.tv_1_personal_center_name));
        ImageView avatar = (ImageView) centre.get().findViewById(R.id.ci_1_personal_center_icon);
        assertTrue(StandIn.await(() -> avatar.getDrawable() instanceof BitmapDrawable, AccountAndHelp.WAIT));

        // after a restart the account comes back from the stand-in with the saved values
        UserModule.getInstance().logout();
        AccountAndHelp.logIn("test", "123456");
        ModifyDataActivity again = Robolectric.buildActivity(ModifyDataActivity.class).setup().get();
        assertEquals("阿明Li2024a", text(again, R.id.tv_1_modify_data_name));
        assertEquals("女", text(again, R.id.tv_1_modify_data_sex));
        assertEquals("45", text(again, R.id.tv_1_user_info_age));
    }

    @Test
    public void galleryAvatarCancelledChangesNothingAndARefusedUploadIsShown() throws Exception {
        ModifyDataActivity screen = Robolectric.buildActivity(ModifyDataActivity.class).setup().get();
        screen.findViewById(R.id.rl_1_modify_data_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_CANCELED, null);
        screen.findViewById(R.id.rl_1_modify_data_save).performClick();
        assertTrue(AccountAndHelp.toast("您的信息没有变动"));

        screen.findViewById(R.id.rl_1_modify_data_icon).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        File picked = new File(app.getCacheDir(), "picked.png");
        picture(picked);
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(((ImageView) screen.findViewById(R.id.iv_1_user_info_head)).getDrawable() instanceof BitmapDrawable);
        new SPUserManager(app).setToken("tk-expired");
        screen.findViewById(R.id.rl_1_modify_data_save).performClick();
        assertTrue(AccountAndHelp.toast("上传图片失败：token无效"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void nothingChangedEmptyOrTakenNicknameAreRefusedAndBackAsks() throws Exception {
        ModifyDataActivity screen = Robolectric.buildActivity(ModifyDataActivity.class).setup().get();
        screen.findViewById(R.id.rl_1_modify_data_save).performClick();
        assertTrue(AccountAndHelp.toast("您的信息没有变动"));

        enterNickname(screen, "  ");
        screen.findViewById(R.id.rl_1_modify_data_save).performClick();
        assertTrue(AccountAndHelp.toast("昵称不能为空"));

        enterNickname(screen, "小红");
        screen.findViewById(R.id.rl_1_modify_data_save).performClick();
        assertTrue(AccountAndHelp.toast("昵称已存在"));
        assertFalse(screen.isFinishing());
        assertTrue(StandIn.state().contains("\"nickname\":\"小明\""));

        screen.findViewById(R.id.rl_1_modify_data_return).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否放弃修改？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(screen::isFinishing, AccountAndHelp.WAIT));
    }
}
