/*
 * Shows a service's web page in a WebView, built from a URL, id and type passed as intent extras,
 * and closes at once when the URL is empty or the id is 0. With a logged-in member the page gets
 * serviceId and userId query parameters. A service-info request goes out through PersonalWorker at
 * most once, a flag kept across state saves; refresh reloads the page and retries the request only
 * if it never went out. On destroy it broadcasts quit_service_activity and cancels requests queued
 * under its own tag.
 */
package com.bravano.vvportal.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.R;
import com.bravano.vvportal.tools.BroadcastTool;
import com.bravano.vvportal.tools.UITool;
import com.bravano.vvportal.worker.network.RequestWorker;
import com.bravano.vvportal.worker.uiworker.PersonalWorker;

public class ServiceWebActivity extends Activity implements View.OnClickListener {

    private WebView webView;
    private View btnReturn;
    private View btnRefresh;

    private String url;
    private int id;
    private int serviceType;
    /**
     * Made unique per instance from the creation time, so onDestroy cancels only this screen's
     * requests.
     */
    private String volleyTag;

    /**
     * Set when the service-info request is sent and restored after recreation, so a recreated
     * screen does not send it again.
     */
    private boolean hasSendRequest;

    @Override
    protected void onDestroy() {
        BroadcastTool.sendLocalBroadcast(new Intent("quit_service_activity"));
        MyApplication.instance.mRequestQueue.cancelAll(volleyTag);
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasSendRequest", hasSendRequest);
    }

    private void restoreData(Bundle savedInstanceState) {
        if(savedInstanceState != null)
            hasSendRequest = savedInstanceState.getBoolean("hasSendRequest");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UITool.setScreenPortAtPhone(this);
        setContentView(R.layout.activity_service);
        getViews();
        setViews();
        Intent intent = getIntent();
        volleyTag = "service_activity" + System.currentTimeMillis();

        if (intent != null) {
            url = intent.getStringExtra("bundle_key_service_url");
            id = intent.getIntExtra("bundle_key_service_id", 0);
            serviceType = intent.getIntExtra("bundle_key_service_type", 0);
        }

        if (!TextUtils.isEmpty(url) && id != 0) {
            if(MyApplication.instance.member != null) {
                // Assumes the URL has no query yet; e.g. "svc" with id 7 and user 42 becomes
                // "svc?serviceId=7&userId=42".
                url += ("?serviceId=" + id + "&userId=" + MyApplication.instance.member.id);
            }
            // Must come before getServiceInfo so the restored flag can stop a second request.
            restoreData(savedInstanceState);
            loadUrl(url);
            getServiceInfo();
        } else {
            this.finish();
        }
    }

    private void setViews() {

        btnRefresh.setOnClickListener(this);
        btnReturn.setOnClickListener(this);

        WebSettings settings = webView.getSettings();
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new ServiceWebViewClient());
    }

    private void getViews() {
        webView = (WebView) findViewById(R.id.web_view_service);
        btnReturn = findViewById(R.id.btn_service_return);
        btnRefresh = findViewById(R.id.btn_service_refresh);
    }

    private void getServiceInfo() {
        // Without a network nothing is sent and the flag stays false, so a later refresh can
        // retry.
        if (RequestWorker.networkIsAvailable() && !hasSendRequest) {
            hasSendRequest = true;
            PersonalWorker.getServiceInfo(id, serviceType);
        }
    }

    private void loadUrl(String url) {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_service_return:

                this.finish();

                break;

            case R.id.btn_service_refresh:
                webView.reload();
                getServiceInfo();
                break;
        }
    }

    class ServiceWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Loads every link in this same WebView and returns true, so navigation stays inside
            // the screen instead of leaving for another app.
            view.loadUrl(url);

            return true;
        }
    }
}
