package au.com.melmeren;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Map;

/**
 * Each file suffix selects a separate private preferences file named "CountableFilter" plus the
 * suffix; every call reopens that file before using it.
 */
public final class CountableFilterPrefs {

	private final Context context;

	public CountableFilterPrefs(Context context) {
		this.context = context;
	}

	private SharedPreferences prefs;

	private void openPrefs(String fileSuffix) {
		prefs = context.getSharedPreferences("CountableFilter" + fileSuffix, Context.MODE_PRIVATE);
	}

	public void putLong(String fileSuffix, String key, long val) {
		openPrefs(fileSuffix);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, val);
		editor.apply();
	}

	/**
	 * Returns null instead of throwing when reading fails.
	 */
	public Map<String, Long> getAll(String fileSuffix) {
		try {
			openPrefs(fileSuffix);
			// The cast is unchecked: a stored non-Long value surfaces only when an entry is read.
			@SuppressWarnings("unchecked") Map<String, Long> allItems = (Map<String, Long>) prefs.getAll();
			return allItems;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Removes every file in the app's shared_prefs directory whose name contains
	 * "CountableFilter", whatever its suffix. A missing directory lists as null and is skipped.
	 * Each preferences file is cleared first, so the copy the process keeps in memory forgets its
	 * entries too.
	 */
	public void deleteAllPrefFiles() {
		File[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().contains("CountableFilter")) {
					if (f.getName().endsWith(".xml")) {
						String name = f.getName().substring(0, f.getName().length() - ".xml".length());
						context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().commit();
					}
					f.delete();
				}
			}
		}
	}

	public void removePref(String fileSuffix, String key) {
		openPrefs(fileSuffix);
		prefs.edit().remove(key).apply();
	}

	public void clearPrefs(String fileSuffix) {
		openPrefs(fileSuffix);
		prefs.edit().clear().apply();
	}
}
