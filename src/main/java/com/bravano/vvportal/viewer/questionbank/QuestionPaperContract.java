package com.bravano.vvportal.viewer.questionbank;

import com.bravano.vvportal.BasePresenter;

/** The question paper's view and presenter types. */
public interface QuestionPaperContract {
	interface View {
		void onEventReceived(BasePresenter event);
	}

	interface Presenter extends BasePresenter {
	}
}
