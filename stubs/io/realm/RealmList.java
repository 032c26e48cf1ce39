// Stands in for Realm (io.realm.RealmList): a plain list, with the no-argument constructor Gson uses.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {

    public RealmList() {
    }
}
