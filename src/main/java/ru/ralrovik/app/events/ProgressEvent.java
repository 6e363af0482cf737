/*
 * Event asking to show or hide progress; AuthFragment posts it around Google+ login. progress
 * stays null with the one-argument constructor.
 */
package ru.ralrovik.app.events;

public class ProgressEvent {
	boolean show = false;
	Integer progress = null;

	public ProgressEvent(boolean show) {
		this.show = show;
	}

	public ProgressEvent(boolean show, Integer progress) {
		this.show = show;
		this.progress = progress;
	}

	public boolean isShow() {
		return show;
	}

	public Integer getProgress() {
		return progress;
	}
}
