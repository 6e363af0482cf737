/*
 * Turns the extras of the intent that starts or re-enters this activity into EventBus events: mid
 * posts a badge update, nid a show-news event and aid a show-event event. onCreate and onNewIntent
 * both route through onIntent, where the first matching key wins.
 */
package ru.ralrovik.app.gcm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.greenrobot.event.EventBus;

import ru.ralrovik.app.events.ShowNewsEvent;
import ru.ralrovik.app.events.ShowYaEventEvent;
import ru.ralrovik.app.events.UpdateBadgeEvent;

public class NotificationHandler extends Activity {

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		onIntent(intent);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onIntent(getIntent());
    }
    
    private void onIntent(Intent intent) {
	    Bundle extras = intent.getExtras();
	    if (extras.containsKey("mid")) {
	        EventBus.getDefault().post(new UpdateBadgeEvent());
	    } else if (extras.containsKey("nid")) {
	        String nid = extras.getString("nid");
	        EventBus.getDefault().post(new ShowNewsEvent(nid));
	    } else if (extras.containsKey("aid")) {
	    	String nid = extras.getString("aid");
	        EventBus.getDefault().post(new ShowYaEventEvent(nid));
	    }
	    // Releases the wake lock held for this intent if it was started through the wakeful
	    // receiver.
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
    }
}
