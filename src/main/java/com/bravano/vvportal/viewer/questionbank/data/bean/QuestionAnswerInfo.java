package com.bravano.vvportal.viewer.questionbank.data.bean;

import java.io.Serializable;
import java.util.ArrayList;

/** A question on a book page: its type (1-3 choices, 4 fill-in), its options and its correct answer. */
public class QuestionAnswerInfo implements Serializable {
	public int type;
	public ArrayList<String> options = new ArrayList<>();
	public String correctAnswer = "";
}
