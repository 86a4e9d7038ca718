package com.bravano.vvportal.entity;

/**
 * Goods bought for a period: what a series' pay result names.
 */
public class PeriodGoods extends Goods {
}
