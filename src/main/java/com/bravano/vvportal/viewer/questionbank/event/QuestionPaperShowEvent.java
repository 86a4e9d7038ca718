package com.bravano.vvportal.viewer.questionbank.event;

/** The question paper of a question opened (show true) or closed on a page. */
public class QuestionPaperShowEvent {
	public final int questionId;
	public final boolean show;
	public final int pageNo;

	public QuestionPaperShowEvent(int questionId, boolean show, int pageNo) {
		this.questionId = questionId;
		this.show = show;
		this.pageNo = pageNo;
	}
}
