/*
 * Item card whose layout variant, name colour and card placement come from three XML attributes.
 * The constructor reads them first, because initViews picks the layout from layoutStyle and moves
 * the card when bottomAligned is set. setViews then colours the name from colorStyle. Callers fill
 * the public text, cover and flag views directly, and may resize the cover group afterwards.
 */
package com.bravano.vvportal.customview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.AppAttrs;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;

public class RecItemView extends RelativeLayout {

    private int layoutStyle;
    private int colorStyle;
    private boolean bottomAligned;

    public TextView nameText;
    public TextView introText;
    public NetworkImageView coverImage;
    public ImageView bookTypeFlag;

    private View cardView;
    private View coverGroup;

    public RecItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews(context);
        setViews(context);
    }

    private void initViews(Context context) {
        // layoutStyle 0 picks style 1; every other value picks style 2.
        View view =
        LayoutInflater.from(context).inflate(
        layoutStyle == 0 ? R.layout.layout_rec_style_1 : R.layout.layout_rec_style_2, this);

        nameText = view.findViewById(R.id.tv_rec_name);

        introText = view.findViewById(R.id.tv_rec_intro);

        coverImage = view.findViewById(R.id.iv_rec);

        cardView = view.findViewById(R.id.card_rec);

        coverGroup = view.findViewById(R.id.rl_rec_cover_group);

        bookTypeFlag = view.findViewById(R.id.iv_rec_book_type_flag);

        if (bottomAligned) {
            // The cast needs card_rec's parent to be a RelativeLayout in both layouts. The rule
            // swap moves the card from the centre to the bottom edge.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cardView.getLayoutParams();
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppAttrs.Styleable.RecItemView);

        // Index 0 is the layout style, index 2 the colour style and index 1 the bottom alignment;
        // all default to 0 or false.
        layoutStyle = typedArray.getInt(0, 0);
        colorStyle = typedArray.getInt(2, 0);
        bottomAligned = typedArray.getBoolean(1, false);

        typedArray.recycle();
    }

    private void setViews(Context context) {
        // colorStyle 0 and 1 each have their own colour, and any other value falls to the third.
        // Colours come from the application's resources, so MyApplication.instance must already be
        // set.
        if (colorStyle == 0) {
            nameText.setTextColor(MyApplication.instance.getResources().getColor(R.color.text_rec_left_name));
        } else if (colorStyle == 1) {
            nameText.setTextColor(MyApplication.instance.getResources().getColor(R.color.text_rec_right_top_name));
        } else {
            nameText.setTextColor(MyApplication.instance.getResources().getColor(R.color.text_rec_right_bot_name));
        }
    }

    public void squareCoverGroup() {
        // Height takes the width value as it stands: a fixed width of 300 px gives a height of
        // 300, while MATCH_PARENT or WRAP_CONTENT copies that constant. The change applies at the
        // next layout pass, as it does in setCoverGroupH.
        ViewGroup.LayoutParams params = coverGroup.getLayoutParams();
        params.height = params.width;
    }

    public void setCoverGroupH(int h) {
        coverGroup.getLayoutParams().height = h;
    }
}
