/*
 * Wraps the app's default SharedPreferences behind one lazily created shared instance, with typed
 * getters and setters and a per-brand FIN entry. Construction writes first-run values only when
 * the store is completely empty, so existing data is kept. Every setter gets an editor from edit()
 * and commits at once. edit() hands out pendingEditor when one is assigned and a fresh editor
 * otherwise.
 */
package app.carmodel;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Map;

import app.core.App;

public class AppPrefs {

    public SharedPreferences prefs = null;
    public Editor pendingEditor = null;
    public static AppPrefs instance;

    /**
     * Builds the instance from App.appContext on the first call; later calls return that same
     * object.
     */
    public static AppPrefs getInstance() {
    	if (instance == null) {
    		instance = new AppPrefs(App.appContext);
    	}
    	return instance;
    }
    
	public AppPrefs(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		Map<String,?> entries = null;
		entries = prefs.getAll();
		// Any existing entry skips this block, so these values are written once per empty store.
		// The version comes from App when its name is set, otherwise from the package manager; a
		// failure there leaves lastVersion and codeVersion unwritten.
		if (entries.size() == 0) {
			Editor editor = prefs.edit();
			editor.putBoolean("isInitialStart", true);
			editor.putLong("gtkint", System.currentTimeMillis());
			if (TextUtils.isEmpty(App.versionName)) {
				try {
                	PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                	editor.putString("lastVersion", packageInfo.versionName);
                	editor.putInt("codeVersion", packageInfo.versionCode);
                } catch (Throwable t) {}

			}
           	else {
           		editor.putString("lastVersion", App.versionName);
               	editor.putInt("codeVersion", App.versionCode);
           	}
		
			editor.commit();
		}
	}
	
	public long getLong(String key, long defval) {
		return prefs.getLong(key, defval);
	}
	
	public final Editor edit() {
		Editor result = null;
		if (pendingEditor != null) {
			result = pendingEditor;
		}
		else {
			result = prefs.edit();
		}
		return result;
	}
	
	public String getUserFin(String brand) {
		return getString("USER_FIN_" + brand, null);
	}

	public String getString(String key, String defval) {
		return prefs.getString(key, defval);
	}

	public boolean getBoolean(String key, boolean defval) {
		return prefs.getBoolean(key, defval);
	}
	
	public void putLong(String key, long value) {
		Editor edit = edit();
		edit.putLong(key, value);
		edit.commit();
	}
	
	public void putString(String key, String value) {
		Editor edit = edit();
		edit.putString(key, value);
		edit.commit();
	}
	
	public boolean contains(String key) {
		return prefs.contains(key);
	}

	/**
	 * Writes and commits nothing when the key is absent.
	 */
	public void remove(String key) {
		if (prefs.contains(key)) {
			Editor edit = edit();
			edit.remove(key);
			edit.commit();
		}
	}
	
	public void putBoolean(String key, boolean value) {
		Editor edit = edit();
		edit.putBoolean(key, value);
		edit.commit();
	}

	/**
	 * Stored as "USER_FIN_" plus the brand, so brand "abc" uses key "USER_FIN_abc"; getUserFin
	 * returns null while it is unset.
	 */
	public void putUserFin(String brand, String fin) {
		putString("USER_FIN_" + brand, fin);
	}

	public void removeUserFin(String brand) {
		remove("USER_FIN_" + brand);
	}
}
