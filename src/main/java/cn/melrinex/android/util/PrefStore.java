/*
 * Reads and writes app settings, login tokens and the last location in one private
 * SharedPreferences file named "settings". Each accessor opens that file by name, then either
 * reads with a fixed default or edits one key and commits it at once. Typed accessors own the
 * private keys, while loadSetting and saveSetting accept any key, including the public KEY_
 * constants. Coordinates are kept as strings, so commonQueryString in ActionHelper can append them
 * directly.
 */
package cn.melrinex.android.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Store user preferences and other data
 */
public class PrefStore {
    /**
     * These are the stored identifiers; renaming one leaves values already saved under the old
     * name unread.
     */
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_CLIENT_ID = "client_id";
    private static final String KEY_SEARCH_PREFIX = "search_prefix";
    private static final String KEY_FAVOUR_PREFIX = "favour_prefix";
    private static final String KEY_SEARCH_SURFIX = "search_surfix";
    private static final String KEY_FAVOUR_SURFIX = "favour_surfix";
    private static final String KEY_IS_FIRST_LAUNCH = "is_first_launch";
    private static final String KEY_FB_ACCESS_TOKEN = "fb_access_token";
    private static final String KEY_SHARE_SEARCH_AUTO = "share_search_auto";
    private static final String KEY_SHARE_FAVOUR_AUTO = "share_favour_auto";
    private static final String KEY_FB_ACCESS_TOKEN_EXPIRE = "fb_access_token_expire";
    private static final String KEY_TWITTER_ACCESS_TOKEN = "tt_access_token";
    private static final String KEY_TWITTER_TOKEN_SECRET = "tt_token_secret";
    private static final String KEY_SHARE_LOCATION = "share_location";
    private static final String KEY_BACK_RES = "back_res";
    /**
     * Public so these keys can be passed to loadSetting and saveSetting, which store string values
     * only.
     */
    public static final String KEY_SINA_ACCESS_TOKEN = "sina_access_token";
    public static final String KEY_RENREN_ACCESS_TOKEN = "renren_access_token";
    public static final String KEY_KAIXIN_ACCESS_TOKEN = "kaixin_access_token";
    public static final String KEY_TENCENT_ACCESS_TOKEN = "tencent_access_token";
    
    public static final String KEY_SINA_ACCESS_TOKEN_EXPIRE = "sina_access_token_expire";
    public static final String KEY_RENREN_ACCESS_TOKEN_EXPIRE = "renren_access_token_expire";
    public static final String KEY_KAIXIN_ACCESS_TOKEN_EXPIRE = "kaixin_access_token_expire";
    
    public static final String KEY_TENCENT_TOKEN_SECRET = "tencent_token_secret";
    

    /**
     * Every accessor opens this same file, so all keys share one namespace. A key written as a
     * string and later read with getBoolean or getLong throws ClassCastException.
     */
    private static final String PREF_NAME = "settings";
    
    /**
     * Private constructor, since the class is only used through its static methods.
     */
    private PrefStore() {
    }
    
