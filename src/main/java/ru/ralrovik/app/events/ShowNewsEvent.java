/*
 * Event wrapping the string nId, set in the constructor and read by getNId.
 */
package ru.ralrovik.app.events;

public class ShowNewsEvent {
	
	public String getNId(){
		return nId;
	}
	private String nId = "";
	public ShowNewsEvent (String nid){
		this.nId = nid;
	}

}
