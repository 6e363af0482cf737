/*
 * Event carrying an auth flag; AuthFragment posts it with true after a successful sign-in.
 */
package ru.ralrovik.app.events;

public class OnAuthEvent {

	private boolean isAuth = false;
	public OnAuthEvent(boolean isAuth) {
		this.isAuth = isAuth;
	}
	public boolean isAuth(){
		return  isAuth;
	}
	@SuppressWarnings("unused")
	private OnAuthEvent (){

	}
}
