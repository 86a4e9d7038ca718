/*
 * Binds each pay-option card in a list of GoodsPayItem: the background follows the selected flag,
 * and the title and price follow the item type. Prices come from TextViewUtils.getPrices over
 * item.priceInfo and get the app's currency unit as a suffix. Cards are recycled, so the root
 * ConstraintLayout's first-seen constraints are cached in a view tag and restored on every later
 * bind. Only after that restore may a type 3 card move its title.
 */
package com.bravano.vvportal.goods;

import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.goods.model.GoodsPayItem;
import com.bravano.vvportal.util.TextViewUtils;

import java.util.List;

public class GoodsPayAdapter extends BaseQuickAdapter<GoodsPayItem, BaseViewHolder> {

    public GoodsPayAdapter(int layoutResId, List<GoodsPayItem> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, GoodsPayItem item) {
        bindGoodsItem(helper, item);
    }

    protected void bindGoodsItem(BaseViewHolder holder, GoodsPayItem item) {
        TextView tvPrice = holder.getView(R.id.tv_goods_pay_item_price);
        TextView tvTitle = holder.getView(R.id.tv_goods_pay_item_title);

        // The fragment's onItemClick moves the selected flag between items and redraws the whole
        // list, so this line is how the highlight follows a tap.
        holder.setBackgroundResource(R.id.root_goods_pay_item, item.selected ? R.drawable.bg_corner_goods_pay_selected : R.drawable.bg_corner_goods_pay_def);

        // The card's own constraints are kept on first bind and put back on later binds, so a
        // recycled card never keeps the centred title of a lesson-select card.
        ConstraintLayout root = holder.getView(R.id.root_goods_pay_item);
        // The tag key is the root's own view id, so each card view keeps its own cached
        // ConstraintSet.
        Object defSet = root.getTag(R.id.root_goods_pay_item);
        if (defSet == null) {
            ConstraintSet def = new ConstraintSet();
            def.clone(root);
            root.setTag(R.id.root_goods_pay_item, def);
        } else {
            ((ConstraintSet) defSet).applyTo(root);
        }

        // Type 1 shows index 1 and type 2 shows index 0, so the array needs at least two entries
        // once a type 1 card is bound.
        double[] priceArray = TextViewUtils.getPrices(item.priceInfo);
        String currency = MyApplication.instance.appInfo.currencyUnit;

        switch (item.type) {
            case 1:
                tvTitle.setText(R.string.buy_whole);
                // The double is joined by plain string concatenation, so 12.5 with currency "X"
                // shows "12.5X" and a whole 12 shows "12.0X".
                tvPrice.setText(priceArray[1] + currency);
                break;
            case 2:
                tvTitle.setText(R.string.buy_part);
                tvPrice.setText(priceArray[0] + currency);
                break;
            // The price is cleared here. The title is tied to the parent's top and bottom (id 0 is the
            // parent), so it sits vertically centred.
            case 3:
                tvTitle.setText(R.string.buy_select);
                tvPrice.setText("");
                // The clone is taken after the default set was restored just above, so only the
                // title's top and bottom links differ from the card's own layout.
                ConstraintSet cs = new ConstraintSet();
                cs.clone(root);
                cs.connect(R.id.tv_goods_pay_item_title, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM);
                cs.connect(R.id.tv_goods_pay_item_title, ConstraintSet.TOP, 0, ConstraintSet.TOP);
                cs.applyTo(root);
                break;
        }
    }
}
