package com.galvetro.sdk.data.db.realm;

import io.realm.RealmObject;

/**
 * An entry of the venue config's "scope" list. The mapping fetch is skipped, so no field of it is
 * read yet.
 */
public class LocationMapping extends RealmObject {
}
