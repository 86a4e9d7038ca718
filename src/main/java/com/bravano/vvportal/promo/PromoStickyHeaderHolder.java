/*
 * Shows a sticky header row for a promo list. The holder binds its single text view and renders a
 * PromoInfo as two lines, where only the first line, the title, is resized and recoloured.
 * bindHeaderText is static and takes the TextView as an argument, so it needs no holder instance.
 */
package com.bravano.vvportal.promo;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.device.ScreenUtil;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyItemInfo;
import com.bravano.vvportal.promo.model.PromoInfo;

public class PromoStickyHeaderHolder extends RecyclerView.ViewHolder {
    /**
     * Computed once when the class loads: 14sp is converted to pixels with the metrics ScreenUtil
     * returns at that moment, and is not recomputed afterwards.
     */
    public static int textSizePx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, ScreenUtil.getDisplayMetrics());
    /**
     * Also read at class load, so MyApplication.instance must already be set before this class is
     * first touched.
     */
    public static int textColor = MyApplication.instance.getResources().getColor(R.color.c_333333);

    @BindView(R.id.tv_promo_sticky_header_data)
    TextView tvData;

    public PromoStickyHeaderHolder(View itemView) {
        super(itemView);

        ButterKnife.bind(this, itemView);
    }

    public void bindItem(StickyItemInfo<PromoInfo> item) {
        PromoInfo promoInfo = item.getData();
        // With no data the TextView is left untouched and keeps whatever text an earlier binding
        // of this recycled view gave it.
        if (promoInfo != null) bindHeaderText(tvData, promoInfo);
    }

    public static void bindHeaderText(TextView tv, PromoInfo promoInfo) {
        // The string resource is formatted with count, detail and remark as its three arguments,
        // and the result becomes the second line under the title.
        String data = MyApplication.instance.getString(R.string.s0056, promoInfo.count, promoInfo.detail, promoInfo.remark);
        String title = promoInfo.title + "\n" + data;

        // The spans end at the title's length, so they cover only the first line and stop before
        // the "\n". For example, the title "Sale" gives spans over 0..4, and the data line keeps
        // the TextView's default size and colour.
        int titleLen = promoInfo.title.length();

        SpannableStringBuilder builder = new SpannableStringBuilder(title);

        AbsoluteSizeSpan ass = new AbsoluteSizeSpan(textSizePx);
        builder.setSpan(ass, 0, titleLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ForegroundColorSpan fcs = new ForegroundColorSpan(textColor);
        builder.setSpan(fcs, 0, titleLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(builder);
    }
}
