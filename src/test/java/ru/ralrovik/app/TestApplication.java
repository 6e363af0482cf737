package ru.ralrovik.app;

import java.lang.reflect.Field;

import ru.ralrovik.app.api.AuthSession;
import ru.ralrovik.app.app.AppApplication;
import ru.ralrovik.app.dao.Preferences;

/**
 * The app's own Application for each test. Robolectric makes a new Application per test but keeps
 * the classes, so the singletons that a phone builds once per process are cleared first.
 */
public class TestApplication extends AppApplication {
    @Override
    public void onCreate() {
        clear(Preferences.class, "inst");
        clear(AuthSession.class, "inst");
        clear(com.squareup.picasso.Picasso.class, "singleton");
        clear(de.greenrobot.event.EventBus.class, "defaultInstance");
        super.onCreate();
    }

    private static void clear(Class<?> cls, String name) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
