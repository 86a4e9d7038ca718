/*
 * Finds every view the search fragment needs by id in its root view and stores each in the
 * fragment's field. It also attaches click listeners to four of them that call onHisClear,
 * onDelClick, onBtnReturnClick and onAdvClick. The four clickable views are also kept in this
 * object's own fields so that unbind can remove the listeners. unbind nulls all the fragment's
 * view fields and may be called only once.
 */
package com.bravano.vvportal.microlib.search;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.VVPSlidingTabLayout;

public class MicroLibSearchFragment_ViewBinding implements Unbinder {
    private MicroLibSearchFragment target;

    /**
     * Held only so unbind can remove the listeners set on these views.
     */
    private View historyClearView;
    private View deleteView;
    private View returnView;
    private View advView;

    public MicroLibSearchFragment_ViewBinding(MicroLibSearchFragment target, View source) {
        this.target = target;

        target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout_micro_lib_search, "field 'tabLayout'", VVPSlidingTabLayout.class);
        target.groupTitle = Utils.findRequiredView(source, R.id.group_micro_lib_search_title, "field 'groupTitle'");
        target.groupHistory = Utils.findRequiredView(source, R.id.group_micro_lib_search_item_history, "field 'groupHistory'");
        target.rvHistory = Utils.findRequiredViewAsType(source, R.id.rv_micro_lib_search_item_history, "field 'rvHistory'", RecyclerView.class);
        target.tvHistoryHint = Utils.findRequiredViewAsType(source, R.id.tv_micro_lib_search_history_hint, "field 'tvHistoryHint'", TextView.class);

        View view;
        // The description names both the field and the handler; it appears in the error raised
        // when the id is missing.
        view = Utils.findRequiredView(source, R.id.tv_micro_lib_search_history_clear, "field 'btnHistoryClear' and method 'onHisClear'");
        target.btnHistoryClear = view;
        historyClearView = view;
        // A debouncing listener filters rapid repeat clicks, in addition to the ClickUtils checks
        // that onDelClick and onBtnReturnClick make themselves.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHisClear();
            }
        });
        target.editText = Utils.findRequiredViewAsType(source, R.id.et_micro_lib_search, "field 'editText'", EditText.class);

        view = Utils.findRequiredView(source, R.id.btn_micro_lib_search_delete, "field 'btnDel' and method 'onDelClick'");
        target.btnDel = view;
        deleteView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onDelClick();
            }
        });

        view = Utils.findRequiredView(source, R.id.btn_micro_lib_search_return, "field 'btnReturn' and method 'onBtnReturnClick'");
        target.btnReturn = view;
        returnView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnReturnClick();
            }
        });

        target.root = Utils.findRequiredViewAsType(source, R.id.root_micro_lib_search, "field 'root'", ViewGroup.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.vp_micro_lib_search, "field 'viewPager'", ViewPager.class);

        view = Utils.findRequiredView(source, R.id.btn_micro_lib_search_adv, "field 'btnAdv' and method 'onAdvClick'");
        target.btnAdv = view;
        advView = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onAdvClick();
            }
        });

        target.containerRaw = Utils.findRequiredView(source, R.id.container_micro_lib_search_raw, "field 'containerRaw'");
        target.content = Utils.findRequiredView(source, R.id.container_micro_lib_search_content, "field 'content'");
    }

    @Override
    public void unbind() {
        MicroLibSearchFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // target is nulled first, so a second unbind finds null and throws.
        this.target = null;

        target.tabLayout = null;
        target.groupTitle = null;
        target.groupHistory = null;
        target.rvHistory = null;
        target.tvHistoryHint = null;
        target.btnHistoryClear = null;
        target.editText = null;
        target.btnDel = null;
        target.btnReturn = null;
        target.root = null;
        target.viewPager = null;
        target.btnAdv = null;
        target.containerRaw = null;
        target.content = null;

        // The listeners hold the fragment, so removing them stops these views from calling into it
        // after unbind.
        historyClearView.setOnClickListener(null);
        historyClearView = null;

        deleteView.setOnClickListener(null);
        deleteView = null;

        returnView.setOnClickListener(null);
        returnView = null;

        advView.setOnClickListener(null);
        advView = null;
    }
}
