/*
 * Title bar for popup screens: a title text on a coloured background, with a return button whose
 * clicks are passed to a PopupTitleListener. The constructor reads the title and background from
 * XML, inflates the layout, then applies them in setupView. Callers can later change the title,
 * show or hide the return button, or switch to the light style. Each of these calls acts on the
 * views at once.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.util.TextViewUtils;

public class PopupFragmentTitle extends RelativeLayout implements View.OnClickListener {

    private TextView titleView;

    private ImageView returnButton;

    private PopupTitleListener listener;

    private String titleText;

    private int bgColor;

    public PopupFragmentTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews(context);
        setupView();
    }

    private void initViews(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.layout_popup_fragment_title, this);

        titleView = (TextView) view.findViewById(R.id.tv_popup_frag_title);

        returnButton = (ImageView) view.findViewById(R.id.btn_popup_frag_return);
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.PopupFragmentTitle);
        // Index 1 is the title and may be null when unset. Index 0 is the background, which falls
        // back to the theme colour. That fallback needs MyApplication.instance to be set before
        // inflation.
        titleText = typedArray.getString(1);
        bgColor = typedArray.getColor(0, MyApplication.instance.themeConfig.themeColor);
        typedArray.recycle();
    }

    private void setupView() {
        // A null or empty title hides the text view with GONE so it takes no space; either
        // setTitle call shows it again.
        if (!TextUtils.isEmpty(titleText)) {
            titleView.setVisibility(VISIBLE);
            titleView.setText(titleText);
        } else {
            titleView.setVisibility(GONE);
        }

        setBackgroundColor(bgColor);

        // Only the return button is wired to this listener, so onClick does not need to check
        // which view was clicked.
        returnButton.setOnClickListener(this);
    }

    public void showReturnButton() {
        returnButton.setVisibility(VISIBLE);
    }

    /**
     * With isLight false nothing changes and any earlier light style stays. With true, the
     * background, the return icon and the title colour (opaque white) are all replaced.
     */
    public void setLightStyle(boolean isLight, int activeColor) {
        if (isLight) {
            setBackgroundColor(activeColor);
            returnButton.setImageResource(R.mipmap.btn_return_cube_light);
            titleView.setTextColor(0xFFFFFFFF);
        }
    }

    public void hideReturnButton() {
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        returnButton.setVisibility(INVISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before a listener is set, or after null is set, are dropped.
        if (listener != null) {
            listener.onPFTReturnClick();
        }
    }

    public void setPTFLis(PopupTitleListener lis) {
        this.listener = lis;
    }

    /**
     * title is a string resource id; both overloads make the title visible even if setupView hid
     * it.
     */
    public void setTitle(int title) {
        titleView.setText(title);
        titleView.setVisibility(VISIBLE);
    }

    public void setTitle(String title) {
        TextViewUtils.setText(titleView, title);
        titleView.setVisibility(VISIBLE);
    }

    public interface PopupTitleListener {
        void onPFTReturnClick();
    }

}
