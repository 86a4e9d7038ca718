/*
 * Carries one int naming the chosen turn-page kind, set only in the constructor.
 */
package com.bravano.vvportal.epubx.event;

/** Change the turn-page kind. */
public class SwitchTurnPageEvent {
	private int kind;

	public SwitchTurnPageEvent(int kind) {
		this.kind = kind;
	}

	public int getKind() {
		return kind;
	}
}
