package com.bravano.vvportal.viewer.questionbank.event;

import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;

/** An option chip was tapped (its selection already toggled). */
public class SelectionItemClickEvent {
	public final QuestionSelectionItem item;

	public SelectionItemClickEvent(QuestionSelectionItem item) {
		this.item = item;
	}
}
