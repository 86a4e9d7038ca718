/*
 * Shows a full-screen ad page described by an AdInfo passed in the intent under KEY_DATA. onCreate
 * puts up a welcome image as a fallback and calls loadAdImages, which sets up the logo area and
 * loads the background. Only when the background arrives does onAdReady make the ad clickable and
 * start the countdown. A linear ValueAnimator updates the skip label each frame and closes the
 * page when it reaches zero. Skip, link tap, countdown end, load failure and missing data all go
 * through onSkipClick and closeAd, which clears adShowing and finishes.
 */
package com.bravano.vvportal.fragment.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.toolbox.NetworkImageView;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bravano.vvportal.AppBaseActivity;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.entity.AdInfo;
import com.bravano.vvportal.image.ImageLoader;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.util.ClickUtils;

public class AppAdActivity extends AppBaseActivity {

    //----------------------views----------------------
    @BindView(R.id.btn_ad_skip) TextView btnSkip;

    @BindView(R.id.group_ad_logo_def) View groupLogoDef;

    @BindView(R.id.group_ad_logo) View groupLogo;

    @BindView(R.id.iv_ad_logo) ImageView ivLogo;

    @BindView(R.id.iv_ad_bg) ImageView ivBg;

    @BindView(R.id.iv_ad_logo_def) NetworkImageView ivLogoDef;

    @BindView(R.id.iv_wel) ImageView ivWel;

    //----------------------data----------------------

    private AdInfo adInfo;

    /**
     * Created only after the background image loads, so it stays null when the load fails or no ad
     * data arrives; onDestroy checks for that.
     */
    private ValueAnimator countdownAnimator;

    /**
     * If the intent carries no KEY_DATA, adInfo stays null: no image loads, no countdown starts,
     * and the page closes at once.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_app_ad);
        ButterKnife.bind(this);

        // 获取广告信息
        adInfo = (AdInfo) getIntent().getSerializableExtra("KEY_DATA");

        // 加载默认背景图片
        ivWel.setImageResource(ScreenUtil.isLandscape() ? R.mipmap.bg_welcome_land : R.mipmap.bg_welcome);

        // 加载广告图片（背景、logo）
        loadAdImages();
    }

    /**
     * 更新跳过按钮文字（显示倒计时）
     */
    private void updateSkipText(@NonNull ValueAnimator animation) {
        // Rounds the remaining time up to whole seconds. With a 5000 ms duration at fraction 0.3,
        // 5000 × 0.7 / 1000 = 3.5 becomes 4, so the label shows 0 only when the fraction reaches
        // 1. The animated int value itself is never read.
        int timeRemaining = (int) Math.ceil(animation.getDuration() * (1 - animation.getAnimatedFraction()) / 1000f);
        btnSkip.setText(getString(R.string.ad_skip_timer, timeRemaining));
        // Reaching zero closes the page from inside the update callback, so the countdown's end is
        // what dismisses the ad.
        if (timeRemaining == 0) {
            onSkipClick();
        }
    }

    /**
     * 打开广告链接页面
     */
    private void openAdLink(View v) {
        // Each guard returns silently, leaving the page open and the countdown running. That
        // happens when links are turned off, when ClickUtils reports a tap too soon after the
        // previous one, or when linkUrl is empty.
        if (!adInfo.isLinkEnabled()) return;
        if (ClickUtils.isFastClick()) return;
        if (TextUtils.isEmpty(adInfo.linkUrl)) return;

        // 打开链接
        String scheme = getString(R.string.app_scheme);
        if (adInfo.linkUrl.startsWith(scheme) ||
                adInfo.linkUrl.startsWith("http://") ||
                adInfo.linkUrl.startsWith("https://")) {
            MyApplication.instance.adLinkDialog = new AdLinkDialog(true, adInfo.linkUrl);
        } else {
            MyApplication.instance.adLinkDialog = new AdLinkDialog(false, adInfo.linkUrl);
        }
        // 关闭当前弹层
        onSkipClick();
    }

