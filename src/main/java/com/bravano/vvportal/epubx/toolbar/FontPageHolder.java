/*
 * Draws one font row and turns taps on it into EventBus posts. bindItem loads the preview image,
 * then sets the visible controls from the item's state and keeps the item for the click handlers.
 * A tap on the action text posts a DownloadRequestEvent unless the state is 1 or 3. A tap on the
 * row posts a FontSwitchEvent for a state-3 font that is not yet selected, and otherwise hands the
 * tap to onBtnActionClick. The click handlers need bindItem to have run first, because item starts
 * null.
 */
package com.bravano.vvportal.epubx.toolbar;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.epubx.event.DownloadRequestEvent;
import com.bravano.vvportal.epubx.event.FontSwitchEvent;
import com.bravano.vvportal.util.ClickUtils;
import com.bravano.vvportal.util.TextViewUtils;

import org.greenrobot.eventbus.EventBus;

public class FontPageHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.iv_font_page)
    public NetworkImageView ivFontPage;
    @BindView(R.id.iv_font_page_selected)
    public View ivSelected;
    @BindView(R.id.tv_font_page_progress)
    public TextView tvProgress;
    @BindView(R.id.tv_font_page_action)
    public TextView tvAction;

    private String fontFileName = "";
    private FontPageItem item;

    public FontPageHolder(@NonNull View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Maps ids 1 to 3 to their file names; any other id leaves the name empty, but the switch
     * event is still posted.
     */
    private void selectFontFile(int fontId) {
        String fileName = "";
        switch (fontId) {
            case 1:
                fileName = "SIMYOU.woff2";
                break;
            case 2:
                fileName = "SSJT.woff2";
                break;
            case 3:
                fileName = "SIMKAI.woff2";
                break;
        }

        this.fontFileName = fileName;
        postFontSelected(fontId);
    }

    private void applyState(FontPageItem item) {
        this.item = item;
        // Each case sets all three visibilities, since a recycled view may still show the layout
        // of a previous row.
        switch (item.state) {
            case 1:
                // font downloading
                tvAction.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);

                TextViewUtils.setText(tvAction, R.string.downloading0_epub_font);
                TextViewUtils.setText(tvProgress,
                        MyApplication.instance.getString(R.string.downloading_epub_font, item.progress)
                );
                // While a download runs the action text takes no taps; the default case makes it
                // clickable again.
                tvAction.setClickable(false);
                ivSelected.setVisibility(View.GONE);
                break;
            case 3:
                // font downloaded: hide the download controls, mark it if selected
                tvAction.setVisibility(View.GONE);
                tvProgress.setVisibility(View.GONE);

                if (item.selected) {
                    ivSelected.setVisibility(View.VISIBLE);
                } else {
                    ivSelected.setVisibility(View.GONE);
                }
                break;
            default:
                ivSelected.setVisibility(View.GONE);
                tvAction.setVisibility(View.VISIBLE);
                tvProgress.setVisibility(View.VISIBLE);

                TextViewUtils.setText(tvAction, R.string.download_epub_font);
                TextViewUtils.setText(tvProgress,
                        MyApplication.instance.getString(R.string.downloading_epub_font_size, item.fileSize)
                );
                tvAction.setClickable(true);
                break;
        }
    }

    private void postFontSelected(int fontId) {
        EventBus.getDefault().post(new FontSwitchEvent(fontId, fontFileName));
    }

    private void loadPreview(FontPageItem item) {
        // With a URL, the main background colour shows until the image loads or when it fails.
        // Without one, the system font image is set as both default and error image, so it shows
        // whatever the request returns. previewUrl must not be null.
        if (!item.previewUrl.isEmpty()) {
            ivFontPage.setErrorImageResId(R.color.bg_main);
            ivFontPage.setDefaultImageResId(R.color.bg_main);
            ivFontPage.setImageUrl(item.previewUrl,
                    MyApplication.instance.mImageLoader
            );
        } else {
            // no preview url: show the bundled system font image
            ivFontPage.setDefaultImageResId(R.mipmap.viewer_epubx_font_sys);
            ivFontPage.setErrorImageResId(R.mipmap.viewer_epubx_font_sys);
            ivFontPage.setImageUrl("https://test",
                    MyApplication.instance.mImageLoader);
        }
    }

    /**
     * Changes only the text and leaves the item's stored progress and state as they are; for
     * example, 42 fills the downloading format's argument with 42.
     */
    public void updateProgress(int progress) {
        TextViewUtils.setText(tvProgress,
                MyApplication.instance.getString(R.string.downloading_epub_font, progress)
        );
    }

    /**
     * Image first, then state; applyState is where item is saved for the click handlers.
     */
    public void bindItem(FontPageItem item) {
        loadPreview(item);
        applyState(item);
    }

    @OnClick(R.id.tv_font_page_action)
    public void onBtnActionClick() {
        if (ClickUtils.isFastClick()) return;
        // States 1 and 3 ignore the tap; any other state asks for a download using the item's id,
        // size and file name.
        switch (item.state) {
            case 1:
                break;
            case 3:
                break;
            default:
                EventBus.getDefault().post(new DownloadRequestEvent(
                        item.fontId,
                        item.fileSize,
                        item.fileName
                ));
                break;
        }
    }

    @OnClick(R.id.root_holder_font_page)
    public void onFontClick() {
        if (ClickUtils.isFastClick()) return;

        if (item.state == 3) {
            // Tapping the font that is already selected posts nothing.
            if (!item.selected) {
                selectFontFile(item.fontId);
            }
        } else {
            onBtnActionClick();
        }
    }
}
