/*
 * Holds one deep-link URI in private SharedPreferences for a short time. cacheDeepLink saves an
 * Intent's data URI with the save time. getCachedUri returns it once if read within
 * CACHE_DURATION_MS (90 seconds) and clears the stored entry on every read. Saving an intent with
 * no URI clears any link saved before, so an older link can't come back later.
 */
package com.galvetro.moko;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

public class DeepLinkCache {
    public final static String TAG = "DeepLinkCache";
    public final static String PREFS_NAME = "cpnshk_deeplink_cache";
    public final static String KEY_TIMESTAMP = "MainActivity_DeepLinkCacheTimestamp";
    public final static String KEY_CONTENT = "MainActivity_DeepLinkCacheContent";
    // TTL - Time To Live
    // We will be caching the deep link URI for this many milliseconds
    public final static long CACHE_DURATION_MS = 90000L;

    private static void clearCache(final Context context) {
        getPreferences(context)
                .edit()
                .remove(KEY_TIMESTAMP)
                .remove(KEY_CONTENT)
                .apply();
    }

    /**
     * With nothing saved, the timestamp defaults to 0, so deltaTime is the whole current time, far
     * over the limit, and the result is null. For example, a link saved at t and read at t+60000
     * ms gives deltaTime 60000, under 90000, so the URI is returned and removed; a second read
     * gets null. A timestamp later than now gives a negative delta, which counts as fresh.
     */
    public static Uri getCachedUri(final Context context) {
        final long now = System.currentTimeMillis();
        final SharedPreferences prefs = getPreferences(context);
        final long deltaTime = now - prefs.getLong(KEY_TIMESTAMP, 0);

        if (deltaTime >= CACHE_DURATION_MS) {
            clearCache(context);
            return null;
        }

        Uri value = null;
        String cached = prefs.getString(KEY_CONTENT, "");
        if (!TextUtils.isEmpty(cached)) {
            // A string that fails to parse yields null, but the entry is still cleared below.
            try {
                value = Uri.parse(cached);
            } catch (Exception ex) {
            }
        }
        clearCache(context);
        return value;
    }

    private static SharedPreferences getPreferences(final Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static void cacheDeepLink(final Context context, final Intent intent) {
        final long now = System.currentTimeMillis();
        Uri cachedUri = null;
        if (intent != null) {
            cachedUri = intent.getData();
        }

        if (cachedUri == null) {
            clearCache(context);
            return;
        }

        Log.d(TAG, "MainActivity. Save deep link: " + cachedUri);

        // apply() writes to disk in the background, while the in-memory preferences show the new
        // values at once.
        getPreferences(context)
            .edit()
            .putLong(KEY_TIMESTAMP, now)
            .putString(KEY_CONTENT, cachedUri.toString())
            .apply();
    }
}
