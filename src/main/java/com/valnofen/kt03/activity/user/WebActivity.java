/*
 * Shows a web page whose address arrives in the INTENT_POST_URL extra, with a loading panel and a
 * tap-to-retry error panel. init enables JavaScript, installs MyWebViewClient and loads the page
 * only when Tools reports connectivity; otherwise it swaps in the error panel. MyWebViewClient
 * keeps links to one host inside the WebView and hands any other link to an external app. Back
 * steps through WebView history first, and onResume/onPause report page start and end to
 * MobclickAgent.
 */
package com.valnofen.kt03.activity.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.valnofen.kt03.R;
import com.valnofen.kt03.business.codelibrary.util.Tools;
import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.MobclickAgentJSInterface;

public class WebActivity extends Activity {
    public static final String INTENT_POST_URL = "INTENT_POST_URL";
    private WebView mWebView;
    private Context context;
    private String url;
    private LinearLayout mError,mLoading;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setDisplayShowHomeEnabled(false);
        context=this;
        // Read once here, so each retry in init reloads this same address rather than the page the
        // WebView last navigated to.
        url=getIntent().getStringExtra(INTENT_POST_URL);
        mWebView = (WebView) findViewById(R.id.webView);
        new MobclickAgentJSInterface(this, mWebView, new WebChromeClient());
        mError = (LinearLayout) findViewById(R.id.lLError);
        mLoading= (LinearLayout) findViewById(R.id.loading);
        init();
        // Retry shows the WebView and the loading panel again before re-running init, which falls
        // back to the error panel if there is still no connection.
        mError.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mWebView.setVisibility(View.VISIBLE);
                mError.setVisibility(View.GONE);
                mLoading.setVisibility(View.VISIBLE);
                init();
            }
        });
    }
    public void init(){
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        if (Tools.testConnectivityManager()){
            mWebView.setVisibility(View.VISIBLE);
            mError.setVisibility(View.GONE);
            mWebView.loadUrl(url);
        }else {
            mWebView.setVisibility(View.GONE);
            mError.setVisibility(View.VISIBLE);
            mLoading.setVisibility(View.GONE);
        }
    }
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            //其他地址跳转到本地浏览器
            if ("www.example.com".equals(uri.getHost())) {
                return false;
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                // Returning true tells the WebView not to load the link itself.
                return true;
            }
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            mLoading.setVisibility(View.GONE);
            // The WebView stays visible behind the error panel here, unlike the offline case in
            // init, which hides it.
            mError.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            mLoading.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_web, menu);
        // Returning false keeps the inflated menu from being displayed.
        return false;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        int id = item.getItemId();
        if (id==android.R.id.home) {
            onBackPressed();
        }else{
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back steps through page history while any exists; only when there is none does the key
        // reach the activity and close it.
        if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
        }else{
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so the closing transition uses these animations.
        overridePendingTransition(R.anim.scale_out_in, R.anim.scale_in_out);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same page name is ended in onPause, so each start is matched by an end.
        MobclickAgent.onPageStart("健康装备");
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("健康装备");
        MobclickAgent.onPause(this);
    }
}
