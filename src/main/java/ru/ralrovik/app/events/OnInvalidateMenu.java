package ru.ralrovik.app.events;

public class OnInvalidateMenu {

	/**
	 * По идее здесь всегда пустовать
	 */

	public OnInvalidateMenu(){

	}
}
