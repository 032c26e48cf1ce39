/*
 * Stores the display language and text size in private shared preferences and builds Resources for
 * a chosen locale. Language codes appear in two spellings: the Android style such as "zh-rTW" kept
 * in preferences, and the SDK style such as "zh_tw" used for data requests and for picking a
 * Translatable's text. The convert methods and getLanguageCode with the flag set map between them,
 * falling back to "en". getNameByLanguage picks the text for a language, falling back through the
 * other Chinese variant to English.
 */
package com.galvetro.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.galvetro.sdk.data.db.realm.Translatable;

import java.util.Locale;

public class LocaleHelper {

    public static final float DEFAULT_FONTSIZE = 1.0f;
    public static final String DEFAULT_LANGUAGE = "en";

    private static final String PREFS_NAME = "com.galvetro.sdk.localeprefs";

    public static final String KEY_LANGUAGE = "com.galvetro.sdk.displayedLanguage";
    public static final String KEY_TEXT_SIZE = "com.galvetro.sdk.displayedTextSize";

    /**
     * Copies the current configuration so only the locale and layout direction change; the
     * resources come from a new configuration context, leaving the given context unchanged.
     */
    private static Resources createLocalizedResources(Context context, Locale locale) {
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(locale);
        config.setLayoutDirection(locale);

        Context localizedContext = context.createConfigurationContext(config);
        return localizedContext.getResources();
    }

    private static SharedPreferences getPrefs(Context context) {
        // The application context is used so the preferences are the same object whichever
        // activity asks.
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE
        );
    }

    /**
     * Accepts underscore and "-r" forms of Chinese with uppercase region; any other code,
     * lowercase "zh_tw" included, maps to English.
     */
    private static Locale toLocale(String languageCode) {
        switch (languageCode) {
            case "en": return new Locale("en");
            case "zh_TW":
            case "zh-rTW": return new Locale("zh", "TW");
            case "zh_CN":
            case "zh-rCN": return new Locale("zh", "CN");
            default: return new Locale("en");
        }
    }

    /**
     * For example "zh_tw" becomes "zh-rTW"; any unknown code becomes "en".
     */
    public static String convertLanguageSdkToAndroidFormat(@NonNull String sdkLang) {
        switch (sdkLang) {
            case "zh_tw": return "zh-rTW";
            case "zh_cn": return "zh-rCN";
            case "en":
            default:
                return "en";
        }
    }

    public static String convertLanguageAndroidToSdkFormat(@NonNull String androidLang) {
        switch (androidLang) {
            case "zh-rTW": return "zh_tw";
            case "zh-rCN": return "zh_cn";
            case "en":
            default:
                return "en";
        }
    }

    public static float getFontSize(Context context) {
        return getPrefs(context).getFloat(KEY_TEXT_SIZE, DEFAULT_FONTSIZE);
    }

    public static String getLanguageCode(Context context) {
        return getPrefs(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE);
    }

    /**
     * With the flag set, a stored "zh-rCN" becomes "zh_cn" and any unknown stored value becomes
     * "en"; without it the stored value is returned unchanged.
     */
    public static String getLanguageCode(Context context, boolean isProtobufRequest) {
        String lang = getLanguageCode(context);
        if (isProtobufRequest) {
            switch (lang) {
                case "zh-rTW": lang = "zh_tw"; break;
                case "zh-rCN": lang = "zh_cn"; break;
                case DEFAULT_LANGUAGE: break;
                default: lang = DEFAULT_LANGUAGE;
            }
        }
        return lang;
    }

    public static Resources getLocalizedResources(Context context, String languageCode) {
        return createLocalizedResources(context, toLocale(languageCode));
    }

    public static String getName(Context context, Translatable translatable) {
        if (translatable == null) return "";
        // Always passes an SDK-style code, which is what getNameByLanguage switches on.
        return getNameByLanguage(translatable, getLanguageCode(context, true));
    }

    public static String getNameByLanguage(Translatable translatable, String langCode) {
        if (translatable == null) return "";

        String zhCn = translatable.getZhCn();
        String zhTw = translatable.getZhTw();
        String en = translatable.getEn();

        // For "zh_cn" with an empty zhCn and a non-empty zhTw, the zhTw text is returned; English
        // is returned as it is even if empty.
        switch (langCode) {
            case "zh_cn":
                if (!TextUtils.isEmpty(zhCn)) return zhCn;
                if (!TextUtils.isEmpty(zhTw)) return zhTw;
                return en;
            case "zh_tw":
                if (!TextUtils.isEmpty(zhTw)) return zhTw;
                if (!TextUtils.isEmpty(zhCn)) return zhCn;
                return en;
            case "en":
            default:
                return en;
        }
    }

    /**
     * Passes the stored Android-style code straight to toLocale, which accepts that form.
     */
    public static Resources getResources(Context context) {
        return createLocalizedResources(
                context,
                toLocale(getLanguageCode(context))
        );
    }

    /**
     * SharedPreferences keeps only a weak reference to the listener, so the caller must hold it
     * for as long as it should fire.
     */
    public static void registerPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    public static void setFontSize(Context context, float fontSize) {
        // apply updates the in-memory value at once and writes to disk in the background, so
        // getFontSize sees the new value immediately.
        getPrefs(context).edit().putFloat(KEY_TEXT_SIZE, fontSize).apply();
    }

    public static void setLanguageCode(Context context, String lang) {
        getPrefs(context).edit().putString(KEY_LANGUAGE, lang).apply();
    }

    public static void unregisterPreferenceChangeListener(Context context, SharedPreferences.OnSharedPreferenceChangeListener listener) {
        getPrefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }
}
