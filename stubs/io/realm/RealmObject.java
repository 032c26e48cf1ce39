// Stands in for Realm (io.realm.RealmObject): base class of the stored models. It has no instance
// fields, so Gson and the store's reflection see only the model's own fields.
package io.realm;

public abstract class RealmObject implements RealmModel {

    /**
     * Removes this object from the store that holds it.
     */
    public final void deleteFromRealm() {
        Realm.deleteObject(this);
    }
}