    /**
     * Defaults to true when the flag was never written, so a fresh install counts as a first
     * launch until setIsFirstLaunch(false) is called.
     */
    public static boolean isFirstLaunch(Context context) {
        // Repeated getSharedPreferences calls with the same name return the same cached instance,
        // so opening it in every accessor does not reread the file.
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_IS_FIRST_LAUNCH, true);
    }
    
    public static void setIsFirstLaunch(Context context, boolean isFirst) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // commit writes synchronously and returns a success flag; this setter, like every setter
        // here, does not check that flag.
        sp.edit().putBoolean(KEY_IS_FIRST_LAUNCH, isFirst).commit();
    }
    
    public static void setClientId(Context context, String clientId) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_CLIENT_ID, clientId).commit();
    }
    
    /**
     * Returns "" when no client id has been stored, and ActionHelper then sends AppClientId with
     * an empty value.
     */
    public static String getClientId(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_CLIENT_ID, "");
    }

    public static void setShareSearchAuto(Context context, boolean auto) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SHARE_SEARCH_AUTO, auto).commit();
    }

    /**
     * Sharing flags default to false, so auto-sharing and location sharing stay off until they are
     * set.
     */
    public static boolean getShareSearchAuto(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_SHARE_SEARCH_AUTO, false);
    }

    public static void setShareFavourAuto(Context context, boolean auto) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SHARE_FAVOUR_AUTO, auto).commit();
    }

    public static boolean getShareFavourAuto(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_SHARE_FAVOUR_AUTO, false);
    }

    public static void setShareLocation(Context context, boolean auto) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putBoolean(KEY_SHARE_LOCATION, auto).commit();
    }

    public static boolean getShareLocation(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(KEY_SHARE_LOCATION, false);
    }

    /**
     * Prefix and suffix texts default to "" when unset, so callers can concatenate them without
     * null checks.
     */
    public static void saveSearchPrefix(Context context, String message) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_SEARCH_PREFIX, message).commit();
    }

    public static String getSearchPrefix(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_SEARCH_PREFIX, "");
    }

    public static void saveFavourPrefix(Context context, String message) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_FAVOUR_PREFIX, message).commit();
    }

    public static String getFavourPrefix(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_FAVOUR_PREFIX, "");
    }

    public static void saveSearchSurfix(Context context, String message) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_SEARCH_SURFIX, message).commit();
    }

    public static String getSearchSurfix(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_SEARCH_SURFIX, "");
    }

    public static void saveFavourSurfix(Context context, String message) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_FAVOUR_SURFIX, message).commit();
    }

    public static String getFavourSurfix(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_FAVOUR_SURFIX, "");
    }

    public static String getFBAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_FB_ACCESS_TOKEN, "");
    }

    public static void saveFBAccessToken(Context context, String fbAccessToken) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_FB_ACCESS_TOKEN, fbAccessToken).commit();
    }

    /**
     * Defaults to 0 when no expiry has been saved; otherwise it holds the value LoginHelper read
     * from the Facebook object.
     */
    public static long getFBExpire(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getLong(KEY_FB_ACCESS_TOKEN_EXPIRE, 0);
    }

    public static void saveFBExpire(Context context, long expire) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putLong(KEY_FB_ACCESS_TOKEN_EXPIRE, expire).commit();
    }

    /**
     * Generic string read for any key, returning "" when the key is absent.
     */
    public static String loadSetting(Context context, String key) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(key, "");
    }

    /**
     * Accepts any key, including those of the typed accessors, so a matching key overwrites that
     * entry.
     */
    public static void saveSetting(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(key, value).commit();
    }

    /**
     * The Twitter token and secret are stored under separate keys, and each defaults to "" when
     * unset.
     */
    public static String getTwitterAccessToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_TWITTER_ACCESS_TOKEN, "");
    }

    public static String getTwitterTokenSecret(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_TWITTER_TOKEN_SECRET, "");
    }

    public static void saveTwitterAccessToken(Context context, String accessToken) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_TWITTER_ACCESS_TOKEN, accessToken).commit();
    }

    public static void saveTwitterTokenSecret(Context context, String secret) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_TWITTER_TOKEN_SECRET, secret).commit();
    }

    /**
     * The double is stored in its Java string form, e.g. 120.5 becomes "120.5", while very small
     * values such as 0.0001 become "1.0E-4".
     */
    public static void setLongitude(Context context, double longitude) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_LONGITUDE, "" + longitude).commit();
    }
    
    /**
     * Returns "" until a location has been stored, for example before LocationHelper's first
     * onLocationChanged.
     */
    public static String getLongitude(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_LONGITUDE, "");
    }
    
    public static void setLatitude(Context context, double latitude) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_LATITUDE, "" + latitude).commit();
    }
    
    public static String getLatitude(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_LATITUDE, "");
    }
    
    /**
     * The country is stored as given and reads back as "" when it was never set.
     */
    public static void setCurrentCountry(Context context, String country) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        sp.edit().putString(KEY_COUNTRY, country).commit();
    }
    
    public static String getCurrentCountry(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        return sp.getString(KEY_COUNTRY, "");
    }
    
    
}
