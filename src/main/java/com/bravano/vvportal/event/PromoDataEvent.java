package com.bravano.vvportal.event;

/** The promo records were stored; the page reads them again. */
public class PromoDataEvent {
}
