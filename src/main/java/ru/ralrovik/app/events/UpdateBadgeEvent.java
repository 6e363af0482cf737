/*
 * Marker event with no fields; only its type carries meaning for subscribers.
 */
package ru.ralrovik.app.events;

public class UpdateBadgeEvent {
	public UpdateBadgeEvent(){

	}
}
