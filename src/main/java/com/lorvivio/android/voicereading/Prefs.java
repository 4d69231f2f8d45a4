/*
 * Wraps the app's default SharedPreferences with typed static getters and setters, and builds a
 * few app settings on top of them. Every read and write goes through getPrefs. Plain setters hand
 * their editor to apply, which uses Editor.apply() when reflection found it and commit()
 * otherwise, while commitString and commitInt write synchronously and report success. Version
 * tracking compares the installed version code with a stored copy. The remaining helpers turn
 * stored strings into theme numbers, a cache location and a locale value.
 */
package com.lorvivio.android.voicereading;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvivio.android.util.AndroidUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Prefs {
	
	/**
	 * Holds the version code last seen by isOnUpgrade; it is always written with a synchronous
	 * commit.
	 */
	public static final String KEY_CURRENT_VERSION 			= "current_version";		// for upgrading
	public static final String KEY_LAST_VERSION 			= "last_version";			// for setting
	public static final String KEY_PRO_VERSION_ACCESS 		= "pro_version_access";		// for pro related
	
	public static final String KEY_VIEW_FILTER 				= "view_filter";
	public static final String KEY_APPLICATION_THEME 		= "application_theme";
	public static final String KEY_APPLICATION_LANGUAGE 	= "application_language";
	public static final String KEY_CACHE_LOCATION 			= "db_cache_location";
	public static final String KEY_SERVICE_TTS_DEFAULT_LOCALE 	= "tts_default_locale";
	public static final String KEY_TEXT_MESSAGES				= "text_messages";
	
	
	// Editor.apply() looked up by reflection; apply() falls back to commit() when it is unavailable
	private static final Method sApplyMethod = findApplyMethod();
	
	
	/**
	 * Runs once, during class initialization, because its result is kept in a static final field.
	 */
	private static Method findApplyMethod() {
		try {
			return SharedPreferences.Editor.class.getMethod("apply");
		} catch (NoSuchMethodException unused) {}
		return null;
	}
	
	/**
	 * If the reflective call throws InvocationTargetException or IllegalAccessException, the
	 * exception is dropped and the same editor is committed synchronously instead.
	 */
	public static void apply(SharedPreferences.Editor editor) {
		if (sApplyMethod != null) {
			try {
				sApplyMethod.invoke(editor);
				return;
			} catch (InvocationTargetException unused) {
			} catch (IllegalAccessException unused) {
			}
		}
		editor.commit();
	}
	
	public static SharedPreferences getPrefs(Context c) {
		return PreferenceManager.getDefaultSharedPreferences(c);
	}
	
	public static String getString(Context c, String key) {
		return getPrefs(c).getString(key, null);
	}
	
	/**
	 * Any RuntimeException from the read, such as the ClassCastException SharedPreferences throws
	 * when the key holds a non-String value, yields defaultValue instead of propagating.
	 */
	public static String getString(Context c, String key, String defaultValue) {
		try {
			return getPrefs(c).getString(key, defaultValue);
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}
	
	/**
	 * Same fallback as the getString overload with a default: a value of another type, or any
	 * other runtime failure, returns defaultValue.
	 */
	public static int getInt(Context c, String key, int defaultValue) {
		try {
			return getPrefs(c).getInt(key, defaultValue);
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}
	
	public static long getLong(Context c, String key, long defaultValue) {
		try {
			return getPrefs(c).getLong(key, defaultValue);
		}
		catch (RuntimeException e) {
			return defaultValue;
		}
	}
	
	public static boolean getBoolean(Context c, String key, boolean defaultValue) {
		return getPrefs(c).getBoolean(key, defaultValue);
	}
	
	public static void putString(Context c, String key, String value) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		apply(editor);
	}
	
	/**
	 * Blocks until the write is done and returns commit()'s success flag, instead of queuing the
	 * write.
	 */
	public static boolean commitString(Context c, String key, String value) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, value);
		return editor.commit();
	}
	
	/**
	 * Used for both version keys, so isOnUpgrade and setLastVersion can pass the commit result on
	 * to their callers.
	 */
	public static boolean commitInt(Context c, String key, int value) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		return editor.commit();
	}
	
	public static void putLong(Context c, String key, long value) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(key, value);
		apply(editor);
	}
	
	public static void putInt(Context c, String key, int value) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, value);
		apply(editor);
	}
	
	public static void putBoolean(Context c, String key, boolean value) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(key, value);
		apply(editor);
	}
	
	public static void removeKey(Context c, String key) {
		SharedPreferences sp = getPrefs(c);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		apply(editor);
	}
	
	/******************************************************************
	 * Application Version
	 ******************************************************************/
	
	public static boolean isProVersion() {
		return false;
	}
	
	public static void setProVersionAccess(Context c, boolean access) {
		Prefs.putBoolean(c, Prefs.KEY_PRO_VERSION_ACCESS, access);
	}
	
	public static boolean hasProAccess(Context c) {
		return false;
	}

	/**
	 * Returns true once for each new version code. The stored copy defaults to -1, so a first
	 * launch also counts, and a differing value is overwritten before the commit result is
	 * returned. Example: installed 5 and stored 4 stores 5 and returns true; the next call sees 5
	 * and returns false. A version code of -1 or lower is never compared.
	 */
	public static boolean isOnUpgrade(Context c) {
		
		int version = AndroidUtils.getVersionCode(c);
		if (version > -1) {
			
			int lastVersion = Prefs.getInt(c, Prefs.KEY_CURRENT_VERSION, -1);
			if (lastVersion != version) {
				
				return setCurrentVersion(c, version);
			}
		}
		return false;
	}
	
	private static boolean setCurrentVersion(Context c, int version) {
		return commitInt(c, KEY_CURRENT_VERSION, version);
	}
	
	public static int getLastVerion(Context c) {
		return getInt(c, KEY_LAST_VERSION, 0);
	}
	
	public static boolean setLastVersion(Context c, int version) {
		return commitInt(c, KEY_LAST_VERSION, version);
	}
	
	/**
	 * The theme is kept as a decimal string written by setApplicationTheme and parsed back here; a
	 * missing or empty value gives theme 0.
	 */
	public static int getApplicationTheme(Context c) {
		String type = getString(c, KEY_APPLICATION_THEME);
		if (type == null || type.length() == 0) return 0;
		return Integer.parseInt(type);
	}
	
	public static void setApplicationTheme(Context c, int theme) {
		putString(c, KEY_APPLICATION_THEME, String.valueOf(theme));
	}
	
	public static String getApplicationLanguage(Context c) {
		return getString(c, KEY_APPLICATION_LANGUAGE, "");
	}

	/**
	 * Returns false when setting is 0 or the connection type is 0. Setting 2 requires connection
	 * type 2, and any other setting accepts any nonzero type. Example: setting 2 with type 1 gives
	 * false, and setting 1 with type 1 gives true.
	 */
	public static boolean isConnected(Context c, int setting) {
		int connectionType = AndroidUtils.getConnectionType(c);
		return setting == 0 || connectionType == 0 ? false : setting == 2 ? connectionType == 2 : true;
	}
		
	
	/**
	 * A missing or empty value falls back to "local".
	 */
	public static String getCacheLocation(Context c) {
		String str = getString(c, KEY_CACHE_LOCATION);
		return str == null || str.length() == 0 ? "local" : str;
	}
	
	
	public static int getViewFilter(Context c) {
		return getInt(c, KEY_VIEW_FILTER, 0);
	}
	
	public static void setViewFilter(Context c, int value) {
		putInt(c, KEY_VIEW_FILTER, value);
	}
	
	
	public static void setTTSDefaultLocale(Context c, String value) {
		putString(c, KEY_SERVICE_TTS_DEFAULT_LOCALE, value);
	}
	
	/**
	 * Returns null when no locale has been stored, because it uses the getString overload without
	 * a default.
	 */
	public static String getTTSDefaultLocale(Context c) {
		return getString(c, KEY_SERVICE_TTS_DEFAULT_LOCALE);
	}
	
	/******************************************************************
	 * Text Messages
	 ******************************************************************/

	public static boolean isTextMessagesMonitor(Context c) {
		return getBoolean(c, KEY_TEXT_MESSAGES, false);
	}
}
