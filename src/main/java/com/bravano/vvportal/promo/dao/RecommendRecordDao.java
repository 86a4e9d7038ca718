/*
 * Reads one named JSON array from the member's promo entry, which it shares with PromoSummaryDao,
 * and turns each element into a PromoRecord with its display texts. The list name given to the
 * constructor picks the array: "recommends" here, another name in a subclass. The formats are
 * passed in on each call, and records keep their stored order without being sorted.
 */
package com.bravano.vvportal.promo.dao;

import com.bravano.vvportal.database.helper.session.DbSession;
import com.bravano.vvportal.promo.model.PromoRecord;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The stored records of the items the member recommended (incomes and checkouts), with their
 * shown date, month and price made by the given formats.
 */
public class RecommendRecordDao {

	private static final RecommendRecordDao INSTANCE = new RecommendRecordDao("recommends");

	private final String listName;

	/**
	 * Package-private, so only classes in this package, such as CustomerRecordDao, can point it at
	 * another list.
	 */
	RecommendRecordDao(String listName) {
		this.listName = listName;
	}

	public static RecommendRecordDao getInstance() {
		return INSTANCE;
	}

	public List<PromoRecord> queryRecords(DbSession session, int memberId, SimpleDateFormat dateFormat,
										  SimpleDateFormat monthFormat, DecimalFormat priceFormat) throws JSONException {
		List<PromoRecord> list = new ArrayList<>();
		JSONArray array = PromoSummaryDao.read(session, memberId).optJSONArray(listName);
		// A missing array gives an empty list; each element must have time and amount, or getLong
		// or getString throws and no list is returned.
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			PromoRecord record = new PromoRecord();
			record.time = json.getLong("time");
			record.amount = json.getString("amount");
			record.checkout = json.optBoolean("checkout");
			record.name = json.optString("name");
			record.customerName = json.optString("customer");
			record.coverType = json.optInt("coverType");
			record.companyId = json.optInt("companyId");
			record.itemId = json.optInt("itemId");
			record.coverFile = json.optString("cover");
			// time is in epoch milliseconds; both texts follow the formats' time zones, so a
			// record just after midnight can fall into different months in different zones.
			Date date = new Date(record.time);
			record.dateText = dateFormat.format(date);
			record.month = monthFormat.format(date);
			// BigDecimal reads the amount text exactly, so "12.50" is formatted without binary
			// rounding; text that is not a number throws NumberFormatException, which is not a
			// JSONException.
			record.priceText = priceFormat.format(new BigDecimal(record.amount));
			list.add(record);
		}
		return list;
	}
}
