/*
 * Logs in, opens contact us from MainActivity's side menu and checks that the tv_version label
 * reads version 1.0.4. next fails if another screen was started first.
 */
package com.valnofen.kt03.activity;

import com.valnofen.kt03.StandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;

/** Contact us, from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class ContactUsActivityTest extends AccountAndHelp {

    @Test
    public void sideMenuContactUsShowsTheVersion() {
        StandIn.logIn("test", "123456");
        click(openMain(), rl_1_home_menu_contact_us);
        assertEquals("版本 1.0.4", text(next(ContactUsActivity.class), tv_version));
    }
}
