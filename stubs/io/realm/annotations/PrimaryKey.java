// Stands in for Realm (io.realm.annotations.PrimaryKey): marks the field whose value keys a row, so
// insertOrUpdate replaces the row with the same value. Kept at run time for the in-memory store.
package io.realm.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrimaryKey {
}
