// Stands in for Realm (io.realm.RealmResults): the stored objects a query found, in order.
package io.realm;

import java.util.ArrayList;
import java.util.Collection;

public class RealmResults<E> extends ArrayList<E> {

    private final Realm realm;

    RealmResults(Realm realm, Collection<E> found) {
        super(found);
        this.realm = realm;
    }

    /**
     * Removes every found object from the store and empties this list.
     */
    public boolean deleteAllFromRealm() {
        if (isEmpty()) {
            return false;
        }
        for (E object : this) {
            realm.store.remove(object);
        }
        clear();
        return true;
    }
}
