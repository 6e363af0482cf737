/*
 * Handles incoming push intents on the IntentService worker thread and turns each one into a
 * system notification that opens SplashActivity with the push's id or text as intent extras.
 * onHandleIntent picks one branch per push. It takes the offline-news path when news_data holds a
 * non-empty body; otherwise it takes the first of the mid, nid or aid extras present, and those
 * three also post an EventBus event so live screens can refresh. The message, news and event
 * builders use one id as both the PendingIntent request code and the notification id, so a later
 * push with the same id replaces the earlier notification and, through FLAG_UPDATE_CURRENT, its
 * extras.
 */
package ru.ralrovik.app.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.greenrobot.event.EventBus;

import java.util.Random;

import org.json.JSONObject;

import ru.ralrovik.app.R;
import ru.ralrovik.app.SplashActivity;
import ru.ralrovik.app.events.RefreshEvent;
import ru.ralrovik.app.events.UpdateBadgeEvent;

public class GcmMessageHandler extends IntentService {

    String mes;
    private Handler handler;

    public GcmMessageHandler() {
        // Names the worker thread that runs onHandleIntent one intent at a time.
        super("GcmMessageHandler");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging
                .getInstance(this);
        gcm.getMessageType(intent);
        String title = extras.getString("title");
        
        String news_data = extras.getString("news_data");

        // If news_data is missing or not valid JSON, obj stays null and the getString call below
        // throws; that is caught, so body stays empty and the push falls through to the id-based
        // branches.
        JSONObject obj = null;
        try {
            obj = new JSONObject(news_data);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        String body = "";
        try {
            body = obj.getString("body");
        } catch ( Exception e ) {
            e.printStackTrace();
        }

        // The branches are exclusive and checked in this order, so a push carrying both a news
        // body and a nid is shown as offline news and posts no event.
        if ( body != null && !body.equals("") ) {
            String nid = extras.getString("nid");
            createNotificationForOfflineNews(nid, title, body);
        } else  if (extras.containsKey("mid")) {
	        String mid = extras.getString("mid");
	        createNotification(title, mid);
	        EventBus.getDefault().post(new UpdateBadgeEvent());
	    } else if (extras.containsKey("nid")) {
	        String nid = extras.getString("nid");
	        createNotificationForNews(title, nid);
	        EventBus.getDefault().post(new RefreshEvent(null));
	    } else if (extras.containsKey("aid")) {
	    	String nid = extras.getString("aid");
	        createNotificationForEvents(title, nid);
	        EventBus.getDefault().post(new RefreshEvent(null));
	    }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void createNotification(String title, String data) {
    	// The id stays 4 whatever data holds, so each new message notification replaces the
    	// previous one and updates its pending intent in place.
    	int id = 4;
    	if ( data != null ) {
    		try {
    			Integer.parseInt(data);
    		} catch ( Exception e) {
    			e.printStackTrace();
    		}
    	}
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(title)
        .setAutoCancel(true);
        Intent resultIntent = new Intent(this,SplashActivity.class);
        // Tapping opens SplashActivity with the message id as the mid extra.
        resultIntent.putExtra("mid",data);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(id,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }
    
    private void createNotificationForOfflineNews(String id, String arg, String body) {
    	// Fallback notification id in 0..99998, used when the push has no nid; also the request code
    	// that keeps this notification's intent apart from those of the others.
    	int  mId = new Random().nextInt(99999);
    		
		String teaser = "";
		// A null arg makes arg.length() below throw; that is caught, so title and teaser both stay
		// empty.
		String title  = arg != null ? arg : "";
		try {
			// Titles over 33 characters are split at a space, normally the last one in the first
			// 30 characters, but a space at index 30 to 33 wins so the cut stays near 30. For a
			// 40-character title with spaces at 25 and 31, j is 1 and i becomes 31. The first 31
			// characters become the content text and everything after that space becomes the
			// sub-text. With no space in either range, i is -1, substring throws and the full
			// title is kept.
			if ( arg.length() > 33 ) {
				int i =  arg.substring(0, 30).lastIndexOf(" ");
				int j  = arg.substring(30).indexOf(" ");
				if ( j >= 0 && 30 + j  <= 33 ) i = 30+j;
				title = arg.substring(0, i);
				teaser = arg.substring(i+1);
			}
		} catch ( Exception e ) {
			
		}
    	
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(title.trim())
        .setSubText(teaser.trim())
        .setAutoCancel(true);
        Intent resultIntent = new Intent(this,SplashActivity.class);
        // The full, uncut title and the body travel in the intent, so the opened screen gets the
        // whole text rather than the shortened notification line.
        resultIntent.putExtra("title",arg);
        resultIntent.putExtra("body",body);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(mId,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A random id is used when the news has no numeric id.
        int notificationId = mId;
        try {
            notificationId = Integer.parseInt(id);
        } catch ( Exception e ) {
        }
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
    	
    private void createNotificationForNews(String title, String data) {
        int id = 1;
    	if ( data != null ) {
    		try {
    			// A missing or non-numeric nid leaves id at 1, so all such news notifications
    			// share one slot and one pending intent.
    			id = Integer.parseInt(data);
    		} catch ( Exception e) {
    			e.printStackTrace();
    		}
    	}
    	String teaser = "";
		try {
			// Same cut rule as for offline news, applied to the title itself.
			if ( title.length() > 33 ) {
				int i =  title.substring(0, 30).lastIndexOf(" ");
				int j  = title.substring(30).indexOf(" ");
				if ( j >= 0 && 30 + j  <= 33 ) i = 30+j;
				teaser = title.substring(i+1);
				title = title.substring(0, i);
			}
		} catch ( Exception e ) {
			
		}
    	
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(title.trim())
        .setSubText(teaser.trim())
        .setAutoCancel(true);
        Intent resultIntent = new Intent(this,SplashActivity.class);
        resultIntent.putExtra("nid",data);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(id,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }
    
    private void createNotificationForEvents(String title, String data) {
        // Event notifications show the title uncut; id falls back to 1 when aid is missing or not
        // a number.
        int id = 1;
    	if ( data != null ) {
    		try {
    			id = Integer.parseInt(data);
    		} catch ( Exception e) {
    			e.printStackTrace();
    		}
    	}
    	
    	NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
        .setSmallIcon(R.drawable.ic_launcher)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(title)
        .setAutoCancel(true);
        Intent resultIntent = new Intent(this,SplashActivity.class);
        resultIntent.putExtra("aid",data);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(SplashActivity.class);
        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(id,PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(id, mBuilder.build());
    }
}
