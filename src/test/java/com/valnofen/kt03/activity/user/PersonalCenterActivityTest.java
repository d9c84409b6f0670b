/*
 * Checks the personal centre through AccountAndHelp's helpers: the side-menu avatar opens it with
 * the user's nickname and a placeholder avatar, its two rows open the password and profile
 * screens, and the password row is hidden when the stored login mode is not the native one.
 */
package com.valnofen.kt03.activity.user;

import com.valnofen.kt03.StandIn;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.usermodule.business.dao.SPUserManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;

/** The personal centre. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest extends AccountAndHelp {

    @Test
    public void sideMenuAvatarOpensTheCentreWithNicknameAndItsRows() {
        StandIn.logIn("test", "123456");
        click(openMain(), ci_1_home_menu_icon);
        PersonalCenterActivity centre = next(PersonalCenterActivity.class);
        assertEquals("小明", text(centre, tv_1_personal_center_name));
        // no avatar yet: the placeholder (ModifyDataActivityTest sees an uploaded one here)
        assertFalse(((ImageView) centre.findViewById(ci_1_personal_center_icon)).getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, centre.findViewById(rl_1_personal_center_modify_passwords).getVisibility());
        // next returns the screen started by the preceding click, so each row is checked by the
        // activity it starts.
        click(centre, rl_1_personal_center_modify_passwords);
        next(UpdatePasswordActivity2.class);
        click(centre, rl_1_personal_center_modify_data);
        next(ModifyDataActivity.class);
    }

    @Test
    public void changePasswordRowOnlyForNativeLogin() {
        StandIn.logIn("test", "123456");
        // Written after logIn and before the centre is built, since the row's visibility is read
        // right after setup.
        new SPUserManager(app).setLoginMode("qq");
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        assertEquals(View.GONE, centre.findViewById(rl_1_personal_center_modify_passwords).getVisibility());
    }
}