    /**
     * 加载广告的 logo 和背景图片
     */
    private void loadAdImages() {
        if (adInfo != null) {
            if (adInfo.hasLogo()) {
                // 当前有 logo
                if (!TextUtils.isEmpty(adInfo.logoUrl)) {
                    // 有自定义图片 logo，加载至 ivLogo
                    String logoUrl = ImageLoader2.getFullUrl(adInfo.logoUrl);
                    ImageLoader.with(this).load(logoUrl).into(ivLogo);

                    // 显示自定义图片 logo
                    groupLogoDef.setVisibility(View.GONE);
                    ivLogo.setVisibility(View.VISIBLE);
                } else {
                    // 无自定义图片 logo，加载默认 logo 至 ivLogoDef
                    ivLogo.setVisibility(View.GONE);
                    groupLogoDef.setVisibility(View.VISIBLE);
                    ImageLoader2.loadDefaultLogo(ivLogoDef);
                }
                // 显示 logo
                groupLogo.setVisibility(View.VISIBLE);
            } else {
                // 当前没有 logo，隐藏 logo 组
                groupLogo.setVisibility(View.GONE);
            }

            // 加载广告背景图片
            String bgUrl = ImageLoader2.getFullUrl(ImageLoader2.getAdBgUrl(adInfo));
            // The listener decides the flow: success hides the welcome image and starts the ad,
            // and failure closes the page. Both callbacks return false, which lets Glide continue
            // its normal handling of the target.
            ImageLoader.with(this)
                    .load(bgUrl)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // 加载成功
                            ivWel.setVisibility(View.GONE);
                            onAdReady();
                            return false;
                        }

                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // 加载失败，跳过广告
                            onSkipClick();
                            return false;
                        }
                    })
                    .into(ivBg);
        } else {
            // No ad data, close the page
            onSkipClick();
        }
    }

    /**
     * 广告准备好了
     */
    private void onAdReady() {
        // 设置点击广告事件监听
        ivBg.setOnClickListener(this::openAdLink);

        // 开始倒计时
        startCountdown();
    }

    private void startCountdown() {
        // 开始倒计时
        int countdownTimeSec = (int) adInfo.showTime;
        // The countdown length is showTime truncated to whole seconds. A LinearInterpolator makes
        // the animated fraction track elapsed time evenly, which updateSkipText relies on to
        // compute the seconds left.
        countdownAnimator = ValueAnimator.ofInt(countdownTimeSec, 0);
        countdownAnimator.addUpdateListener(this::updateSkipText);
        countdownAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Skip visibility is set only when the countdown starts, so before that the button
                // keeps its layout visibility. From then on it shows only if skipping is enabled.
                btnSkip.setVisibility(adInfo.isSkipEnabled() ? View.VISIBLE : View.GONE);
            }
        });
        countdownAnimator.setInterpolator(new LinearInterpolator());
        countdownAnimator.setDuration(countdownTimeSec * 1000).start();
    }

    /**
     * 关闭广告页
     */
    private void closeAd() {
        adShowing = false;
        finish();
    }

    /**
     * super is not called, so back never leaves. The only exits are skip, a link click, the
     * countdown end, a load failure, and missing ad data.
     */
    @Override
    public void onBackPressed() {
        // 禁止广告页响应返回按键
    }

    /**
     * Bound to the skip button through ButterKnife and also called directly by the countdown, the
     * link handler, the load failure path and the no-data path.
     */
    @OnClick(R.id.btn_ad_skip)
    public void onSkipClick() {
        closeAd();
    }

    @Override
    public void onDestroy() {
        // 取消倒计时
        if (countdownAnimator != null) countdownAnimator.cancel();
        // Cancelling first stops update callbacks from touching views or calling onSkipClick after
        // destruction. adShowing is cleared here too, covering exits that do not pass through
        // closeAd.
        adShowing = false;
        super.onDestroy();
    }
}
