/*
 * Event wrapping the string aId, set in the constructor and read by getAId.
 */
package ru.ralrovik.app.events;

public class ShowYaEventEvent {

	public String getAId(){
		return aId;
	}
	private String aId = "";
	public ShowYaEventEvent (String aid){
		this.aId = aid;
	}

}
