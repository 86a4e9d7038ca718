/*
 * Shows a group's introduction as HTML in a WebView that is created in code and added to a
 * container from the layout. onCreate takes the group from the arguments before onCreateView
 * builds the WebView. An RxJava pipeline then parses the intro JSON on a computation thread and
 * loads the HTML on the main thread. The WebView follows the fragment's pause and resume, and it
 * is released together with the subscription when the view is destroyed.
 */
package com.bravano.vvportal.microlib.detail;

import io.reactivex.disposables.Disposable;

import io.reactivex.ObservableEmitter;


import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bravano.vvportal.BaseFragment;
import com.bravano.vvportal.R;
import com.bravano.vvportal.web.WebViewUtils;
import com.bravano.vvportal.logs.ErrorLogger;
import com.bravano.vvportal.microlib.model.MicroLibGroup;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupDetailInfoFragment extends BaseFragment {
    private Unbinder unbinder;
    private Disposable disposable;

    @BindView(R.id.container_group_detail_webview)
    ViewGroup containerWeb;

    private MicroLibGroup group;
    private WebView webView;

    public static GroupDetailInfoFragment newInstance(MicroLibGroup group) {
        Bundle args = new Bundle();
        args.putSerializable("KEY_ITEM", group);
        GroupDetailInfoFragment fragment = new GroupDetailInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected void onContextAttached(Context context) {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_detail_info, container, false);
        unbinder = ButterKnife.bind(this, view);
        initWebView();
        // consume touches so they do not reach the views underneath
        view.setOnTouchListener((v, event) -> true);
        return view;
    }

    private void initWebView() {
        // Without a group no WebView is created, so webView stays null and the lifecycle methods
        // below skip it.
        if (group == null)
            return;

        webView = new WebView(getActivity());
        containerWeb.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebViewUtils.init(webView);
        subscribeIntro();
    }

    private void loadHtml(String str) {
        // A null base URL gives relative links in the HTML no base to resolve against.
        webView.loadDataWithBaseURL(null, str, "text/html", "utf-8", null);
    }

    private void subscribeIntro() {
        // emitIntroText may throw JSONException; RxJava routes it to the error consumer,
        // ErrorLogger::logError, instead of crashing.
        disposable = io.reactivex.Observable.create((io.reactivex.ObservableOnSubscribe<String>) emitter -> {
            emitIntroText(emitter);
        }).subscribeOn(io.reactivex.schedulers.Schedulers.computation()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe((String s) -> {
            loadHtml(s);
        }, ErrorLogger::logError);
    }

    /**
     * Pulls the "value" string from introJson and unescapes it. If the JSON, the value or the
     * unescaped text is empty, nothing is emitted and the page stays blank. Nothing calls
     * onComplete, so the stream ends only when it is disposed.
     */
    private void emitIntroText(io.reactivex.ObservableEmitter<String> emitter) throws JSONException {
        if (TextUtils.isEmpty(group.introJson))
            return;

        JSONObject jsonObject = new JSONObject(group.introJson);
        String content = jsonObject.optString("value");
        if (TextUtils.isEmpty(content))
            return;

        content = WebViewUtils.unescapeHtml(content);
        if (TextUtils.isEmpty(content))
            return;

        emitter.onNext(content);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        group = (MicroLibGroup) getArguments().getSerializable("KEY_ITEM");
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null)
            webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null)
            webView.onPause();
    }

    @Override
    public void onDestroyView() {
        // Disposing first stops a late result from calling loadHtml after webView has been set to
        // null.
        if (disposable != null && !disposable.isDisposed())
            disposable.dispose();

        releaseWebView();
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // releaseWebView checks for null, so calling it again after onDestroyView does nothing.
        releaseWebView();
        super.onDestroy();
    }

    private void releaseWebView() {
        if (webView != null) {
            WebViewUtils.release(webView);
            webView = null;
        }
    }
}
