package com.bravano.vvportal.viewer.questionbank.data.bean;

import java.io.Serializable;

/** One option of a question, by its position and text. */
public class QuestionOption implements Serializable {
	public int sequence;
	public String content = "";
}
