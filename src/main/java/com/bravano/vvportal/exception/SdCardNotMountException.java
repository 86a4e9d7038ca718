package com.bravano.vvportal.exception;

import java.io.IOException;

/**
 * Thrown where a book file is asked for while no external storage is mounted.
 */
public class SdCardNotMountException extends IOException {

	public SdCardNotMountException() {
		super("sd card not mounted");
	}
}
