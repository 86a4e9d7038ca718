/*
 * Binds MicroLibActivity's views, five click handlers and one dimension, and undoes it on unbind.
 * Each of the five buttons follows the same steps: find the view once, cast it into the activity
 * field, keep the raw view here, and attach a debouncing listener that forwards to the matching
 * activity method. The other views are assigned with no listeners, and the title bar height is
 * read in pixels. unbind clears the activity fields, then detaches the listeners through the kept
 * views, and may run only once.
 */
package com.bravano.vvportal.microlib;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;

public class MicroLibActivity_ViewBinding implements Unbinder {
    private MicroLibActivity target;

    /**
     * The kept views let unbind detach the listeners after the activity's fields have already been
     * set to null.
     */
    private View buyClickView;
    private View shareClickView;
    private View favClickView;
    private View returnClickView;
    private View personalClickView;

    public MicroLibActivity_ViewBinding(final MicroLibActivity target, View source) {
        this.target = target;

        View view;
        // The description names both the field and the method, so an error about a missing view
        // points at both.
        view = Utils.findRequiredView(source, R.id.btn_micro_lib_buy, "field 'btnBuy' and method 'onBuyClick'");
        target.btnBuy = Utils.castView(view, R.id.btn_micro_lib_buy, "field 'btnBuy'", ImageView.class);
        buyClickView = view;
        // ButterKnife's debouncing listener shares one gate across all such listeners and reopens
        // it only after a post to the main thread, so a rapid double tap on any of these buttons
        // runs a single handler.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBuyClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_micro_lib_share, "field 'btnShare' and method 'onShareClick'");
        target.btnShare = Utils.castView(view, R.id.btn_micro_lib_share, "field 'btnShare'", ImageView.class);
        shareClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onShareClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_micro_lib_fav, "field 'btnFav' and method 'onFavClick'");
        target.btnFav = Utils.castView(view, R.id.btn_micro_lib_fav, "field 'btnFav'", ImageView.class);
        favClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onFavClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_return_micro_lib, "field 'btnReturn' and method 'onReturnClick'");
        target.btnReturn = Utils.castView(view, R.id.btn_return_micro_lib, "field 'btnReturn'", ImageView.class);
        returnClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onReturnClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_personal_micro_lib, "field 'btnPersonal' and method 'onPersonalClick'");
        target.btnPersonal = Utils.castView(view, R.id.btn_personal_micro_lib, "field 'btnPersonal'", ImageView.class);
        personalClickView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onPersonalClick();
            }
        });

        // These views get no listeners, so unbind has nothing to detach for them.
        target.tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_micro_page_title, "field 'tvTitle'", TextView.class);
        target.titleBar = Utils.findRequiredView(source, R.id.title_bar_micro_lib, "field 'titleBar'");
        target.ivBg = Utils.findRequiredViewAsType(source, R.id.iv_bg_micro_lib, "field 'ivBg'", NetworkImageView.class);
        target.viewBg = Utils.findRequiredView(source, R.id.view_bg_micro_lib, "field 'viewBg'");
        target.containerMicroLib = Utils.findRequiredView(source, R.id.frag_container_micro_lib, "field 'containerMicroLib'");

        Context context = source.getContext();
        Resources res = context.getResources();

        // The dimension is converted to whole pixels for the screen density; for example, 48dp on
        // a 2.0-density screen would give 96.
        target.titleH = res.getDimensionPixelSize(R.dimen.title_bar_height);
    }

    @Override
    public void unbind() {
        MicroLibActivity target = this.target;
        // A second unbind throws, because the first one set target to null.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.btnBuy = null;
        target.btnShare = null;
        target.btnFav = null;
        target.btnReturn = null;
        target.btnPersonal = null;
        target.tvTitle = null;
        target.titleBar = null;
        target.ivBg = null;
        target.viewBg = null;
        target.containerMicroLib = null;

        // Removing the listeners stops taps from reaching an activity whose bindings are cleared.
        buyClickView.setOnClickListener(null);
        buyClickView = null;

        shareClickView.setOnClickListener(null);
        shareClickView = null;

        favClickView.setOnClickListener(null);
        favClickView = null;

        returnClickView.setOnClickListener(null);
        returnClickView = null;

        personalClickView.setOnClickListener(null);
        personalClickView = null;
    }
}
