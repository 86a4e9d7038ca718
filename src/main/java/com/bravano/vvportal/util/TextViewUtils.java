package com.bravano.vvportal.util;

import android.widget.TextView;

/**
 * Sets a label's text. A null text clears the label instead of leaving the old text.
 */
public class TextViewUtils {

    public static void setText(TextView textView, CharSequence text) {
        textView.setText(text == null ? "" : text);
    }

    public static void setText(TextView textView, int resId) {
        textView.setText(resId);
    }

    /** The string resource formatted with the arguments. */
    public static void setText(TextView textView, int resId, Object... args) {
        setText(textView, textView.getContext().getString(resId, args));
    }

    /** The price to pay for the whole book: its whole price after any discount, else its price. */
    public static double getPrice(com.bravano.vvportal.entity.Book book) {
        return book.priceInfo != null ? getPrices(book.priceInfo)[1] : book.price;
    }

    public static void setTextRes(TextView textView, int resId) {
        setText(textView, resId);
    }

    /** The prices to pay, after any discount: {one part, the whole book}. */
    public static double[] getPrices(com.bravano.vvportal.entity.PriceInfo priceInfo) {
        return priceInfo.hasDiscount() ? calcDiscountPrices(priceInfo) : new double[]{priceInfo.price, priceInfo.wholePrice};
    }

    /** The discounted prices, rounded to cents: {one part, the whole book}. */
    public static double[] calcDiscountPrices(com.bravano.vvportal.entity.PriceInfo priceInfo) {
        return new double[]{Math.round(priceInfo.price * priceInfo.discount * 100) / 100d,
                Math.round(priceInfo.wholePrice * priceInfo.discount * 100) / 100d};
    }

    /**
     * Shows the price to pay; with a discounted price (newPrice, 0 for none) the original price
     * shows beside it, struck through.
     */
    public static void setPriceText(android.content.res.Resources res, TextView tvOri, TextView tvReal, double price, double newPrice) {
        java.text.DecimalFormat format = new java.text.DecimalFormat("0.00");
        String unit = com.bravano.vvportal.MyApplication.instance.appInfo.currencyUnit;
        tvReal.setText(format.format(newPrice > 0 ? newPrice : price) + unit);
        tvOri.setVisibility(newPrice > 0 ? android.view.View.VISIBLE : android.view.View.GONE);
        tvOri.setText(format.format(price) + unit);
        tvOri.setPaintFlags(tvOri.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }
}
