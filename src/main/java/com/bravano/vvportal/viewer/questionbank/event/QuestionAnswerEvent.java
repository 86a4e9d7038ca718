package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;

/** A question was answered (and graded) on a page. */
public class QuestionAnswerEvent {
	public final QuestionAnswerInfo question;
	public final int pageNo;

	public QuestionAnswerEvent(QuestionAnswerInfo question, int pageNo) {
		this.question = question;
		this.pageNo = pageNo;
	}
}
