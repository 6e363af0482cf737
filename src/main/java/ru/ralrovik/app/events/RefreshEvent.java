/*
 * Event naming the object that asked for a refresh; BaseListFragment passes itself.
 */
package ru.ralrovik.app.events;

public class RefreshEvent {

	Object initiator = null;

	public RefreshEvent(Object initiator) {
		this.initiator = initiator;
	}

	public Object getInitiator() {
		return initiator;
	}
}
