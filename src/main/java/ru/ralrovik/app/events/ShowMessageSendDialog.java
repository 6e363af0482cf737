package ru.ralrovik.app.events;

/**
 * Сообщение отправлено: MainActivity shows the message in a dialog whose OK goes back from the
 * form. The title stays empty: the dialog then shows the message alone.
 */
public class ShowMessageSendDialog {

	private String title = "";
	private String message = "";

	public ShowMessageSendDialog(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
