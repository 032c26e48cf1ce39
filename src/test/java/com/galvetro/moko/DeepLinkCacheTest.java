/*
 * Robolectric tests of DeepLinkCache as a one-shot store of a view intent's URI in shared
 * preferences. The first getCachedUri returns the cached link and a second returns null. A link
 * whose stored timestamp is older than CACHE_DURATION_MS is not returned, and caching an intent
 * that has no data leaves nothing to return.
 */
package com.galvetro.moko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkCacheTest {

    /**
     * Both tests use the application's preferences, which Robolectric resets between tests, so
     * neither test sees the other's link.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Uri link = Uri.parse("https://venue.example/page/s/SHOP1");

    @Test
    public void cachedLinkIsHandedOutOnce() {
        DeepLinkCache.cacheDeepLink(context, new Intent(Intent.ACTION_VIEW, link));

        assertEquals(link, DeepLinkCache.getCachedUri(context));
        assertNull(DeepLinkCache.getCachedUri(context));
    }

    @Test
    public void expiredOrClearedLinkIsGone() {
        DeepLinkCache.cacheDeepLink(context, new Intent(Intent.ACTION_VIEW, link));
        // Backdating the stored timestamp by one millisecond more than the cache duration puts the
        // link just past expiry without waiting.
        context.getSharedPreferences(DeepLinkCache.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putLong(DeepLinkCache.KEY_TIMESTAMP,
                        System.currentTimeMillis() - DeepLinkCache.CACHE_DURATION_MS - 1)
                .apply();
        assertNull(DeepLinkCache.getCachedUri(context));

        DeepLinkCache.cacheDeepLink(context, new Intent(Intent.ACTION_VIEW, link));
        // An ACTION_MAIN intent carries no URI, and caching it leaves nothing for getCachedUri,
        // even though a link was cached just before.
        DeepLinkCache.cacheDeepLink(context, new Intent(Intent.ACTION_MAIN));
        assertNull(DeepLinkCache.getCachedUri(context));
    }
}
