package com.bravano.vvportal.exception;

/**
 * A lesson of a type the player can't play.
 */
public class LessonTypeException extends Exception {

	public LessonTypeException(String message) {
		super(message);
	}
}
