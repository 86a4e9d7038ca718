package com.bravano.vvportal.viewer.questionbank.data.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A question on a book page: its type (1 and 3 single choice, 2 multiple choice, 4 fill-in), its
 * options (for type 4 the accepted answers), its correct answer and the member's answer.
 */
public class QuestionAnswerInfo implements Serializable {
	public int questionId;
	public int type;
	public ArrayList<QuestionOption> options = new ArrayList<>();
	public String correctAnswer = "";
	public MemberAnswer memberAnswer = new MemberAnswer();
}
