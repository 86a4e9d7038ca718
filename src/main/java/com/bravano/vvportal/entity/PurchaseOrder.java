package com.bravano.vvportal.entity;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A member's purchase records, as the portal lists them (getPurchaseRecords).
 */
public class PurchaseOrder implements Serializable {

    public ArrayList<PurchaseRecord> records = new ArrayList<>();
}
