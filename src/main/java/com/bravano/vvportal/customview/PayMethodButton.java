/*
 * Shows one payment choice as a label, an icon and a selection flag, all set from two XML
 * attributes. The constructor reads the attributes, inflates the child views, then sets the label.
 * A payType other than 0 or 1 hides the whole button and leaves its images unset. After that,
 * setPaySelected is the only way to change state, and it swaps both images between their selected
 * and normal forms.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;

public class PayMethodButton extends RelativeLayout {

    private int payType;
    private boolean selected;

    private ImageView flagView;
    private ImageView iconView;
    private TextView textView;

    public PayMethodButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before inflation and before the text refresh, because refreshText
        // and refreshImages branch on payType and selected and use the views found by initViews.
        readAttributes(context, attrs);
        initViews(context);
        refreshText();
    }

    private void refreshText() {
        if (payType == 0) {
            textView.setText(R.string.sts_13050);
        } else if (payType == 1) {
            textView.setText(R.string.sts_13051);
        } else {
            setVisibility(GONE);
            return;
        }
        refreshImages();
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_pay_method, this);

        flagView = view.findViewById(R.id.iv_pay_method_flag);

        iconView = view.findViewById(R.id.iv_pay_method_icon);

        textView = view.findViewById(R.id.tv_pay_method);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.PayMethodButton);

        // payType comes from index 1 and defaults to 0, so an unset attribute gives the first
        // method; selected comes from index 0 and defaults to false.
        payType = typedArray.getInt(1, 0);
        selected = typedArray.getBoolean(0, false);

        typedArray.recycle();
    }

    private void refreshImages() {
        if (payType == 0) {
            iconView.setImageResource(selected ? R.mipmap.ic_pay_alipay : R.mipmap.ic_pay_alipay_n);
        } else if (payType == 1) {
            iconView.setImageResource(selected ? R.mipmap.ic_pay_wxpay : R.mipmap.ic_pay_wxpay_n);
        }

        // The flag is set for both known types, so it always agrees with the selected field after
        // construction or setPaySelected.
        flagView.setImageResource(selected ? R.mipmap.ic_pay_selected : R.mipmap.ic_pay_normal);
    }


    public void setPaySelected(boolean selected) {
        this.selected = selected;
        refreshImages();
    }

}
