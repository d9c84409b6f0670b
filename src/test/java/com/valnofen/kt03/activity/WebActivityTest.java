/*
 * Tests WebActivity, the purchase page. Opened from the menu, it loads its URL with JavaScript
 * enabled and hides the loading view once the page finishes. On a hotspot SSID, the menu refuses
 * the page with a toast. Built directly while offline, it shows the error panel, which reloads the
 * URL when clicked and comes back on a load error. The tests call the page callbacks on the
 * WebViewClient by hand, since Robolectric's WebView loads nothing.
 */
package com.valnofen.kt03.activity;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valnofen.kt03.StandIn;
import com.valnofen.kt03.activity.user.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.valnofen.kt03.R.id.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The purchase page (WebActivity), from the side menu. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest extends AccountAndHelp {
    /**
     * The URL the menu row is expected to pass; the offline test puts it into the intent itself.
     */
    private static final String URL = "http://api.example/pm25/healthyEquipment.html";

    private static int shown(WebActivity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void purchasePageLoadsItsUrl() {
        StandIn.logIn("test", "123456");
        click(openMain(), rl_1_home_menu_purchase_products);
        WebActivity screen = next(WebActivity.class);
        WebView web = (WebView) screen.findViewById(webView);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(View.GONE, shown(screen, lLError));
        // Calling onPageFinished by hand is what ends loading in this test.
        shadowOf(web).getWebViewClient().onPageFinished(web, URL);
        assertEquals(View.GONE, shown(screen, loading));
    }

    @Test
    public void kt03HotspotRefusesThePurchasePage() {
        StandIn.logIn("test", "123456");
        // On this SSID the menu refuses the page, so next is not called, and the assert confirms
        // that nothing was started.
        StandIn.wifi("KT03_A1B2C3");
        click(openMain(), rl_1_home_menu_purchase_products);
        assertTrue(ShadowToast.showedToast("直连模式不支持购买产品"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineOrFailedLoadShowsTheErrorPanelWhichRetries() {
        // Offline before the screen is built, so onCreate shows the error panel instead of
        // loading.
        StandIn.wifi(null);
        WebActivity screen = Robolectric.buildActivity(WebActivity.class,
                new Intent(app, WebActivity.class).putExtra(WebActivity.INTENT_POST_URL, URL)).setup().get();
        WebView web = (WebView) screen.findViewById(webView);
        assertEquals(View.VISIBLE, shown(screen, lLError));
        assertEquals(View.GONE, shown(screen, webView));
        assertEquals(View.GONE, shown(screen, loading));
        // A null last URL shows that no load was tried while offline.
        assertNull(shadowOf(web).getLastLoadedUrl());

        StandIn.wifi("HomeWiFi");
        // Clicking the panel once back on Wi-Fi loads the URL and swaps the panel for the WebView.
        click(screen, lLError);
        assertEquals(URL, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, shown(screen, lLError));
        assertEquals(View.VISIBLE, shown(screen, webView));
        // The four-argument onReceivedError with a host-lookup error brings the panel back.
        shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", URL);
        assertEquals(View.VISIBLE, shown(screen, lLError));
    }
}
