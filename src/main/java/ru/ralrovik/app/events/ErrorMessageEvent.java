/*
 * Carries an error either as an Exception or as a plain message, one per constructor. The message
 * wins over the exception in both getUsefulErrorMessage and toString, and toString prefixes it
 * with "String:".
 */
package ru.ralrovik.app.events;

public class ErrorMessageEvent {
	Exception exception = null;
	String errorMessage = null;

	public ErrorMessageEvent(Exception exception) {
		this.exception = exception;
	}

	public ErrorMessageEvent(String message) {
		this.errorMessage = message;
	}

	public Exception getException() {
		return exception;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	/**
	 * Returns the message, else the exception's getMessage(), which may itself be null, else the
	 * text "Unknown error.".
	 */
	public String getUsefulErrorMessage() {
		String result = "Unknown error.";
		if (errorMessage != null) {
			result = errorMessage;
		} else if (exception != null) {
			result = exception.getMessage();
		}
		return result;
	}

	@Override
	public String toString() {
		String result = "Unknown error.";
		if (errorMessage != null) {
			result = "String:" + errorMessage;
		} else if (exception != null) {
			result = exception.toString();
		}
		return result;
	}
}
