package com.galvetro.moko;

import com.galvetro.sdk.SDK;

/**
 * Reports what the user searched for, as the SDK's search event.
 */
public class SearchReporter {

    public static void reportSearch(String query) {
        SDK.getInstance().getDataApi().reportSearchPoiEvent(query);
    }
}
