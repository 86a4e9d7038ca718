/*
 * Header row of a channel page with a logo, a search bar, a category button and a wrapping list of
 * past searches. It takes its hint and logo from the first component of a CateRequest. Taps post
 * CateClickEvent or SearchClickEvent on EventBus, and each successful bind posts
 * SearchImgBindEvent. The history list is built once in the constructor; updateHistory feeds it
 * records using the search settings from the last bind.
 */
package com.bravano.vvportal.microlib.page;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.toolbox.NetworkImageView;
import com.google.android.flexbox.FlexDirection;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.CateRequest;
import com.bravano.vvportal.entity.SearchParam;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.course.ColumnUtils;
import com.bravano.vvportal.microlib.event.CateClickEvent;
import com.bravano.vvportal.microlib.event.SearchClickEvent;
import com.bravano.vvportal.microlib.event.SearchImgBindEvent;
import com.bravano.vvportal.microlib.model.MicroLibComponent;
import com.bravano.vvportal.microlib.model.SearchHistoryRecord;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.CollectionUtil;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public class ChannelSearchImgHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.iv_search_img_logo)
    NetworkImageView ivLogo;

    @BindView(R.id.btn_micro_lib_search_img)
    View btnSearchImg;

    @BindView(R.id.btn_search_img_cate)
    View btnCate;

    @BindView(R.id.rv_micro_lib_search_history)
    RecyclerView rvHistory;

    @BindView(R.id.tv_search_img_hint)
    TextView tvHint;

    private final int position;

    private final String keyword;

    private final String tag;

    private SearchParam searchParam;

    private SearchHistoryAdapter historyAdapter;

    private CateRequest item;

    private MicroLibComponent category;


    public ChannelSearchImgHolder(View rootView, int position, String keyword, String tag) {
        super(rootView);

        ButterKnife.bind(this, rootView);

        this.position = position;
        this.keyword = keyword;
        this.tag = tag;

        setupViews();
    }

    @SuppressLint("CheckResult")
    private void setupViews() {
        float[] size = ColumnUtils.getSearchLogoSize();
        ViewGroup.LayoutParams layoutParams = ivLogo.getLayoutParams();
        // Float sizes are cut to whole pixels, so 120.7 becomes 120.
        layoutParams.width = (int) size[0];
        layoutParams.height = (int) size[1];

        androidx.core.view.ViewCompat.setElevation(btnSearchImg, 20.0F);

        // searchParam is still null here, since bind has not run yet; updateHistory supplies the
        // bound value later.
        historyAdapter = new SearchHistoryAdapter(MyApplication.instance, searchParam);

        // Row direction with wrapping lays history entries side by side, moving to a new line when
        // the width runs out.
        FlexboxLayoutManager flexboxLayoutManager = new FlexboxLayoutManager(MyApplication.instance, FlexDirection.ROW, FlexWrap.WRAP);

        rvHistory.setHasFixedSize(true);
        rvHistory.setLayoutManager(flexboxLayoutManager);
        rvHistory.setAdapter(historyAdapter);
    }

    public void bind(CateRequest item) {
        this.item = item;

        // With no components nothing is updated, so a recycled holder keeps the views, category
        // and searchParam of its previous item.
        if (CollectionUtil.isNotEmpty(item.components)) {

            if (item.cateInfo != null) {
                btnCate.setVisibility(View.VISIBLE);
            } else {
                btnCate.setVisibility(View.GONE);
            }

            searchParam = item.searchParam;
            category = item.components.get(0);
            tvHint.setText(category.hint);

            String logoUrl = ImageLoader2.buildLogoUrl(item.imageHost, item.id, item.identifier, item.companyId, category.logo, true, true);
            ImageLoader2.loadImage(ivLogo, logoUrl, R.mipmap.bg_def_microlib_logo);

            EventBus.getDefault().post(new SearchImgBindEvent());
        }
    }

    /**
     * Passes the current searchParam with the records, so the history reflects the last bind
     * rather than the null used at construction.
     */
    public void updateHistory(List<SearchHistoryRecord> searchHistoryList) {
        historyAdapter.setData(searchHistoryList, searchParam);
    }

    @OnClick(R.id.btn_search_img_cate)
    public void onCateClick() {
        // Posts the bound item, which is null if bind has not run.
        EventBus.getDefault().post(new CateClickEvent(item));
    }

    @OnClick(R.id.btn_micro_lib_search_img)
    public void onSearchBarClick() {
        if (ClickUtils.isFastClick()) return;

        // Before a bind with components, category is null and taps on the search bar do nothing.
        if (category != null) {
            EventBus.getDefault().post(new SearchClickEvent(category));
        }
    }
}
