package com.bravano.vvportal.viewer.questionbank.data.bean;

import java.io.Serializable;

/** One part of the member's answer: a chosen option (its sequence and text) or the filled-in text. */
public class MemberAnswerItem implements Serializable {
	public int sequence;
	public String content = "";

	public MemberAnswerItem(int sequence, String content) {
		this.sequence = sequence;
		this.content = content;
	}
}
