package com.bravano.vvportal.viewer.pdf;

import android.content.Context;
import android.content.SharedPreferences;

import com.bravano.vvportal.MyApplication;
import com.bravano.vvportal.viewer.questionbank.QuestionSelectionItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.MemberAnswerItem;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionAnswerInfo;
import com.bravano.vvportal.viewer.questionbank.data.bean.QuestionOption;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Keeps what the reader leaves on a page: the member's answers to its questions, graded when they
 * are set and stored per member and question in the preferences "question_answers".
 */
public class PageSaver {

	private static final String PREFS_ANSWERS = "question_answers";

	/** The selected chips become the answer; it is correct when they match the correct answer ("A,C"). */
	public static void setSelectionAnswer(QuestionAnswerInfo question, ArrayList<QuestionSelectionItem> items) {
		StringBuilder chosen = new StringBuilder();
		question.memberAnswer.items.clear();
		for (QuestionSelectionItem item : items) {
			if (!item.selected) continue;
			question.memberAnswer.items.add(new MemberAnswerItem(item.answer.sequence, item.answer.content));
			if (chosen.length() > 0) chosen.append(',');
			chosen.append(item.answer.content);
		}
		question.memberAnswer.correct = chosen.length() > 0
				&& chosen.toString().equalsIgnoreCase(question.correctAnswer.replace(" ", ""));
	}

	/** The filled-in text becomes the answer; it is correct when it equals one accepted answer. */
	public static void setBlankAnswer(QuestionAnswerInfo question, String content) {
		String text = content.trim();
		question.memberAnswer.items.clear();
		if (!text.isEmpty()) question.memberAnswer.items.add(new MemberAnswerItem(1, text));
		boolean correct = false;
		if (!text.isEmpty()) {
			if (question.options.isEmpty()) {
				correct = text.equalsIgnoreCase(question.correctAnswer.trim());
			} else {
				for (QuestionOption option : question.options) {
					if (text.equalsIgnoreCase(option.content.trim())) {
						correct = true;
						break;
					}
				}
			}
		}
		question.memberAnswer.correct = correct;
	}

	/** Stores the member's answer to the question, replacing the one stored before. */
	public static void saveAnswer(QuestionAnswerInfo question) throws JSONException {
		JSONArray items = new JSONArray();
		for (MemberAnswerItem item : question.memberAnswer.items) {
			items.put(new JSONObject().put("sequence", item.sequence).put("content", item.content));
		}
		JSONObject answer = new JSONObject().put("items", items).put("correct", question.memberAnswer.correct);
		SharedPreferences prefs = MyApplication.instance.getSharedPreferences(PREFS_ANSWERS, Context.MODE_PRIVATE);
		prefs.edit().putString(answerKey(question.questionId), answer.toString()).commit();
	}

	private static String answerKey(int questionId) {
		int memberId = MyApplication.instance.member == null ? 0 : MyApplication.instance.member.id;
		return memberId + "_" + questionId;
	}
}
