/*
 * Checks each parsed API response for failure and records the outcome in one hasError flag that
 * callers read after a handler returns. Each handler first rejects a null response, then checks
 * its result object, where an error code above zero counts as failure. The list and message
 * handlers also store the result's last-update stamp in preferences, but only when no error was
 * recorded.
 */
package ru.ralrovik.app.api;

import de.greenrobot.event.EventBus;

import ru.ralrovik.app.api.Entity.GetMessagesResponse;
import ru.ralrovik.app.api.Entity.GetReadResponse;
import ru.ralrovik.app.api.Entity.GetUnreadResponse;
import ru.ralrovik.app.api.Entity.NewsDataResponse;
import ru.ralrovik.app.api.Entity.NewsListResponse;
import ru.ralrovik.app.api.Entity.PhoneRegisterResponse;
import ru.ralrovik.app.api.Entity.PostMessageResponse;
import ru.ralrovik.app.api.Entity.RegistrationResponse;
import ru.ralrovik.app.api.Entity.SendActionResponce;
import ru.ralrovik.app.api.Entity.SignInResponse;
import ru.ralrovik.app.api.Entity.YaEventDataResponse;
import ru.ralrovik.app.api.Entity.YaEventListResponse;
import ru.ralrovik.app.app.Consts;
import ru.ralrovik.app.dao.Preferences;
import ru.ralrovik.app.events.TryToRegisterDevice;
import ru.ralrovik.app.interfaces.IErrorAccessor;

public class ResponseListener {

	private boolean hasError = false;
	
	public boolean isHasError() {
		return hasError;
	}
	
	public void cleanError(){
		hasError = false;
	}
	
	public void setError(){
		hasError = true;
	}
	
	/**
	 * Resets the flag first so that a failure from an earlier response does not carry into this
	 * one; only null counts as an error here.
	 */
	private boolean handleError(Object r){
		cleanError();
		if(r == null) {
			onError("Response is null");
			return true;
		}
		return false;
	}
	
	private boolean handleError(IErrorAccessor r){
		cleanError();
		if(r == null){
			onError("Result is null");
			return true;
		}
		else if(r.getError().getError_code() > 0){
			onError(r.getError().toString());
			return true;
		}
		return false;
	}
	
	public void onError(String error) {
		setError();
		// A message containing "unregistered device" in any letter case posts a
		// TryToRegisterDevice event on the default EventBus; every error sets the flag first.
		if(error.toLowerCase().contains("unregistered device")){
			EventBus.getDefault().post(new TryToRegisterDevice());
		}
	}

	public void onGetNewsList(NewsListResponse response) {
		// The result is checked only when the response itself is non-null, since getResult would
		// otherwise be called on null.
		if (!handleError(response)) {
            handleError(response.getResult());
		}
		
		// The flag gates the save, so a null response or a failing result never overwrites the
		// stored news update stamp.
		if(!isHasError()){
			Preferences.get().saveAppPref(
					Consts.LAST_UPDATE_PREF,
					Consts.LAST_UPDATE_NEWS_KEY,
					response.getResult().getLast_update());
		}
		
	}

	public void onGetNewsData(NewsDataResponse response) {
		if (!handleError(response)) {
            handleError(response.getResult());
		}
	}

	public void onGetEventsList(YaEventListResponse response) {
		if (!handleError(response)) {
            handleError(response.getResult());
		}
		
		// Events use the same gate, and their stamp is saved under its own key only after both
		// checks pass.
		if(!isHasError()){
			Preferences.get().saveAppPref(
					Consts.LAST_UPDATE_PREF,
					Consts.LAST_UPDATE_EVENTS_KEY,
					response.getResult().getLast_update());
		}
	}

	public void onGetEventsData(YaEventDataResponse response) {
		if (!handleError(response)) {
            handleError(response.getResult());
		}
	}

	public void onGetUnread(GetUnreadResponse response) {
		if (!handleError(response)) {
            handleError(response.getResult());
		}
	}

	public void onGetDevRegistered(PhoneRegisterResponse response){

        if (!handleError(response)) {
			if (!handleError(response.getResult())) {
				boolean isResume = false, isCheck = false;
				// A resume starting with REGISTER or CHECK counts as success, and any other resume
				// text is passed to onError as the error message.
				if (response.getResult().getResume().startsWith("REGISTER")) {
					isResume = true;
				}
				if (response.getResult().getResume().startsWith("CHECK")) {
					isCheck = true;
				}

				if(!isResume&&!isCheck)
					onError(response.getResult().getResume());
			}
        }


    }

	public void onGetSignIn(SignInResponse response) {
		if (!handleError(response)) {
            handleError(response.getResult());
		}
	}

	public void onGetRegistration(RegistrationResponse response) {
		if (!handleError(response)) {
            handleError(response.getResult());
		}
	}

	public void onPostMessage(PostMessageResponse response) {
		if (!handleError(response)) {
			handleError(response.getResult());
		}
	}

	public void onGetMessages(GetMessagesResponse response) {
		if (!handleError(response)) {
			handleError(response.getResult());
		}

		// Messages keep their own last-update stamp, written only when neither check failed.
		if(!isHasError()){
			Preferences.get().saveAppPref(
					Consts.LAST_UPDATE_PREF,
					Consts.LAST_UPDATE_MESSAGES_KEY,
					response.getResult().getLast_update());
		}

	}

	public void onGetRead(GetReadResponse response) {
		if (!handleError(response)) {
			handleError(response.getResult());
		}
	}

	public void onSendIGo(SendActionResponce response) {
		if(!handleError(response)) {
			handleError(response.getResult());
		}
	}
}
