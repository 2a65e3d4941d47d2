/*
 * Stand-in for the analytics SDK v3 logger: with nothing sent, there is nothing to log.
 */
package com.google.analytics.tracking.android;

public class Logger {
	public enum LogLevel { VERBOSE, INFO, WARNING, ERROR }

	/**
	 * Level ignored, unlike the SDK.
	 */
	public void setLogLevel(LogLevel level) {
	}
}
