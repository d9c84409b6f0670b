/*
 * Tests the app-upgrade offer. On Wi-Fi, opening MainActivity shows the new-version dialog, and
 * its positive button starts a view intent for the 1.0.5 download. With StandIn's app version code
 * set to 7, the menu row only shows the up-to-date toast. On mobile data, only the menu's check
 * reaches StandIn. Every test logs in before it uses the base class's openMain.
 */
package com.valnofen.kt03.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.valnofen.kt03.StandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** App upgrade, automatic (MainActivity, on Wi-Fi only) and from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class AppUpgradeTest extends AccountAndHelp {

    @Before
    public void setUp() {
        StandIn.logIn("test", "123456");
    }

    /** The app's upgrade offer (MainActivity may offer new firmware too). */
    private static AlertDialog awaitUpgradeDialog() {
        // A one-element array lets the lambda hand back the dialog it found, because lambdas can
        // only capture effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        assertTrue(StandIn.await(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                // Matches on the title because MainActivity may also show a firmware offer; if
                // several dialogs match, the last shown one wins.
                if (d instanceof AlertDialog && d.isShowing()
                        && "发现新版本".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                    found[0] = (AlertDialog) d;
                }
            }
            return found[0] != null;
        }, WAIT));
        return found[0];
    }

    @Test
    public void newerAppOnWifiOffersTheDialogThatOpensItsDownloadUrl() {
        openMain();
        AlertDialog offer = awaitUpgradeDialog();
        assertEquals("发现新版本1.0.5，是否立即更新？", shadowOf(offer).getMessage().toString());
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close after the click before it reads the started intents.
        assertTrue(StandIn.await(() -> !offer.isShowing(), WAIT));
        Intent next;
        // Skips any screens started before the first ACTION_VIEW intent, which is the one that
        // carries the download URL.
        do {
            next = shadowOf(app).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(next.getAction()));
        assertEquals(StandIn.CLOUD + "/download/kt03-1.0.5.apk", next.getDataString());
    }

    @Test
    public void noneNewerAskedFromTheMenuSaysUpToDate() throws Exception {
        // StandIn then reports version code 7, so the menu check is expected to find nothing
        // newer.
        StandIn.get("/stand-in/set?appVersionCode=7");
        click(openMain(), rl_1_home_menu_app_upgrade);
        assertTrue(toast("当前已是最新版本"));
    }

    @Test
    public void automaticCheckRunsOnWifiOnly() throws Exception {
        mobileData();
        MainActivity main = openMain();
        // the menu's check answers; the automatic one would have asked the stand-in before it
        click(main, rl_1_home_menu_app_upgrade);
        awaitUpgradeDialog();
        // A count of exactly one means that MainActivity's start on mobile data sent no check. The
        // trailing comma stops a count such as 10 from matching.
        assertTrue(StandIn.state().contains("\"appChecks\":1,"));
    }
}
