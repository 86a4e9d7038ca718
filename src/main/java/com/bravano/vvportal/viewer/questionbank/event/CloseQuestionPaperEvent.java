package com.bravano.vvportal.viewer.questionbank.event;

/** Asks the host to remove the open question paper. */
public class CloseQuestionPaperEvent {
}
