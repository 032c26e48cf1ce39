// Stands in for Realm (io.realm.RealmModel): the marker interface of classes the in-memory store keeps.
package io.realm;

public interface RealmModel {
}
