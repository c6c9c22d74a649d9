package com.garbevan.api.util;

import android.content.Context;
import android.util.Xml;

import com.garbevan.Achievement;
import com.garbevan.Grade;
import com.garbevan.Item;
import com.garbevan.ItemCategory;
import com.garbevan.Leaderboard;
import com.garbevan.Lobby;
import com.garbevan.Merchandise;
import com.garbevan.devel.PNLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads the offline master data from an XML property list in the app's assets. Its root dict
 * holds the arrays "achievements", "categories", "grades", "items", "leaderboards", "lobbies" and
 * "merchandises", whose dicts carry the fields of the server's JSON, and the string "theme".
 * dict, array, string, integer, real, true and false become the matching JSON values, and each
 * dict goes to the model's JSON constructor. A missing or unreadable plist gives empty lists and
 * an empty theme.
 */
public class PlistParser {

	public static List<Achievement> getLocalAchievements(Context context, String path) {
		JSONArray array = getArray(context, path, "achievements");
		List<Achievement> result = new ArrayList<Achievement>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new Achievement(array.optJSONObject(i)));
		}
		return result;
	}

	public static List<ItemCategory> getLocalCategories(Context context, String path) {
		JSONArray array = getArray(context, path, "categories");
		List<ItemCategory> result = new ArrayList<ItemCategory>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new ItemCategory(array.optJSONObject(i)));
		}
		return result;
	}

	public static List<Grade> getLocalGrades(Context context, String path) {
		JSONArray array = getArray(context, path, "grades");
		List<Grade> result = new ArrayList<Grade>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new Grade(array.optJSONObject(i)));
		}
		return result;
	}

	public static List<Item> getLocalItems(Context context, String path) {
		JSONArray array = getArray(context, path, "items");
		List<Item> result = new ArrayList<Item>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new Item(array.optJSONObject(i)));
		}
		return result;
	}

	public static List<Leaderboard> getLocalLeaderboards(Context context, String path) {
		JSONArray array = getArray(context, path, "leaderboards");
		List<Leaderboard> result = new ArrayList<Leaderboard>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new Leaderboard(array.optJSONObject(i)));
		}
		return result;
	}

	public static List<Lobby> getLocalLobbies(Context context, String path) {
		JSONArray array = getArray(context, path, "lobbies");
		List<Lobby> result = new ArrayList<Lobby>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new Lobby(array.optJSONObject(i)));
		}
		return result;
	}

	public static List<Merchandise> getLocalMerchandises(Context context, String path) {
		JSONArray array = getArray(context, path, "merchandises");
		List<Merchandise> result = new ArrayList<Merchandise>();
		for (int i = 0; i < array.length(); i++) {
			result.add(new Merchandise(array.optJSONObject(i)));
		}
		return result;
	}

	/**
	 * "" when the plist names no theme.
	 */
	public static String getLocalTheme(Context context, String path) {
		return parse(context, path).optString("theme", "");
	}

	private static JSONArray getArray(Context context, String path, String key) {
		JSONArray array = parse(context, path).optJSONArray(key);
		return (array != null) ? array : new JSONArray();
	}

	/**
	 * The root dict of the plist, or an empty object if it cannot be read.
	 */
	private static JSONObject parse(Context context, String path) {
		JSONObject root = new JSONObject();
		InputStream in = null;
		try {
			in = context.getAssets().open(path);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");
			parser.nextTag(); // <plist>
			parser.nextTag(); // <dict>
			root = (JSONObject) readValue(parser);
		} catch (IOException e) {
			PNLog.e(e);
		} catch (XmlPullParserException e) {
			PNLog.e(e);
		} catch (JSONException e) {
			PNLog.e(e);
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				PNLog.e(e);
			}
		}
		return root;
	}

	/**
	 * Reads the element whose start tag the parser is on, and leaves the parser on its end tag.
	 */
	private static Object readValue(XmlPullParser parser) throws XmlPullParserException, IOException, JSONException {
		String tag = parser.getName();
		if (tag.equals("dict")) {
			JSONObject dict = new JSONObject();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				String key = parser.nextText(); // <key>
				parser.nextTag();
				dict.put(key, readValue(parser));
			}
			return dict;
		} else if (tag.equals("array")) {
			JSONArray array = new JSONArray();
			while (parser.nextTag() == XmlPullParser.START_TAG) {
				array.put(readValue(parser));
			}
			return array;
		} else if (tag.equals("true") || tag.equals("false")) {
			parser.nextTag();
			return Boolean.valueOf(tag);
		}
		String text = parser.nextText();
		if (tag.equals("integer")) {
			return Long.valueOf(text.trim());
		} else if (tag.equals("real")) {
			return Double.valueOf(text.trim());
		}
		return text;
	}
}
