/*
 * Row view holder for a book item. It shows the title and description and, when enabled, a button
 * that adds or removes the item as a favorite. Row taps post an ItemClickEvent on EventBus. Button
 * taps go through FavoriteManager with the id, tag and position fixed when the holder was made.
 * bind must run before any click, since both click handlers read the bound item.
 */
package com.bravano.vvportal.microlib.favorite;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.microlib.data.dao.FavoriteManager;
import com.bravano.vvportal.microlib.event.ItemClickEvent;
import com.bravano.vvportal.microlib.model.BookItem;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

import org.greenrobot.eventbus.EventBus;

public class FavoriteHolder extends RecyclerView.ViewHolder {

    @BindView(R.id.tv_favorite_desc)
    public TextView tvDesc;

    @BindView(R.id.tv_favorite_title)
    public TextView tvTitle;

    @BindView(R.id.btn_favorite_action)
    public TextView btnAction;

    private final boolean showAction;

    private final boolean useCustomTitle;

    private final int itemId;

    private final String tag;

    /**
     * Captured at construction rather than read at click time, so FavoriteManager gets the
     * position the holder was created for.
     */
    private final int position;

    private BookItem item;

    public FavoriteHolder(View itemView, boolean showAction, boolean useCustomTitle, int itemId, String tag, int position) {
        super(itemView);
        this.itemId = itemId;
        this.tag = tag;
        this.position = position;

        // Must come before the setVisibility call below, because btnAction is only assigned by
        // this binding.
        ButterKnife.bind(this, itemView);

        this.showAction = showAction;
        this.useCustomTitle = useCustomTitle;

        btnAction.setVisibility(showAction ? View.VISIBLE : View.GONE);

        itemView.setOnClickListener(this::onItemClick);
        btnAction.setOnClickListener(this::onActionClick);
    }

    private void toggleFavorite() {
        // A favStatus of 1 means already favorited; any other value, such as 0, leads to an add.
        if (item.favStatus == 1) {
            FavoriteManager.getInstance().removeFavorite(item, itemId, tag, position);
        } else {
            FavoriteManager.getInstance().addFavorite(item, itemId, tag, position);
        }
    }

    private void onActionClick(View v) {
        // Drops taps that follow too closely on the previous one, so one double tap cannot add and
        // then remove.
        if (ClickUtils.isFastClick()) return;
        toggleFavorite();
    }

    private void updateActionButton() {
        // Re-applied on every bind, so a recycled holder always shows the state of its current
        // item.
        if (showAction) {
            if (item.favStatus == 1) {
                TextViewUtils.setTextRes(btnAction, R.string.sts_15048);
                btnAction.setTextAppearance(MyApplication.instance, R.style.tv_favorite_fav_enable);
                btnAction.setSelected(true);
            } else {
                TextViewUtils.setTextRes(btnAction, R.string.sts_15047);
                btnAction.setTextAppearance(MyApplication.instance, R.style.tv_favorite_fav_disable);
                btnAction.setSelected(false);
            }
            btnAction.setVisibility(View.VISIBLE);
        } else {
            btnAction.setVisibility(View.GONE);
        }
    }

    private void onItemClick(View v) {
        EventBus.getDefault().post(new ItemClickEvent(item));
    }

    public void bind(BookItem item) {
        this.item = item;

        // The custom title wins only when custom titles are enabled and the item has one;
        // otherwise the plain title is used.
        if (useCustomTitle && item.customTitle != null) {
            tvTitle.setText(item.customTitle);
        } else {
            TextViewUtils.setText(tvTitle, item.title);
        }

        // A search result with at least one match takes precedence over both the custom and the
        // plain description.
        if (item.searchOption != null && item.searchOption.isEnabled() && item.searchResult != null
                && item.searchResult.matches != null && !item.searchResult.matches.isEmpty()) {

            tvDesc.setText(item.searchResult.text.toString());

        } else if (useCustomTitle && item.customDesc != null) {
            tvDesc.setText(item.customDesc);
        } else {
            TextViewUtils.setText(tvDesc, item.desc);
        }

        updateActionButton();
    }
}
