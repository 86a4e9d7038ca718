/*
 * Connects LessonSelectFragment to its inflated layout. The constructor finds each required view
 * by id, stores it in the fragment's fields, and attaches click listeners that call the fragment's
 * handlers. The five clickable views are also kept here so that unbind can detach their listeners.
 * unbind then clears the fragment's view fields and this binder's references; it may run once, and
 * a second call throws.
 */
package com.bravano.vvportal.goods;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.PopupFragmentTitle;

public class LessonSelectFragment_ViewBinding implements Unbinder {
    /**
     * Fragment being bound; it is null after unbind, which is how a repeated unbind is detected.
     */
    private LessonSelectFragment target;

    /**
     * Views that carry click listeners, kept so unbind can remove them; the last two have no
     * matching field in the fragment.
     */
    private View leftButton;
    private View rightButton;
    private View groupFilter;
    private View selectAllText;
    private View filterButton;

    public LessonSelectFragment_ViewBinding(final LessonSelectFragment target, View source) {
        this.target = target;

        // Each lookup throws if the id is absent or the view has the wrong type, and the quoted
        // text names the field or method in that error.
        target.pft = Utils.findRequiredViewAsType(source, R.id.pft_lesson_select, "field 'pft'", PopupFragmentTitle.class);
        target.btnLeft = Utils.findRequiredView(source, R.id.btn_lesson_select_left, "field 'btnLeft' and method 'onLeftClick'");
        leftButton = target.btnLeft;
        // DebouncingOnClickListener drops a click that arrives while another one is still pending,
        // so a single tap cannot run the handler twice.
        this.leftButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onLeftClick();
            }
        });
        target.btnRight = Utils.findRequiredView(source, R.id.btn_lesson_select_right, "field 'btnRight' and method 'onRightClick'");
        rightButton = target.btnRight;
        this.rightButton.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onRightClick();
            }
        });
        target.tvFilter = Utils.findRequiredViewAsType(source, R.id.tv_lesson_select_filter, "field 'tvFilter'", TextView.class);
        target.tvFilterCount = Utils.findRequiredViewAsType(source, R.id.tv_lesson_select_filter_count, "field 'tvFilterCount'", TextView.class);
        target.tvRealPrice = Utils.findRequiredViewAsType(source, R.id.tv_lesson_select_real_price, "field 'tvRealPrice'", TextView.class);
        target.tvOriPrice = Utils.findRequiredViewAsType(source, R.id.tv_lesson_select_ori_price, "field 'tvOriPrice'", TextView.class);
        target.tvSelectedCount = Utils.findRequiredViewAsType(source, R.id.tv_lesson_select_selected_count, "field 'tvSelectedCount'", TextView.class);
        target.rv = Utils.findRequiredViewAsType(source, R.id.rv_lesson_select, "field 'rv'", RecyclerView.class);
        target.rvFilter = Utils.findRequiredViewAsType(source, R.id.rv_lesson_select_filter, "field 'rvFilter'", RecyclerView.class);
        // The filter overlay is both a fragment field and a click target that hides itself.
        target.gorupFilter = Utils.findRequiredView(source, R.id.group_rv_lesson_select_filter, "field 'gorupFilter' and method 'onHideRVFilter'");
        groupFilter = target.gorupFilter;
        this.groupFilter.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onHideRVFilter();
            }
        });
        View view;
        // Found only to wire its click; the fragment keeps no field for it.
        view = Utils.findRequiredView(source, R.id.tv_lesson_select_filter_select_all, "method 'onSelectAllClick'");
        selectAllText = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onSelectAllClick();
            }
        });
        view = Utils.findRequiredView(source, R.id.btn_lesson_select_filter, "method 'onBtnFilterClick'");
        filterButton = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onBtnFilterClick();
            }
        });
    }

    @Override
    public void unbind() {
        LessonSelectFragment target = this.target;
        // A second unbind fails rather than clearing the fields again.
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }
        this.target = null;

        // Nulling the fields lets the retained fragment drop its old views when only the view is
        // destroyed.
        target.pft = null;
        target.btnLeft = null;
        target.btnRight = null;
        target.tvFilter = null;
        target.tvFilterCount = null;
        target.tvRealPrice = null;
        target.tvOriPrice = null;
        target.tvSelectedCount = null;
        target.rv = null;
        target.rvFilter = null;
        target.gorupFilter = null;

        // Detaching the listeners stops the old views from holding this binder and, through it,
        // the fragment.
        this.leftButton.setOnClickListener(null);
        leftButton = null;
        this.rightButton.setOnClickListener(null);
        this.rightButton = null;
        this.groupFilter.setOnClickListener(null);
        groupFilter = null;
        this.selectAllText.setOnClickListener(null);
        selectAllText = null;
        this.filterButton.setOnClickListener(null);
        this.filterButton = null;
    }
}
