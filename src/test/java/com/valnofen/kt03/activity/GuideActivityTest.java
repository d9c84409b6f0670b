/*
 * Tests the first-start guide. With the guide flag cleared, MainActivity routes to GuideActivity.
 * The guide ignores back, and its understand button stores the flag, finishes and reopens
 * MainActivity. A second MainActivity then starts no other screen. Set-up uses Home for the
 * process-wide reset and a logged-in device, and tear-down stops KT03Module's polling so it does
 * not carry into other tests.
 */
package com.valnofen.kt03.activity;

import android.app.Application;
import android.content.Intent;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.business.codelibrary.db.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The guide on the first start of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class GuideActivityTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        Home.start("HomeWiFi");
        Home.logInWithDevice(StandIn.HOST);
        // Clears the flag after logInWithDevice has set it, so MainActivity treats this run as a
        // first start.
        SPManager.getInstance().setIsGuide("");
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() throws Exception {
        Home.stopPolling();
    }

    @Test
    public void firstStartShowsTheGuideUntilUnderstood() {
        Robolectric.buildActivity(MainActivity.class).setup();
        Intent guide = shadowOf(app).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());

        GuideActivity screen = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        // Back must leave the guide open; only the understand button closes it.
        screen.onBackPressed();
        assertFalse(screen.isFinishing());
        screen.findViewById(R.id.btn_understand).performClick();
        // The button stores the same "guide" value that AccountAndHelp.openMain and
        // Home.logInWithDevice store.
        assertEquals("guide", SPManager.getInstance().getIsGuide());
        assertTrue(screen.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // A fresh MainActivity with the stored flag starts nothing, so the guide appears only
        // once.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
