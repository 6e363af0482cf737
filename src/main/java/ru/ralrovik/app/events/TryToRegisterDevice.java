/*
 * Marker event with no data; posting its type is the whole signal.
 */
package ru.ralrovik.app.events;

public class TryToRegisterDevice {
	
	public TryToRegisterDevice(){
	};
}
