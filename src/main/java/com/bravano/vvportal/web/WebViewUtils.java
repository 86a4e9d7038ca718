package com.bravano.vvportal.web;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets up the WebViews of the portal's web pages (reports, articles): JavaScript and storage on,
 * the page fitted to the view, and links kept inside the view.
 */
public class WebViewUtils {

    public static void initSettings(WebView webView) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }

    public static void initClients(WebView webView) {
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
    }

    public static void init(WebView webView) {
        initSettings(webView);
        initClients(webView);
    }

    public static void initWebViewSettings(WebView webView) {
        init(webView);
    }

    /** Markup that came escaped (&lt;p&gt;) back to markup. */
    public static String unescapeHtml(String content) {
        if (content == null) return null;
        return android.text.Html.fromHtml(content).toString();
    }

    /** A whole page around the given body markup, fitted to the view's width. */
    public static String buildHtml(String body) {
        return "<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>img{max-width:100%;}</style></head><body>" + (body == null ? "" : body) + "</body></html>";
    }

    public static void release(WebView webView) {
        destroyWebView(webView);
    }

    /** Detaches the view and frees it. */
    public static void destroyWebView(WebView webView) {
        if (webView == null) return;
        if (webView.getParent() instanceof android.view.ViewGroup) {
            ((android.view.ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.stopLoading();
        webView.destroy();
    }
}
