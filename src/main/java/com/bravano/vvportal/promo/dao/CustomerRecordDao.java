package com.bravano.vvportal.promo.dao;

/** The stored records of the member's own customers' purchases, read as RecommendRecordDao reads. */
public class CustomerRecordDao extends RecommendRecordDao {

	private static final CustomerRecordDao INSTANCE = new CustomerRecordDao();

	private CustomerRecordDao() {
		super("customers");
	}

	public static CustomerRecordDao getInstance() {
		return INSTANCE;
	}
}
