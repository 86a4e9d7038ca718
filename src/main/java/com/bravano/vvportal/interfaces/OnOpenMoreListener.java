package com.bravano.vvportal.interfaces;

import com.bravano.vvportal.entity.Channel;

/**
 * The "more" button of a store row was tapped.
 */
public interface OnOpenMoreListener {

	void onOpenMore(Channel channel);
}
