package com.bravano.vvportal.viewer.questionbank.data.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** The member's answer to a question and whether it was graded correct. */
public class MemberAnswer implements Serializable {
	public ArrayList<MemberAnswerItem> items = new ArrayList<>();
	public boolean correct;
}
