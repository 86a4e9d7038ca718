/*
 * A compound view that inflates its own layout into itself and shows an icon, a label, an optional
 * bottom line and a red dot. The constructor first reads the styled attributes into fields, then
 * inflates the layout, binds the child views and copies those fields onto them. The red dot starts
 * in whatever state the layout gives it and is toggled afterwards by callers; the label can be
 * replaced later with plain, resource or spanned text.
 */
package com.bravano.vvportal.personal;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;
import com.bravano.vvportal.util.TextViewUtils;

public class PersonalButton extends RelativeLayout {

    @BindView(R.id.iv_personal_btn)
    ImageView iv;
    @BindView(R.id.tv_personal_btn)
    TextView tv;
    @BindView(R.id.bl_personal_btn)
    View bl;
    @BindView(R.id.iv_personal_btn_red_dot)
    View redDot;

    private boolean showBottomLine;
    private int iconResId;
    private CharSequence text;
    private String count;

    public PersonalButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before init, because applyViews inside init reads the fields filled here.
        readAttributes(context, attrs);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.layout_personal_button, this);
        // Binding only works after inflate has added the children, so every view field stays null
        // until this line.
        ButterKnife.bind(this);
        applyViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // When an attribute is missing the defaults are: bottom line shown, launcher icon, and
        // null text, which keeps the layout's own label.
        TypedArray t = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.PersonalButton);
        // Attribute indices within the PersonalButton styleable
        showBottomLine = t.getBoolean(1, true);
        iconResId = t.getResourceId(0, R.mipmap.ic_launcher);
        text = t.getText(2);
        // The TypedArray is pooled, so it is recycled once all reads are done and must not be
        // touched afterwards.
        t.recycle();
    }

    private void applyViews() {
        setBackgroundColor(getResources().getColor(R.color.bg_main));
        // The bottom line is hidden only when the attribute is explicitly false, because the
        // default read above is true.
        if (!showBottomLine) bl.setVisibility(GONE);
        iv.setImageResource(iconResId);
        if (text != null)
            tv.setText(text);
    }

    public void showRedDot() {
        redDot.setVisibility(VISIBLE);
    }

    public void hideRedDot() {
        redDot.setVisibility(GONE);
    }

    public String getCount() {
        return count;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void setCount(String count) {
        this.count = count;
    }

    /**
     * Passes the spanned text straight to tv so its spans reach the view; tv is bound in the
     * constructor, so this works on any constructed instance.
     */
    public void setSS(SpannableString ss) {
        tv.setText(ss);
    }

    public void setText(int resId){
        TextViewUtils.setText(tv, resId);
    }

    public void setText(String text){
        TextViewUtils.setText(tv, text);
    }
}
