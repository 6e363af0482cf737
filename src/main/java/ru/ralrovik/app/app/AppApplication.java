package ru.ralrovik.app.app;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import com.facebook.FacebookSdk;
import com.squareup.picasso.LruCache;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.UrlConnectionDownloader;

import ru.ralrovik.app.custom.SplashImageView;
import ru.ralrovik.app.dao.Preferences;

/**
 * Класс предназанчен для хранения общих данных в подсистемы и последующего доступа к ним через
 * синглтоны
 */
public class AppApplication extends Application {
    public static String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
    /**
     * статичный инстанс приложения. Assigned after Preferences and the splash images are set up,
     * so code run by those two calls must not use getInstance(); it returns null until then.
     */
    private static AppApplication instance = null;
    private Picasso ownerAvatars = null;

    public static AppApplication getInstance() {
        return instance;
    }

    public Picasso getOwnerAvatars() {
        return ownerAvatars;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Preferences.create(getApplicationContext());
        SplashImageView.initImages(getApplicationContext());

        instance = this;

        int maxCacheSize = calculateMemoryCacheSize(this);
        Picasso picasso = new Picasso.Builder(getApplicationContext())
                .memoryCache(new LruCache(maxCacheSize))
                .downloader(new UrlConnectionDownloader(getApplicationContext()))
                .loggingEnabled(true)
                .build();
        // Picasso accepts only one singleton, so this must run before any other code asks Picasso
        // for its default instance.
        Picasso.setSingletonInstance(picasso);

        FacebookSdk.sdkInitialize(getApplicationContext());
    }

    /**
     * Returns a quarter of the heap class in bytes; for example, a memory class of 64 MB gives 64
     * * 1024 * 1024 / 4 = 16777216 bytes.
     */
    static int calculateMemoryCacheSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
        int memoryClass = am.getMemoryClass();
        // The large memory class is used only when the manifest requests largeHeap and the API
        // level provides it.
        if (largeHeap && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            memoryClass = ActivityManagerHoneycomb.getLargeMemoryClass(am);
        }
        // Target ~25% of the available heap.
        return 1024 * 1024 * memoryClass / 4;
    }

    /**
     * Keeps the API 11 call in its own class so that it sits behind the version check above.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static class ActivityManagerHoneycomb {
        static int getLargeMemoryClass(ActivityManager activityManager) {
            return activityManager.getLargeMemoryClass();
        }
    }

}
