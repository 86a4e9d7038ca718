package com.bravano.vvportal.logs;

/**
 * Error ends of the app's Rx chains (Consumer&lt;Throwable&gt;): the error is logged through LogTool.
 */
public class ErrorLogger {

	public static void log(Throwable throwable) {
		LogTool.error(throwable);
	}

	public static void logError(Throwable throwable) {
		LogTool.error(throwable);
	}
}
