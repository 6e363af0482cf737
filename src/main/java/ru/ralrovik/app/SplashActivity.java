/*
 * Starts the app. It opens an analytics session, registers the device for push messages and, once
 * that registration ends or fails, opens MainActivity with whatever the launching intent carried,
 * then finishes. The launch intent is parsed into the shared routing fields, and showMainActivity
 * picks one of them in a fixed priority to choose which static show method builds the MainActivity
 * intent. Registration has two stages: GCMHolder yields a registration id, then
 * RestAPI.registerPhone sends it to the server, and the RestAPI listener either saves a flag in
 * Preferences or moves on after an error.
 */
package ru.ralrovik.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;

import com.flurry.android.FlurryAgent;

import ru.ralrovik.app.api.Entity.PhoneRegisterResponse;
import ru.ralrovik.app.api.ResponseListener;
import ru.ralrovik.app.api.RestAPI;
import ru.ralrovik.app.app.AppApplication;
import ru.ralrovik.app.dao.Preferences;
import ru.ralrovik.app.gcm.GCMHolder;
import ru.ralrovik.app.utils.HelperShortcut;
import ru.ralrovik.app.utils.WindowCompatUtils;

public class SplashActivity extends Activity {

    /**
     * Built in onCreate with the listener whose callbacks lead to showMainActivity.
     */
    private RestAPI api = null;
    /**
     * Routing fields written only by onIntent and read by showMainActivity; all start as null.
     */
    private String urlToShow = null;
    private String aid = null;
    private String mid = null;
    private String nid = null;
    private String title = null;
    private String body = null;

    /**
     * Priority is offline news (title), then a shared link, then aid, mid and nid, else a plain
     * start. For example, an intent with a title extra and a shared URL opens only the offline
     * news. The splash finishes afterwards, so going back from MainActivity does not return to it.
     */
    private void showMainActivity() {
        if(title!=null  ){
            SplashActivity.showWithOfflineNews(SplashActivity.this, title, body);
        }else if(urlToShow!=null){
            SplashActivity.showWithLink(SplashActivity.this,urlToShow);
        }else if(aid!=null){
            SplashActivity.showWithEvent(SplashActivity.this, aid);
        }else if(mid!=null){
            SplashActivity.showWithMessage(SplashActivity.this,mid);
        }else if(nid!=null){
            SplashActivity.showWithNews(SplashActivity.this, nid);
        }else {
            SplashActivity.show(SplashActivity.this);
        }
        SplashActivity.this.finish();
    }

    /**
     * A SEND action supplies the link from EXTRA_TEXT. Separately, the extras are checked for
     * title, mid, nid and aid in that order, and only the first key found is read, so an intent
     * holding both mid and nid keeps only mid. Fields are set here and never cleared, so values
     * from an earlier intent stay.
     */
    private void onIntent(Intent intent){
        if(intent!=null) {
            String action = intent.getAction();
            if(action!=null &&  action.compareToIgnoreCase(Intent.ACTION_SEND)==0){
                String data =intent.getStringExtra (Intent.EXTRA_TEXT);
                if(data!=null){
                    urlToShow = data;
                }
            }

            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("title")) {
                    title = extras.getString("title");
                    body = extras.getString("body");
                } else if (extras.containsKey("mid")) {
                    mid = extras.getString("mid");
                } else if (extras.containsKey("nid")) {
                    nid = extras.getString("nid");
                } else if (extras.containsKey("aid")) {
                    aid = extras.getString("aid");
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        onIntent(newIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);
        WindowCompatUtils.setWindowAllowEnterTransition(getWindow());
        setContentView(R.layout.splash);


        FlurryAgent.setLogEnabled(true);
        // The agent gets its key before the session opens. The session is closed in onDestroy.
        FlurryAgent.init(this, AppApplication.FLURRY_API_KEY);
        FlurryAgent.onStartSession(this);



        // Every path through this listener ends in showMainActivity. The success path posts it
        // with runOnUiThread, so the activity start and finish run on the main thread whatever
        // thread delivers the response.
        api = new RestAPI(new ResponseListener(){
            @Override
            public void onError(String error) {
                super.onError(error);
                showMainActivity();
            }

            @Override
            public void onGetDevRegistered(PhoneRegisterResponse data) {
                super.onGetDevRegistered(data);
                // A refused registration has already gone on through onError.
                if (isHasError()) {
                    return;
                }
                // Stores 1 under the API group to mark the device token as registered.
                Preferences.create(getApplicationContext()).saveAppPref("API"
                        , "device_token_registered", 1);
                SplashActivity.this.runOnUiThread(new Runnable(){
                    @Override
                    public void run() {
                        showMainActivity();
                    }
                });
            }
        }, getApplicationContext());

        // On a connection error the intent is parsed before registration starts, so a failure
        // reported straight away still routes with the intent's data.
        if(api.getConnectionError()!=null){
            onIntent(getIntent());
        }

        GCMHolder.registerDevice(this, new GCMHolder.GCMRegistrationListener() {
            @Override
            public void onRegistrationCompleted(String error,String regId) {
                super.onRegistrationCompleted(error,regId);
                // A registration error skips the server call and goes straight to MainActivity.
                if(error!=null){
                    showMainActivity();
                }else{

                    //Get display size
                    Display display = getWindowManager().getDefaultDisplay();
                    // Width and height of the default display in pixels, such as 1080 by 1920, go
                    // to the server with the registration id.
                    Point size = new Point();
                    display.getSize(size);
                    int width = size.x;
                    int height = size.y;

                    api.registerPhone(regId, width, height);
                }
            }
        });

        // Runs after registration has been started. If the listener had already finished, its
        // routing would have used fields that were not yet set.
        onIntent(getIntent());
        HelperShortcut.installShortcutIcon(this);


    }

    public static void show(Activity parent) {
        Intent i = new Intent(parent, MainActivity.class);
        parent.startActivity(i);
    }

    public static void showWithLink(Activity parent, String url) {
        Intent i = new Intent(parent, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_LINK_DATA, url);
        parent.startActivity(i);
    }

    /**
     * body may be null when the launching extras held a title without a body.
     */
    public static void showWithOfflineNews( Activity parent,String title, String body) {
        Intent i = new Intent(parent, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_TITLE_DATA, title );
        i.putExtra(MainActivity.EXTRA_BODY_DATA, body);
        parent.startActivity(i);
    }

    public static void showWithNews(Activity parent, String nid) {
        Intent i = new Intent(parent, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_NID_DATA, nid);
        parent.startActivity(i);
    }

    public static void showWithEvent(Activity parent, String aid) {
        Intent i = new Intent(parent, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_AID_DATA, aid);
        parent.startActivity(i);
    }
    public static void showWithMessage(Activity parent, String mid) {
        Intent i = new Intent(parent, MainActivity.class);
        i.putExtra(MainActivity.EXTRA_MID_DATA, mid);
        parent.startActivity(i);
    }

    @Override
    protected void onDestroy() {
        // Closes the analytics session opened in onCreate.
        FlurryAgent.onEndSession(this);
        super.onDestroy();
    }
}
