package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;

/**
 * An entry of the nearby-people response. The SDK only hands the list on, so no field of it is
 * read yet.
 */
public class Nearby extends RealmObject {
}
