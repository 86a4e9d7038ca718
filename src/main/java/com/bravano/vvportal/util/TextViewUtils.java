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

    public static void setTextRes(TextView textView, int resId) {
        setText(textView, resId);
    }
}
