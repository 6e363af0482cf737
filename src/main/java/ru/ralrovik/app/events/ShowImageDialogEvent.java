/*
 * Dialog data: a message, positive-button text, and either a title or an action type. The first
 * constructor leaves title as the empty string; the second leaves type at 0.
 */
package ru.ralrovik.app.events;

public class ShowImageDialogEvent {

	String title = "";
	String message = "";
	String positive = "";
	int type = 0;

	public ShowImageDialogEvent(String message, String positive, int type) {
		this.message = message;
		this.positive = positive;
		this.type = type;
	}

	public ShowImageDialogEvent(String title, String message, String positive) {
		this.title = title;
		this.message = message;
		this.positive = positive;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getPositiveText() {
		return positive;
	}

	public int getActionType() {
		return type;
	}
}
