/*
 * Shows one web page, whose URL is given to newInstance, in a WebView built in code inside a bound
 * container. newInstance stores the URL in the arguments, onCreate reads it back and retains the
 * instance, and onCreateView binds the container, builds the WebView and loads the page. Script in
 * the page can call closeWebPage on the object registered as CourseWebInterface, which forwards to
 * the listener set through setListener. onDestroyView removes and destroys the WebView before
 * unbinding, since it still needs the bound container.
 */
package com.bravano.vvportal.personal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.R;
import com.bravano.vvportal.activity.BaseActivity2;
import com.bravano.vvportal.callback.MicroLibActivityCallback;
import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.web.WebViewUtils;

public class ReportFragment extends BaseFragment {
    public static ReportFragment newInstance(String url) {
        Bundle args = new Bundle();
        // Read back under the same key in onCreate.
        args.putString("KEY_DATA", url);

        ReportFragment fragment = new ReportFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @BindView(R.id.container_webview_report)
    ViewGroup webViewContainer;

    private BaseActivity2 activity;
    private Unbinder unbinder;
    private String url;

    private WebView webView;

    private MicroLibActivityCallback listener;

    private void setupWebView() {
        // The WebView uses the activity captured in onAttachContext, so the fragment must be
        // attached before its view is created.
        webView = new WebView(activity);
        // Both -1 values are MATCH_PARENT, so the WebView fills the container.
        webViewContainer.addView(webView, -1, -1);

        WebViewUtils.initSettings(webView);
        WebViewUtils.initClients(webView);
        // 注册js接口
        webView.addJavascriptInterface(new Object() {
            // JavascriptInterface methods run on a WebView worker thread, not the main thread;
            // with no listener set the call is ignored.
            @JavascriptInterface
            public void closeWebPage() {
                if (listener != null) {
                    listener.onFragmentClose();
                }
            }
        }, "CourseWebInterface");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return false;
            }
        });
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_study_report, container, false);
        unbinder = ButterKnife.bind(this, v);
        // Consume touches so they do not reach the views underneath
        v.setOnTouchListener((view, motionEvent) -> true);

        // Must run before loadPage, which uses the webView field set here.
        setupWebView();

        loadPage();
        return v;
    }

    private void loadPage() {
        webView.loadUrl(url);
        webView.requestFocus();
    }

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // A retained instance keeps url and the other fields across configuration changes, while
        // the view, and with it the WebView, is still rebuilt.
        setRetainInstance(true);

        Bundle args = getArguments();
        if (args != null) {
            url = args.getString("KEY_DATA");
        }
    }

    @Override
    protected void onAttachContext(Context context) {
        // Throws ClassCastException if the host activity is not a BaseActivity2.
        activity = (BaseActivity2) getActivity();
    }

    public void setListener(MicroLibActivityCallback listener) {
        this.listener = listener;
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // The WebView is detached from its parent before destroy, and the field is nulled so
            // nothing uses the destroyed instance.
            webViewContainer.removeView(webView);
            webView.destroy();
            webView = null;
        }
        // Unbinding comes after the WebView cleanup because removeView above still needs
        // webViewContainer.
        unbinder.unbind();
        super.onDestroyView();
    }
}
