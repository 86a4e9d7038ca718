/*
 * Fills one list row per purchase record: the name line, team-buy status, price or activation
 * label, purchase time, validity period and text colors. convert hands each row to fillHolder,
 * which compares the record's second-based times with the current time. The shared date format and
 * color fields are read for every row. Invalid records are grayed out, and the invalid marker
 * shows only for an invalid record whose period has ended and that has no team buy still running.
 */
package com.bravano.vvportal.activity;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.bravano.vvportal.R;
import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.entity.PurchaseRecord;
import com.bravano.vvportal.multimedia.DurationFormatter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class PurchaseRecordAdapter extends BaseQuickAdapter<PurchaseRecord, BaseViewHolder> {
    /**
     * Shared by all rows; record times are in seconds and are multiplied by 1000 before
     * formatting.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault());
    private final int grayColor = Color.parseColor("#cccccc");

    /**
     * Colors are read while the adapter is built, so MyApplication.instance must already be set.
     */
    private int mediumGreyColor = MyApplication.instance.getResources().getColor(R.color.c_8a8a8a);
    private int darkTextColor = MyApplication.instance.getResources().getColor(R.color.c_333333);
    private int orangeTextColor = MyApplication.instance.getResources().getColor(R.color.orange_2);

    public PurchaseRecordAdapter(int layoutResId, List<PurchaseRecord> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, PurchaseRecord item) {
        fillHolder(helper, item);
    }

    protected void fillHolder(BaseViewHolder helper, PurchaseRecord record) {
        MyApplication application = MyApplication.instance;

        // buyType 1 shows the whole-purchase label; any other value fills the item count into the
        // partial label, e.g. 3 items gives buy_record_part with 3.
        if (record.buyType == 1) {
            helper.setText(R.id.tv_purchase_record_name, R.string.buy_record_whole);
        } else {
            int recordCount = record.items.size();
            helper.setText(R.id.tv_purchase_record_name, MyApplication.instance.getString(R.string.buy_record_part, recordCount));
        }

        // Current time in seconds, so it can be compared with teamBuyEndTime and endTime, which
        // are also in seconds.
        long now = System.currentTimeMillis() / 1000;
        double price;
        boolean teamBuying = false;
        if (record.isTeamBuy()) {
            helper.setVisible(R.id.tv_purchase_record_team_buy, true);

            // Members still needed, e.g. a team of 5 with 3 joined gives 2.
            int joiners = record.teamBuyMemberCount - record.teamBuyJoinedCount;
            long duration = record.teamBuyEndTime - now;
            String s;

            price = record.teamBuyPrice;

            // The team buy counts as finished once it succeeded or its end time is at or before
            // now. Only otherwise is teamBuying set, and that flag later keeps the invalid marker
            // hidden.
            if (record.isTeamBuySuccess() || duration <= 0) {
                helper.setText(R.id.tv_purchase_record_team_buy, R.string.detail_team_buy_success);
            } else {
                teamBuying = true;
                // Remaining seconds are turned into a label and shown with the count of members
                // still needed.
                String timeLabel = DurationFormatter.format(duration, application);
                s = application.getString(R.string.detail_team_buy_in_progress, joiners, timeLabel);
                helper.setText(R.id.tv_purchase_record_team_buy, s);
            }
        } else {
            price = record.price;
            helper.setGone(R.id.tv_purchase_record_team_buy, true);
        }

        // Activation goods show the activation label; other goods show the price chosen above,
        // which is the team-buy price for team buys and the regular price otherwise.
        if (record.goods.isActivation()) {
            helper.setText(R.id.tv_purchase_record_status, R.string.activate);
        } else {
            String priceStr = application.getString(R.string.buy_record_price, price);
            helper.setText(R.id.tv_purchase_record_status, priceStr);
        }

        // The L suffix keeps the multiplication in long arithmetic.
        String time = dateFormat.format(new Date(record.buyTime * 1000L));
        String buyTime = application.getString(R.string.buy_time, time);
        helper.setText(R.id.tv_purchase_record_buy_time, buyTime);

        boolean expired = false;
        // 9999999999 marks a period without end
        if (record.endTime == 9999999999L) {
            String periodTime = application.getString(R.string.period_time_forever);
            helper.setText(R.id.tv_purchase_record_period_time, periodTime);
        } else {
            String purchaseTimeString;

            String startTime = dateFormat.format(new Date(record.startTime * 1000L));
            String endTime = dateFormat.format(new Date(record.endTime * 1000L));

            // Only a period with an end can expire; the endless marker above never sets expired.
            if (now > record.endTime) expired = true;

            purchaseTimeString = application.getString(R.string.period_time, startTime, endTime);
            helper.setText(R.id.tv_purchase_record_period_time, purchaseTimeString);
        }

        // 颜色
        if (!record.valid) { // 颜色
            // Invalid records use gray on all five text views, including the team-buy line even
            // when it is hidden.
            helper.setTextColor(R.id.tv_purchase_record_buy_time, grayColor);
            helper.setTextColor(R.id.tv_purchase_record_period_time, grayColor);
            helper.setTextColor(R.id.tv_purchase_record_name, grayColor);
            helper.setTextColor(R.id.tv_purchase_record_status, grayColor);
            helper.setTextColor(R.id.tv_purchase_record_team_buy, grayColor);

            // teamBuying can be true only for team buys, so this test amounts to "expired and no
            // team buy in progress". For example, a plain purchase whose endTime is before now
            // shows the marker and returns early.
            if ((!record.isTeamBuy() || !teamBuying) && expired) {
                helper.setGone(R.id.tv_purchase_record_invalid, false);
                return;
            }

        } else {
            // Valid records get their normal colors back, because a recycled row may have been
            // grayed for an earlier record.
            helper.setTextColor(R.id.tv_purchase_record_buy_time, mediumGreyColor);
            helper.setTextColor(R.id.tv_purchase_record_period_time, mediumGreyColor);
            helper.setTextColor(R.id.tv_purchase_record_team_buy, mediumGreyColor);
            helper.setTextColor(R.id.tv_purchase_record_name, darkTextColor);
            helper.setTextColor(R.id.tv_purchase_record_status, orangeTextColor);
        }

        // Every path that does not return above hides the marker, so a recycled row does not keep
        // it from an earlier record.
        helper.setGone(R.id.tv_purchase_record_invalid, true);
    }
}
