/*
 * Robolectric tests of ModifyDataActivity with "test" logged in: the nickname dialog, the sex
 * list, the age picker, and an avatar from camera or gallery, saved to StandIn. MediaScanner is
 * registered at MediaStore.AUTHORITY so the camera path has a provider to answer it. The tests
 * check what the screen shows, the state StandIn keeps, the uploaded image and what comes back
 * after logging in again.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.business.UserModule;
import com.valnofen.usermodule.business.dao.SPUserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;

import javax.imageio.ImageIO;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Modify the personal data. */
@RunWith(RobolectricTestRunner.class)
public class ModifyDataActivityTest extends AccountAndHelp {

    /** The phone's media scanner: the platform asks it before a file:// output goes to the camera. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Answers every call with a Bundle whose EXTRA_STREAM is the file Uri of the given path;
         * the other provider methods do nothing.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        StandIn.logIn("test", "123456");
        // Registered under the MediaStore authority so the platform's calls reach MediaScanner.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /**
     * Writes a blank 400x300 PNG, used as both the camera photo and the gallery pick; the upload
     * is later checked to be 300x300.
     */
    private static void picture(File file) throws Exception {
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private static ModifyDataActivity open() {
        return Robolectric.buildActivity(ModifyDataActivity.class).setup().get();
    }

    /**
     * Clicks a row and returns the dialog that click opened.
     */
    private static AlertDialog dialogOf(Activity screen, int row) {
        click(screen, row);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Types into the dialog's et_custom_cost field and confirms with btn_save_consult_cost.
     */
    private static void enterNickname(ModifyDataActivity screen, String nickname) {
        AlertDialog dialog = dialogOf(screen, rl_1_modify_data_name);
        ((EditText) dialog.findViewById(et_custom_cost)).setText(nickname);
        dialog.findViewById(btn_save_consult_cost).performClick();
    }

    /**
     * True once a bitmap is shown in the ImageView.
     */
    private static boolean hasPicture(Activity screen, int id) {
        return ((ImageView) screen.findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void editAllFieldsWithCameraAvatarThenSeeThemBack() throws Exception {
        // The personal centre is left paused so it can be resumed after the save and show the new
        // data.
        ActivityController<PersonalCenterActivity> centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().pause();
        ModifyDataActivity screen = open();
        assertEquals("小明", text(screen, tv_1_modify_data_name));
        assertEquals("30", text(screen, tv_1_user_info_age));
        assertEquals("男", text(screen, tv_1_modify_data_sex));

        // filtered to letters, digits and Chinese characters, then cut to 9
        enterNickname(screen, "阿明 Li!2024abc");
        // "阿明 Li!2024abc" loses the space and '!' to become "阿明Li2024abc" (12 characters), then is
        // cut to the first 9, "阿明Li2024a".
        assertEquals("阿明Li2024a", text(screen, tv_1_modify_data_name));
        // The second sex item is saved as sex 2.
        shadowOf(dialogOf(screen, rl_1_modify_data_sex)).clickOnItem(1);
        assertEquals("女", text(screen, tv_1_modify_data_sex));
        AlertDialog ageDialog = dialogOf(screen, rl_1_modify_data_age);
        NumberPicker picker = (NumberPicker) ageDialog.findViewById(pc_dlg_set_age);
        // The age picker runs from 1 to 120; 45 is chosen.
        assertEquals(1, picker.getMinValue());
        assertEquals(120, picker.getMaxValue());
        picker.setValue(45);
        ageDialog.findViewById(btn_dlg_set_age_custom_ok).performClick();
        assertEquals("45", text(screen, tv_1_user_info_age));

        // avatar from the camera: it writes its photo where it is told; the crop is the preview
        shadowOf(dialogOf(screen, rl_1_modify_data_icon)).clickOnItem(0);
        // The photo is written at the EXTRA_OUTPUT path and the result comes back with null data,
        // so the app must read the file it named.
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(hasPicture(screen, iv_1_user_info_head));

        // Saving closes the screen; StandIn holds the nickname, avatar URL, sex and age, and the
        // uploaded avatar is fetched from StandIn.CLOUD to check its size.
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("修改信息成功"));
        assertTrue(screen.isFinishing());
        String avatarUrl = StandIn.CLOUD + "/avatar/avatar-test-1.png";
        assertTrue(StandIn.state().contains("\"nickname\":\"阿明Li2024a\",\"avatarUrl\":\"" + avatarUrl + "\",\"sex\":2,\"age\":45"));
        BufferedImage cropped = ImageIO.read(new URL(avatarUrl));
        assertEquals("300x300", cropped.getWidth() + "x" + cropped.getHeight());

        // back in the personal centre: the new nickname and the uploaded avatar
        centre.resume();
        // The name shows on resume; the avatar loads asynchronously, so it is awaited.
        assertEquals("阿明Li2024a", text(centre.get(), tv_1_personal_center_name));
        assertTrue(StandIn.await(() -> hasPicture(centre.get(), ci_1_personal_center_icon), WAIT));

        // logged in again (as after a restart): the saved values come back from the stand-in
        UserModule.getInstance().logout();
        StandIn.logIn("test", "123456");
        ModifyDataActivity again = open();
        assertEquals("阿明Li2024a", text(again, tv_1_modify_data_name));
        assertEquals("女", text(again, tv_1_modify_data_sex));
        assertEquals("45", text(again, tv_1_user_info_age));
    }

    @Test
    public void savingOnlyANewAgeKeepsTheShownSexAndOwnNickname() throws Exception {
        UserModule.getInstance().logout();
        StandIn.logIn("demo", "654321");
        ModifyDataActivity screen = open();
        AlertDialog age = dialogOf(screen, rl_1_modify_data_age);
        ((NumberPicker) age.findViewById(pc_dlg_set_age)).setValue(26);
        age.findViewById(btn_dlg_set_age_custom_ok).performClick();
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("修改信息成功"));
        assertTrue(StandIn.state().contains("\"nickname\":\"小红\",\"avatarUrl\":null,\"sex\":2,\"age\":26"));
    }

    /**
     * The second icon item starts ACTION_PICK; the picked PNG comes back as a file Uri in the
     * result data.
     */
    private void pickFromGallery(ModifyDataActivity screen) throws Exception {
        shadowOf(dialogOf(screen, rl_1_modify_data_icon)).clickOnItem(1);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        File picked = new File(app.getCacheDir(), "picked.png");
        picture(picked);
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertTrue(hasPicture(screen, iv_1_user_info_head));
    }

    @Test
    public void anAvatarSavedBeforeATakenNicknameIsNotSentAgain() throws Exception {
        ModifyDataActivity screen = open();
        pickFromGallery(screen);
        enterNickname(screen, "小红");
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("昵称已存在"));
        enterNickname(screen, "阿明");
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("修改信息成功"));
        assertTrue(StandIn.state().contains("\"nickname\":\"阿明\",\"avatarUrl\":\"" + StandIn.CLOUD + "/avatar/avatar-test-1.png\""));
    }

    @Test
    public void galleryAvatarWhoseUploadIsRefused() throws Exception {
        ModifyDataActivity screen = open();
        pickFromGallery(screen);
        new SPUserManager(app).setToken("tk-expired");
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("上传图片失败：token无效"));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void nothingChangedEmptyOrTakenNicknameAreRefusedAndBackAsks() throws Exception {
        ModifyDataActivity screen = open();
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("您的信息没有变动"));
        enterNickname(screen, "  ");
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("昵称不能为空"));
        enterNickname(screen, "小红");
        click(screen, rl_1_modify_data_save);
        assertTrue(toast("昵称已存在"));
        assertTrue(StandIn.state().contains("\"nickname\":\"小明\""));

        click(screen, rl_1_modify_data_return);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("是否放弃修改？", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(StandIn.await(screen::isFinishing, WAIT));
    }
}
