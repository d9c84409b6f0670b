/*
 * These tests check the share popup of the main screen: the message it builds from the cached
 * indoor reading, the send intent for each target, and what happens when a target's app is
 * missing. setUp logs in, builds MainActivity and stops polling at once, so the reading that
 * reading() writes into SPManager is the one the popup uses. The message is read from
 * CustomShareDialog's private mText by reflection. Packages are registered through Robolectric's
 * package manager shadow, so the popup's install checks find them.
 */
package com.valnofen.kt03.view;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.PopupWindow;

import com.valnofen.kt03.R;
import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.Home;
import com.valnofen.kt03.activity.MainActivity;
import com.valnofen.kt03.business.codelibrary.db.SPManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing the indoor readings from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class CustomShareDialogTest {
    private static final long WAIT = 15000;
    private Application app;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Home.start("HomeWiFi");
        Home.logInWithDevice(StandIn.HOST);
        app = RuntimeEnvironment.getApplication();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Polling stops right after setup so that no live reading can overwrite the one each test
        // caches.
        Home.stopPolling();
    }

    @After
    public void tearDown() throws Exception {
        Home.stopPolling();
    }

    /**
     * Humidity 45 and temperature 25.5 are fixed; the other six values come from the arguments as
     * JSON strings.
     */
    private static void reading(String pm25, String formadehyde, String voc, String co2, String noise, String iaq) {
        SPManager.getInstance().setKT03AirIndex("{\"co2\":\"" + co2 + "\",\"formadehyde\":\"" + formadehyde + "\",\"humidity\":\"45\",\"noise\":\""
                + noise + "\",\"voc\":\"" + voc + "\",\"temperature\":\"25.5\",\"pm25\":\"" + pm25 + "\",\"iaq\":\"" + iaq + "\"}");
    }

    private PopupWindow share() {
        main.findViewById(R.id.rl_1_indoor_share).performClick();
        // The popup is taken as the application's latest popup window and must be a showing
        // CustomShareDialog.
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup instanceof CustomShareDialog && popup.isShowing());
        return popup;
    }

    private static String text(PopupWindow popup) throws Exception {
        // The private field is looked up by name, so renaming mText in CustomShareDialog breaks
        // this helper.
        Field text = CustomShareDialog.class.getDeclaredField("mText");
        text.setAccessible(true);
        return (String) text.get(popup);
    }

    /**
     * Only packageName is filled in, which is all the install checks here need.
     */
    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Taps a target and answers the image file it handed to the share app's package. */
    private File shareTo(int target, String packageName) {
        PopupWindow popup = share();
        // Each call opens a new popup; a tap on a target must close it.
        popup.getContentView().findViewById(target).performClick();
        assertFalse(popup.isShowing());
        Intent[] sent = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled for; the wait is needed
        // because the intent is not checked at once.
        assertTrue(StandIn.await(() -> (sent[0] = shadowOf(app).getNextStartedActivity()) != null, WAIT));
        assertEquals(Intent.ACTION_SEND, sent[0].getAction());
        assertEquals(packageName, sent[0].getPackage());
        // The image is located through the path of the EXTRA_STREAM Uri, and the callers require
        // it to be an existing file.
        return new File(((Uri) sent[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
    }

    /** Under the native graphics that the README's start uses. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theScreenshotGoesToEachShareApp() throws Exception {
        // These values give 良 and add no over-limit entry, so the message has only its opening and
        // its closing part.
        reading("35", "0.03", "1", "650", "2", "0.8");
        assertEquals("室内空气指数: 综合空气质量(良),点击查看详情", text(share()));
        // Both the first and second targets send to the same package, so three installs cover all
        // four targets.
        install("com.tencent.mm");
        install("com.sina.weibo");
        install("com.tencent.mobileqq");
        assertTrue(shareTo(R.id.ll_1_share_weixin, "com.tencent.mm").isFile());
        assertTrue(shareTo(R.id.ll_1_share_pengyouquan, "com.tencent.mm").isFile());
        assertTrue(shareTo(R.id.ll_1_share_weibo, "com.sina.weibo").isFile());
        assertTrue(shareTo(R.id.ll_1_share_qq, "com.tencent.mobileqq").isFile());
    }

    @Test
    public void eachReadingOverItsLimitAddsItsEntry() throws Exception {
        // Each value is just over its limit, so all five entries are added in this order, and iaq
        // 3.5 gives 差.
        reading("151", "0.13", "2", "1001", "4", "3.5");
        assertEquals("室内空气指数: 综合空气质量(差),其中PM2.5(超标),甲醛(超标),VOC(超标),CO2(超标),噪音(超标),点击查看详情", text(share()));
        // These values add no entry, so PM2.5 150, formaldehyde 0.125 and CO2 1000 count as within
        // their limits; iaq 1.5 gives 中.
        reading("150", "0.125", "1", "1000", "3", "1.5");
        assertEquals("室内空气指数: 综合空气质量(中),点击查看详情", text(share()));
    }

    @Test
    public void weChatOrWeiboNotInstalledIsToldAndThePopupStays() {
        // No package is installed here, so every tap below is refused with a toast.
        reading("35", "0.03", "1", "650", "2", "0.8");
        PopupWindow popup = share();
        popup.getContentView().findViewById(R.id.ll_1_share_weixin).performClick();
        assertEquals("您没有安装微信", ShadowToast.getTextOfLatestToast());
        popup.getContentView().findViewById(R.id.ll_1_share_pengyouquan).performClick();
        assertEquals("您没有安装微信", ShadowToast.getTextOfLatestToast());
        // The reset makes the next assertion prove that a new toast came from the weibo tap.
        ShadowToast.reset();
        popup.getContentView().findViewById(R.id.ll_1_share_weibo).performClick();
        assertEquals("您没有安装微博", ShadowToast.getTextOfLatestToast());
        // After the refusals the popup is still showing and no activity was started.
        assertTrue(popup.isShowing());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Tapping the bg view closes the popup.
        popup.getContentView().findViewById(R.id.bg).performClick();
        assertFalse(popup.isShowing());
    }
}
