package com.bravano.vvportal.entity;

import java.io.Serializable;

/**
 * What a scanned code opens: openType 1 book, 2 add to shelf, 3/4 detail page, 0 activation.
 */
public class QRResult implements Serializable {

	public int openType;

	public int payStatus;

	public int userId;

	public boolean activateSuccess;

	public int itemId;

	public int itemType;

	public int companyId;

	public String companyIdentifier;

	public String itemIdentifier;
}
