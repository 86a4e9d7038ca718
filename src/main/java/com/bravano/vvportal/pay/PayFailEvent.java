package com.bravano.vvportal.pay;

/** The order could not be made, or it was not paid. */
public class PayFailEvent {
}
