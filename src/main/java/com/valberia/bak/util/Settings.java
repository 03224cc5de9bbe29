/*
 * Reads and writes the app's stored values in a single private SharedPreferences file named by
 * PREFS. The badge counters and the keyword list have setters here. The other values are only
 * read, and fall back to a constant, a string resource or the app's own package when their key was
 * never written. Writes use apply, which updates the in-memory values at once and saves them to
 * disk in the background.
 */
package com.valberia.bak.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.valberia.bak.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings and small stored values, kept in SharedPreferences.
 */
public class Settings {

	private static final String PREFS = "settings";

	private static SharedPreferences prefs(Context context) {
		// Looked up on every access instead of being cached. MODE_PRIVATE keeps the file readable
		// only by this app.
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** Favorites added since the favorites tab was last opened (its badge). */
	public static int getNewFavoriteCount(Context context) {
		return prefs(context).getInt("new_favorite_count", 0);
	}

	public static void setNewFavoriteCount(Context context, int count) {
		// Overwrites the stored count; any increment or reset is done by the caller.
		prefs(context).edit().putInt("new_favorite_count", count).apply();
	}

	/** Playlists saved since the playlists tab was last opened (its badge). */
	public static int getNewPlaylistCount(Context context) {
		return prefs(context).getInt("new_playlist_count", 0);
	}

	public static void setNewPlaylistCount(Context context, int count) {
		prefs(context).edit().putInt("new_playlist_count", count).apply();
	}

	/** The searched keywords as last saved (the search screen keeps them newest first). */
	public static List<String> loadKeywords(Context context) {
		List<String> keywords = new ArrayList<String>();
		try {
			// A missing key parses as an empty array, so a fresh install returns an empty list.
			JSONArray array = new JSONArray(prefs(context).getString("keywords", "[]"));
			for (int i = 0; i < array.length(); i++) {
				keywords.add(array.getString(i));
			}
		} catch (JSONException e) {
			// Malformed stored JSON is printed. The list then holds whatever parsed before the
			// failure, which is empty when the array itself could not be parsed.
			e.printStackTrace();
		}
		return keywords;
	}

	public static void saveKeywords(Context context, List<String> keywords) {
		// Stored as a JSON array string, the format loadKeywords parses back. Order is kept as
		// given.
		prefs(context).edit().putString("keywords", new JSONArray(keywords).toString()).apply();
	}

	/** 1: AdMob interstitial; any other value: StartApp. */
	public static int getAdProvider(Context context) {
		// When the key was never written, the default of 1 selects AdMob.
		return prefs(context).getInt("ad_provider", 1);
	}

	/** 1: the player saves each played video to StoragePaths.cacheDir; 0: it does not. */
	public static int getCacheMode(Context context) {
		// Defaults to 1, so caching is on until a value is written.
		return prefs(context).getInt("cache_mode", 1);
	}

	/** The key the embedded player is initialized with. */
	public static String getDeveloperKey(Context context) {
		// A stored key always wins; the string resource is only the fallback.
		return prefs(context).getString("developer_key", context.getString(R.string.default_developer_key));
	}

	/** The package the store links (rate, share) point at; the app's own by default. */
	public static String getStorePackageName(Context context) {
		return prefs(context).getString("store_package_name", context.getPackageName());
	}

	/** The developer id of the store's "more apps" page. */
	public static String getDeveloperId(Context context) {
		return prefs(context).getString("developer_id", context.getString(R.string.default_developer_id));
	}

	/** Five ';'-separated fields: id;store package;title;description;image address. */
	public static String getMarketingInfo(Context context) {
		return prefs(context).getString("marketing_info", context.getString(R.string.default_marketing_info));
	}
}
