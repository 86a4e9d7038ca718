/*
 * Recharge price tile that shows one price twice: as formatted real money, and as a virtual-coin
 * amount with the number enlarged and coloured. The constructor inflates the layout and applies
 * the normal background. ButterKnife binds the two text views and the price colour only in
 * onFinishInflate, so setPrice must not be called before then. Selection is a flag that the
 * background drawable mirrors.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindColor;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;

import java.math.BigDecimal;
import java.text.DecimalFormat;

public class RechargePriceButton extends RelativeLayout {

    @BindView(R.id.tv_recharge_price_real)
    TextView tvReal;

    @BindView(R.id.tv_recharge_price_virtual)
    TextView tvVir;

    @BindColor(R.color.c_ff9631)
    int priceColor;

    private final DecimalFormat priceFormat;
    private final DecimalFormat virtualFormat;

    private String price;

    private boolean selected;

    public RechargePriceButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.layout_recharge_price, this);

        readAttributes(context, attrs);

        // selected is still false here, so every new tile starts with the normal background.
        refreshState();

        // Real prices always show two decimals, so "6" becomes "6.00". The virtual amount drops
        // trailing zeros, so 6 becomes "6" and 6.5 becomes "6.5".
        priceFormat = new DecimalFormat("0.00");

        virtualFormat = new DecimalFormat("0.##");
    }

    private void readAttributes(Context context, AttributeSet attrs) {

    }

    private void updatePriceText() {
        // price must be a decimal string: BigDecimal throws on null or on text that is not a
        // number, before any view is touched.
        BigDecimal price = new BigDecimal(this.price);

        String priceStr = priceFormat.format(price.doubleValue());
        tvReal.setText(getContext().getString(R.string.sts_13007, priceStr));

        String viPrice = virtualFormat.format(price.doubleValue());
        // The coin name from the application info is appended right after the number. For a price
        // of 6.5 the number part is "6.5", three characters, and only those get the size and
        // colour spans.
        String viText = viPrice + MyApplication.instance.appInfo.coinName;
        SpannableString sp = new SpannableString(viText);
        RelativeSizeSpan sizeSpan = new RelativeSizeSpan(1.5f);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(priceColor);
        // 只对数字部分设置样式
        sp.setSpan(sizeSpan, 0, viPrice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        sp.setSpan(colorSpan, 0, viPrice.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvVir.setText(sp);

        refreshState();
    }

    /**
     * Reapplies the background for the current flag. The two setters it calls also write the flag,
     * which keeps the flag and the drawable in step.
     */
    public void refreshState() {
        if (selected) {
            setSelectedBackground();
        } else {
            setNormalBackground();
        }
    }

    public void setSelectedBackground() {
        setBackground(getResources().getDrawable(R.drawable.bg_corner_recharge_price_select));
        selected = true;
    }

    public void setNormalBackground() {
        setBackground(getResources().getDrawable(R.drawable.bg_corner_recharge_price));
        selected = false;
    }

    public String getPrice() {
        return price;
    }

    public boolean getSele() {
        return selected;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        ButterKnife.bind(this);
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        super.onRestoreInstanceState(state);
    }

    public void setPrice(String price) {
        this.price = price;
        updatePriceText();
    }

    /**
     * Only stores the flag; the background changes at the next refreshState or setPrice.
     */
    public void setSele(boolean sele) {
        this.selected = sele;
    }

}
