/*
 * Event wrapping one MessageEntity, given at construction and returned unchanged by getMessage.
 */
package ru.ralrovik.app.events;

import ru.ralrovik.app.api.Entity.MessageEntity;

public class ShowMessageEvent {

	public MessageEntity getMessage(){
		return message;
	}
	MessageEntity message;
	public ShowMessageEvent(MessageEntity message){
		this.message = message;
	}
}
