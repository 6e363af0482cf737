/*
 * Event with a single isShow flag that is fixed at construction.
 */
package ru.ralrovik.app.events;

public class OnShowRegFragment {
	private boolean isShow = false;
	public OnShowRegFragment(boolean isShow){
		this.isShow = isShow;
	}
	public boolean isShow(){
		return isShow;
	}
}
