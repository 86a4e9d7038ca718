package com.bravano.vvportal.viewer.pdfviewer.mediacontroll.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravano.vvportal.viewer.pdfviewer.entity.download.BookLink;
import com.bravano.vvportal.viewer.pdfviewer.mediacontroll.entity.LinkSetting;

import java.io.File;

/**
 * One link of a page, laid over the page at the link's rectangle. How it looks comes from the
 * link's show type: a text (show value, in the link's font colour and size), an image (a picture
 * media file), or an outline box styled by the book's link setting for the link's event type (or
 * nothing, for a plain hot spot). A tap hands the link to its click listener.
 */
public class PageLinkBox extends FrameLayout implements View.OnClickListener {

    /**
     * What a link does, by its event type: turn to a page, play audio segments, open a web address,
     * open a service page, play a video, show a picture.
     */
    public static final int EVENT_PAGE = 1;
    public static final int EVENT_AUDIO = 2;
    public static final int EVENT_URL = 3;
    public static final int EVENT_SERVICE = 4;
    public static final int EVENT_VIDEO = 5;
    public static final int EVENT_IMAGE = 6;

    /**
     * How a link shows, by its show type.
     */
    public static final int SHOW_TEXT = 2;
    public static final int SHOW_IMAGE = 3;

    public interface LinkEventListener {
        void onLinkToPage(String pageValue);

        void onLinkToUrl(String urlValue);

        void onLinkToService(String serviceValue);
    }

    public interface OnLinkBoxClickListener {
        void onLinkBoxClick(PageLinkBox box);
    }

    private final BookLink link;
    private final int pageNo;
    // 链接在页面中的显示位置 (未缩放)
    private final float baseX;
    private final float baseY;
    private OnLinkBoxClickListener clickListener;
    private ImageView imageView;
    private boolean selected;

    public PageLinkBox(Context context, BookLink link, int pageNo, float x, float y) {
        super(context);
        this.link = link;
        this.pageNo = pageNo;
        this.baseX = x;
        this.baseY = y;
        setOnClickListener(this);
    }

    public BookLink getLink() {
        return link;
    }

    public int getPageNo() {
        return pageNo;
    }

    public float getBaseX() {
        return baseX;
    }

    public float getBaseY() {
        return baseY;
    }

    public void setOnLinkBoxClickListener(OnLinkBoxClickListener listener) {
        clickListener = listener;
    }

    /**
     * Builds the look; scale turns the link's font size (page points) into pixels.
     */
    public void applyStyle(LinkSetting setting, float scale) {
        removeAllViews();
        if (link.linkShowType == SHOW_TEXT && !TextUtils.isEmpty(link.linkShowValue)) {
            TextView tv = new TextView(getContext());
            tv.setText(link.linkShowValue);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(parseColor(link.linkShowFontColor, Color.BLACK));
            if (link.linkShowFontSize > 0) {
                tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, link.linkShowFontSize * scale);
            }
            addView(tv, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        } else if (link.linkShowType == SHOW_IMAGE) {
            imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
            addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
        applyBox(setting);
    }

    /**
     * The outline of the link setting (colours without '#', opacities 0-100), when it says to
     * show links of this kind.
     */
    private void applyBox(LinkSetting setting) {
        if (setting == null || setting.linkDisplay != 1) {
            setBackground(null);
            return;
        }
        int border = withAlpha(parseColor(setting.linkBorderColor, Color.BLUE), setting.linkBorderOpacity);
        int fill = withAlpha(parseColor(setting.linkFillColor, Color.TRANSPARENT), setting.linkFillOpacity);
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(fill);
        float density = getResources().getDisplayMetrics().density;
        gd.setCornerRadius(4 * density);
        gd.setStroke(Math.max(1, (int) (2 * density)), border);
        setBackground(gd);
    }

    /**
     * Shows a picture file in the box; false when the file is not on the device yet.
     */
    public boolean showImageFile(File file) {
        if (imageView == null || file == null || !file.isFile()) return false;
        int w = getLayoutParams() != null ? getLayoutParams().width : 0;
        int h = getLayoutParams() != null ? getLayoutParams().height : 0;
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int sample = 1;
        while (w > 0 && h > 0 && options.outWidth / (sample * 2) >= w && options.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (bitmap == null) return false;
        imageView.setImageBitmap(bitmap);
        return true;
    }

    public boolean showsImage() {
        return imageView != null;
    }

    /**
     * Marks the link whose audio is playing.
     */
    public void setPlaying(boolean playing) {
        if (selected == playing) return;
        selected = playing;
        setAlpha(playing ? 0.6f : 1.0f);
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onLinkBoxClick(this);
        }
    }

    private static int parseColor(String value, int fallback) {
        if (TextUtils.isEmpty(value)) return fallback;
        try {
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    private static int withAlpha(int color, int opacityPercent) {
        int alpha = (int) (Math.max(0, Math.min(100, opacityPercent)) / 100f * 255f);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }
}
