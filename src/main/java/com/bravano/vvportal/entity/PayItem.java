package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * An order made on the portal, to be paid: payType 0 Alipay (orderInfo is the order for Alipay),
 * 1 WeChat (the WeChat pay request's fields).
 */
public class PayItem implements Serializable {

	public int payType;
	public String orderId;
	public String orderInfo;
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;
}
