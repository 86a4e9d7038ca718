/*
 * Binds one promotion record row in the list: the cover image size and source depend on whether
 * the record is a checkout or has a square cover, and the price text is signed and colored by
 * whether money went out or came in. The adapter calls bind for each record row, and rows are
 * recycled, so every branch resets the sizes, colors and visibility it changes.
 */
package com.bravano.vvportal.promo;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindColor;
import butterknife.BindDimen;
import butterknife.BindView;
import butterknife.ButterKnife;

import com.android.volley.toolbox.NetworkImageView;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.customview.stickyitemdecoration.StickyItemInfo;
import com.bravano.vvportal.image.ImageLoader2;
import com.bravano.vvportal.promo.model.PromoInfo;
import com.bravano.vvportal.promo.model.PromoRecord;
import com.bravano.vvportal.util.TextViewUtils;

public class PromoHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tv_promo_holder_n)
    TextView tvName;
    @BindView(R.id.tv_promo_holder_d)
    TextView date;
    @BindView(R.id.iv_promo_holder)
    NetworkImageView iv;
    @BindView(R.id.tv_promo_holder_p)
    TextView tvPrice;
    @BindView(R.id.tv_promo_holder_c)
    TextView tvCustomer;

    /**
     * Square side for checkout and square covers, also the width of every cover.
     */
    @BindDimen(R.dimen.promo_data_img_cube) int cubeSize;
    /**
     * Height of non-square covers, paired with cubeSize as width.
     */
    @BindDimen(R.dimen.promo_data_img) int height;
    @BindColor(R.color.black) int cBlack;
    @BindColor(R.color.orange) int cOrange;

    public PromoHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);
    }

    /**
     * Only used for record rows: it reads the record inside the row, which summary rows do not
     * carry.
     */
    public void bind(StickyItemInfo<PromoInfo> stickyItemInfo) {
        PromoRecord info = stickyItemInfo.getData().record;
        bindImage(info);
        bindInfo(info);
    }

    /**
     * Recycled rows can hold another size, so width and height are set on every bind before
     * applying the layout params.
     */
    private void bindImage(PromoRecord info) {
        ViewGroup.LayoutParams layoutParams = iv.getLayoutParams();
        if (info.isCheckout() || info.hasSquareCover()) {
            layoutParams.height = layoutParams.width = cubeSize;
            if (info.isCheckout())  {
                iv.setDefaultImageResId(R.mipmap.ic_promo_checkout);
                iv.setErrorImageResId(R.mipmap.ic_promo_checkout);
                iv.setImageUrl("", null);
            } else {
                loadImage(info);
            }
        } else {
            layoutParams.width = cubeSize;
            layoutParams.height = height;
            loadImage(info);
        }
        iv.setLayoutParams(layoutParams);
    }

    /**
     * Typed covers build their URL and load through the cover type; others use the plain cover URL
     * from company, item and file.
     */
    private void loadImage(PromoRecord info) {
        if (info.hasTypedCover()) {
            String coverUrl = ImageLoader2.getTypedCoverUrl(info.coverType, info.companyId, info.itemId, info.coverFile);
            ImageLoader2.loadTypedCover(iv, coverUrl, info.coverType);
        } else {
            String coverUrl = ImageLoader2.getCoverUrl(info.companyId, info.itemId, info.coverFile);
            ImageLoader2.loadCover(iv, coverUrl);
        }
    }

    /**
     * Checkout rows show a fixed title, a black price with a minus sign and no customer line;
     * others show the record name, an orange price with a plus sign and the customer name, e.g.
     * priceText 12.50 gives "-12.50" or "+12.50".
     */
    private void bindInfo(PromoRecord info) {
        if (info.isCheckout()) {
            TextViewUtils.setTextRes(tvName, R.string.s0046);
            tvPrice.setTextColor(cBlack);
            TextViewUtils.setText(tvPrice, "-" + info.priceText);
            tvCustomer.setVisibility(View.GONE);
        } else {
            TextViewUtils.setText(tvName, info.name);
            tvPrice.setTextColor(cOrange);
            TextViewUtils.setText(tvPrice, "+" + info.priceText);
            tvCustomer.setVisibility(View.VISIBLE);
            TextViewUtils.setText(tvCustomer, MyApplication.instance.getString(R.string.s0060, info.customerName));
        }
        TextViewUtils.setText(date, info.dateText);
    }
}
