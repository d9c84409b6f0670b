package com.valnofen.kt03.activity.user;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.AccountAndHelp;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.usermodule.business.dao.SPUserManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** Job 24: the personal centre. */
@RunWith(RobolectricTestRunner.class)
public class PersonalCenterActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        StandIn.wifi("HomeWiFi");
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void sideMenuAvatarOpensTheCentreWithNicknameAndItsRows() {
        AccountAndHelp.logIn("test", "123456");
        MainActivity main = AccountAndHelp.openMain("HomeWiFi");
        main.findViewById(R.id.ci_1_home_menu_icon).performClick();
        assertEquals(PersonalCenterActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        assertEquals("小明", ((TextView) centre.findViewById(R.id.tv_1_personal_center_name)).getText().toString());
        // no avatar yet: the placeholder, not a loaded picture
        assertFalse(((ImageView) centre.findViewById(R.id.ci_1_personal_center_icon)).getDrawable() instanceof BitmapDrawable);
        View modifyPasswords = centre.findViewById(R.id.rl_1_personal_center_modify_passwords);
        assertEquals(View.VISIBLE, modifyPasswords.getVisibility());
        modifyPasswords.performClick();
        assertEquals(UpdatePasswordActivity2.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        centre.findViewById(R.id.rl_1_personal_center_modify_data).performClick();
        assertEquals(ModifyDataActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void changePasswordRowOnlyForNativeLogin() {
        AccountAndHelp.logIn("test", "123456");
        new SPUserManager(app).setLoginMode("qq");
        PersonalCenterActivity centre = Robolectric.buildActivity(PersonalCenterActivity.class).setup().get();
        assertEquals(View.GONE, centre.findViewById(R.id.rl_1_personal_center_modify_passwords).getVisibility());
        centre.findViewById(R.id.rl_1_personal_center_return).performClick();
        assertEquals(true, centre.isFinishing());
    }
}
