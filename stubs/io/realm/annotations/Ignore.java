/*
 * Stand-in for Realm 0.8x's io.realm.annotations.Ignore, written for this project from the app's
 * calls (not Realm's code): a model field marked with it is not stored.
 */
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Ignore {
}
