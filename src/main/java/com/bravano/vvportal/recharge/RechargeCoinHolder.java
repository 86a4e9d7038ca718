/*
 * Represents one recharge amount cell. bindCoin shows the coin's price and selection state. A
 * click anywhere on the item view posts a RechargeCoinClickEvent on the default EventBus rather
 * than changing the selection itself.
 */
package com.bravano.vvportal.recharge;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bravano.vvportal.R;
import com.bravano.vvportal.customview.RechargePriceButton;

import org.greenrobot.eventbus.EventBus;

public class RechargeCoinHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private RechargeCoin coin;

    @BindView(R.id.rpb)
    RechargePriceButton rpb;

    public RechargeCoinHolder(View itemView) {
        super(itemView);

        ButterKnife.bind(this, itemView);
        itemView.setOnClickListener(this);
    }

    public void bindCoin(RechargeCoin coin) {
        this.coin = coin;

        rpb.setSele(coin.selected);
        rpb.setPrice(coin.price);
    }

    @Override
    public void onClick(View v) {
        // Posts the coin from the latest bindCoin. Before any bind it is null, and
        // RechargeFragment's handler ignores that.
        EventBus.getDefault().post(new RechargeCoinClickEvent(coin));
    }
}
