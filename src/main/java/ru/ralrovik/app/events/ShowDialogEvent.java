package ru.ralrovik.app.events;

/**
 * Просьба показать сообщение в диалоге с кнопкой OK (MainActivity.showMessageBox).
 * The title stays empty: the dialog then shows the message alone.
 */
public class ShowDialogEvent {

	private String title = "";
	private String message = "";

	public ShowDialogEvent(String message) {
		this.message = message;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}
}
