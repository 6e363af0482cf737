/*
 * Event asking for a toast; AuthFragment posts one for connection errors. The one-argument
 * constructor leaves the length at 0.
 */
package ru.ralrovik.app.events;

public class ShowToastEvent {

	private String toastText = "";
	private int toastLength = 0;

	public ShowToastEvent(String text){
		toastText = text;
	}
	public ShowToastEvent(String text, int length){
		toastText = text;
		toastLength = length;
	}

	public int getToastLength(){
		return toastLength;
	}
	public String getToastText(){
		return toastText;
	}

}
