/*
 * Event carrying a tag; the constructor always replaces the "base" default, even with null.
 */
package ru.ralrovik.app.events;

public class RefreshFeedEvent {

	String tag = "base";

	public RefreshFeedEvent(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}
}
