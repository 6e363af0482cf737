package ru.ralrovik.app.annotation;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Привязка полей и обработчиков нажатий к view по аннотациям.
 * Each {@link MapToView} field of the target (private ones too) gets the view with its resId, and
 * each {@link MapOnClick} method (no arguments, or one View) becomes that view's OnClickListener.
 * Run it after the layout is inflated or set.
 */
public class AnnotationItemMapper {

    private static final String LOG_TAG = "AnnotationItemMapper";

    /**
     * Привязка к view внутри root (например, разметка фрагмента из onCreateView).
     */
    public static void findAndMapAllItems(View root, Object target) {
        // The target's own class and its app superclasses; framework classes hold no annotations.
        for (Class<?> cls = target.getClass(); cls != null && !isFrameworkClass(cls); cls = cls.getSuperclass()) {
            for (Field field : cls.getDeclaredFields()) {
                MapToView mapToView = field.getAnnotation(MapToView.class);
                if (mapToView != null) {
                    mapField(root, target, field, mapToView.resId());
                }
            }
            for (Method method : cls.getDeclaredMethods()) {
                MapOnClick mapOnClick = method.getAnnotation(MapOnClick.class);
                if (mapOnClick != null) {
                    mapClick(root, target, method, mapOnClick.resId());
                }
            }
        }
    }

    /**
     * Привязка к view из разметки активности (после setContentView).
     */
    public static void findAndMapAllItems(Activity activity, Object target) {
        findAndMapAllItems(activity.getWindow().getDecorView(), target);
    }

    private static boolean isFrameworkClass(Class<?> cls) {
        String name = cls.getName();
        return name.startsWith("java.") || name.startsWith("android.") || name.startsWith("androidx.");
    }

    private static void mapField(View root, Object target, Field field, int resId) {
        View view = root.findViewById(resId);
        if (view == null) {
            Log.w(LOG_TAG, "No view for field " + field.getName());
            return;
        }
        try {
            field.setAccessible(true);
            field.set(target, view);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Cannot set field " + field.getName(), e);
        } catch (IllegalArgumentException e) {
            // the view is not of the field's type
            throw new IllegalStateException("Field " + field.getName() + " cannot hold "
                    + view.getClass().getName(), e);
        }
    }

    private static void mapClick(View root, final Object target, final Method method, int resId) {
        final Class<?>[] params = method.getParameterTypes();
        final boolean takesView = params.length == 1 && params[0].isAssignableFrom(View.class);
        if (params.length != 0 && !takesView) {
            throw new IllegalStateException("@MapOnClick method " + method.getName()
                    + " must take no arguments or one View");
        }
        View view = root.findViewById(resId);
        if (view == null) {
            Log.w(LOG_TAG, "No view for click handler " + method.getName());
            return;
        }
        method.setAccessible(true);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (takesView) {
                        method.invoke(target, v);
                    } else {
                        method.invoke(target);
                    }
                } catch (InvocationTargetException e) {
                    // the handler itself failed: let its exception through as it is
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException("Cannot call " + method.getName(), e);
                }
            }
        });
    }
}
