/*
 * Event with a single isShown flag taken from the constructor argument.
 */
package ru.ralrovik.app.events;

public class OnSoftKeyBoardShown {

	private boolean isShown = false;
	public OnSoftKeyBoardShown(boolean show){
		isShown = show;
	}
	public boolean isShown(){
		return isShown;
	}
}
