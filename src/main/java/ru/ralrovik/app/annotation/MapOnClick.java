/*
 * Runtime-retained method annotation that carries a resource id, which reflection can read while
 * the app runs.
 */
package ru.ralrovik.app.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface MapOnClick {
	int resId();
}
