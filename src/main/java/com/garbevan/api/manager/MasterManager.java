/*
 * Serves a game's master data (achievements, leaderboards, items, categories, merchandise,
 * lobbies, grades) from JSON saved in preferences, or from a local plist when nothing is saved. A
 * single shared instance holds the context and the caches. syncMasterDataWithServer asks the
 * server for a revision per kind of data and compares each with the revision in the saved JSON.
 * Each kind whose revision differs is fetched again and saved for the current language. Readers
 * parse that saved JSON. Achievements, leaderboards and items keep their parsed lists, and those
 * lists are dropped when the default locale's language changes or a sync saves new data.
 */
package com.garbevan.api.manager;

import android.content.Context;

import com.garbevan.Achievement;
import com.garbevan.Config;
import com.garbevan.Feature;
import com.garbevan.Grade;
import com.garbevan.Item;
import com.garbevan.ItemCategory;
import com.garbevan.Leaderboard;
import com.garbevan.Lobby;
import com.garbevan.Merchandise;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanError;
import com.garbevan.api.util.PlistParser;
import com.garbevan.api.util.Preferences;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Kept as one shared instance through getInstance, so every caller sees the same caches and
 * context.
 */
public class MasterManager {

	/**
	 * Callback for syncMasterDataWithServer: onSuccess once the revision checks have run,
	 * onFailure with an error that wraps the throwable from the revision request.
	 */
	public interface syncServerListener {
		public abstract void onSuccess();
		public abstract void onFailure(GarbevanError error);
	}

	/**
	 * Created eagerly when the class loads, together with the private constructor below, so there
	 * is only this instance.
	 */
	private static MasterManager mInstance = new MasterManager();

	/**
	 * These keys serve three uses: the name under which each kind is saved in preferences, the key
	 * in the server's revision map, and the array key inside the saved JSON.
	 */
	private static final String ACHIEVEMENTS             = "achievements";
	private static final String LEADERBOARDS             = "leaderboards";
	private static final String ITEMS                    = "items";
	private static final String CATEGORIES               = "categories";
	private static final String MERCHANDISES             = "merchandises";
	private static final String LOBBIES                  = "lobbies";
	private static final String GRADES                   = "grades";
	/**
	 * Returned by getTheme when the plist gives an empty theme string.
	 */
	private static final String DEFAULT_UI_THEME         = "theme1";

	private Context mContext = null;
	/**
	 * These three lists are parsed from saved JSON and kept for reuse. Each is set to null when
	 * its data is saved again or the language changes, so the next read parses the saved JSON
	 * again.
	 */
	private List<Achievement> achievementsFromPreCache;
	private List<Leaderboard> leaderboardsFromPreCache;
	private List<Item> itemsFromPreCache;
	/** The language whose saved data the three lists above were parsed from. */
	private String preCacheLanguage;
	
	/**
	 * These lists are parsed from the plist only when no saved JSON can be read. Each getter sets
	 * its list back to null once saved data becomes readable.
	 */
	private List<Achievement> masterAchievementsCache = null;
	private List<Item> masterItemsCache = null;
	private List<Leaderboard> masterLeaderboardsCache = null;
	
	/**
	 * Set as soon as a sync has been requested, whatever its outcome.
	 */
	private boolean hadSynchronized = false;

	private MasterManager() {

	}

	public boolean hadSynchronized() {
		return this.hadSynchronized ;
	}

	public static MasterManager getInstance() {
		return mInstance;
	}

	/**
	 * Always returns null.
	 */
	public Date lastPlistSyncDate(){
		return null;
	}

	/**
	 * Must be set before any getter runs, because every preference read and every plist parse uses
	 * this context.
	 */
	public void setContext(Context context) {
		mContext = context;
	}

	/**
	 * Starts the revision request and sets hadSynchronized right after it, without waiting for the
	 * callback to run.
	 */
	public void syncMasterDataWithServer(final syncServerListener listener){
		GameManager.fetchMasterDataRevisions(new GameManager.FetchMasterDataRevisions(){

			@Override
			public void onSuccess(Map<String, Integer> revisions) {
				GarbevanController pnController = GarbevanController.getInstance();
				List<Feature> features = pnController.getCurrentGame().getFeatures();
				// With no features, or an empty list, no kind is checked and onSuccess is reported
				// straight away.
				if(features!=null && features.size()>0){
					for(int i=0; i<features.size(); i++){
						String key = features.get(i).getKey();
						// Feature keys choose which kinds are checked. "essential" checks
						// achievements and leaderboards, "item" checks items, categories and
						// merchandise, and "match" checks lobbies and grades. "coin", "addon" and
						// any other key check nothing.
						if(key.equals("essential")){
							// The server's revision is unboxed and compared with the saved one.
							// For example, a server revision of 5 and a saved revision_number of 5
							// skip the fetch, while a saved 4, or no saved data (read as 0),
							// triggers it.
							if(revisions.get(ACHIEVEMENTS)!=getAchievementsRevision()){
								PNLog.i(LogFilter.MASTER, "Update achievements");
								syncAchievements(pnController.getAppContext());
							}
							if(revisions.get(LEADERBOARDS)!=getLeaderboardsRevision()){
								PNLog.i(LogFilter.MASTER, "Update leaderboards");
								syncLeaderboards(pnController.getAppContext());
							}
						}else if(key.equals("item")){
							if(revisions.get(ITEMS)!=getItemsRevision()){
								PNLog.i(LogFilter.MASTER, "Update items");
								syncItems(pnController.getAppContext());
							}
							if(revisions.get(CATEGORIES)!=getCategoriesRevision()){
								PNLog.i(LogFilter.MASTER, "Update categories");
								syncCategories(pnController.getAppContext());
							}
							if(revisions.get(MERCHANDISES)!=getMerchandisesRevision()){
								PNLog.i(LogFilter.MASTER, "Update merchandises");
								syncMerchandises(pnController.getAppContext());
							}
						}else if(key.equals("match")){
							if(revisions.get(LOBBIES)!=getLobbiesRevision()){
								PNLog.i(LogFilter.MASTER, "Update lobbies");
								syncLobbies(pnController.getAppContext());
							}
							if(revisions.get(GRADES)!=getGradesRevision()){
								PNLog.i(LogFilter.MASTER, "Update grades");
								syncGrades(pnController.getAppContext());
							}
						}else if(key.equals("coin")){

						}else if(key.equals("addon")){

						}
					}
				}
				// Reports success even if a fetch started above later fails, because those fetches
				// only log their failures.
				listener.onSuccess();
			}

			@Override
			public void onFailure(Throwable error) {
				// Only a failure of the revision request itself reaches the listener's onFailure.
				listener.onFailure(new GarbevanError(error));
			}
		});
		this.hadSynchronized = true ;
	}

	/**
	 * Saved JSON takes priority. Its list comes back as a fresh copy, and the plist cache is
	 * dropped so it cannot be served after saved data exists. Without saved data, the plist is
	 * parsed once and that same list object is returned on every later call.
	 */
	public List<Achievement> getAchievements() {
		List<Achievement> achievements = getAchievementListFromPreferences();
		if (achievements != null) {
			masterAchievementsCache = null;
		} else {
			if(masterAchievementsCache == null) {
				masterAchievementsCache = PlistParser.getLocalAchievements(mContext, getPlistPath());
			}
			achievements = masterAchievementsCache;
		}
		return achievements;
	}

	/**
	 * Categories, grades, lobbies and merchandise have no cache. Each call parses the saved JSON
	 * again, or else the plist.
	 */
	public List<ItemCategory> getCategories() {
		List<ItemCategory> categories = getCategoryListFromPreferences();
		if (categories==null)
			categories = PlistParser.getLocalCategories(mContext, getPlistPath());
		return categories;
	}

	/**
	 * Same data as getCategories, converted to a JSON array by a utility helper.
	 */
	public JSONArray getCategoriesHashMap(){
		return MiscUtil.convertToJSONArray(getCategories());
	}

	public List<Grade> getGrades(){
		List<Grade> grades = getGradeListFromPreferences();
		if(grades == null) grades = PlistParser.getLocalGrades(mContext, getPlistPath());
		return grades;
	}

	/**
	 * Works like getAchievements, except that the list from saved JSON is the cached list itself,
	 * not a copy.
	 */
	public List<Item> getItems() {
		List<Item> items = getItemListFromPreferences();
		if (items != null) {
			masterItemsCache = null;
		} else {
			if(masterItemsCache == null) {
				masterItemsCache = PlistParser.getLocalItems(mContext,  getPlistPath());
			}
			items = masterItemsCache;
		}
		return items;
	}

	public JSONArray getItemsHashMap(){
		return MiscUtil.convertToJSONArray(getItems());
	}

	/**
	 * Scans the items in order and returns the first whose id matches, or null if none matches.
	 * Integer.valueOf throws NumberFormatException when itemId is not a decimal integer.
	 */
	public Item findItemById(String itemId) {
		for(Item item: getItems()) {
			if (item.getItemId() == Integer.valueOf(itemId)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Uses the same cache scheme as getItems. The list from saved JSON is the shared cached list.
	 */
	public List<Leaderboard> getLeaderboards() {
		List<Leaderboard> leaderboards = getLeaderboardListFromPreferences();
		if (leaderboards != null) {
			masterLeaderboardsCache = null;
		} else {
			if (masterLeaderboardsCache == null) {
				masterLeaderboardsCache = PlistParser.getLocalLeaderboards(mContext,  getPlistPath());
			}
			leaderboards = masterLeaderboardsCache;
		}
		return leaderboards;
	}

	/**
	 * Linear search. Returns null when no leaderboard has the given id.
	 */
	public Leaderboard getLeaderboardById(int leaderboardId) {
		for(Leaderboard leaderboard: getLeaderboards()) {
			if (leaderboard.getLeaderboardId() == leaderboardId) {
				return leaderboard;
			}
		}
		return null;
	}

	public List<Lobby> getLobbies(){
		List<Lobby> lobbies = getLobbyListFromPreferences();
		if(lobbies == null) lobbies = PlistParser.getLocalLobbies(mContext, getPlistPath());
		return lobbies;
	}

	/**
	 * Each call rebuilds the lobby list before searching, because lobbies are not cached.
	 */
	public Lobby getLobbyById(int lobbyId) {
		for(Lobby lobby: getLobbies()) {
			if(lobby.getId() == lobbyId) {
				return lobby;
			}
		}
		return null;
	}
	public List<Merchandise> getMerchandises(){
		List<Merchandise> merchandises = getMerchandiseListFromPreferences();
		if (merchandises==null) merchandises = PlistParser.getLocalMerchandises(mContext, getPlistPath());
		return merchandises;
	}

	/**
	 * The theme always comes from the plist, never from saved JSON.
	 */
	public String getTheme() {
		String result = PlistParser.getLocalTheme(mContext, getPlistPath());
		// An empty theme is logged and replaced with the default theme.
		if (result.equals("")) {
			PNLog.e("theme is not described in PNOfflineSettings.");
			result = DEFAULT_UI_THEME;
		}
		return result;
	}

	/**
	 * Returns the saved JSON for the current language as it is. Without saved JSON, it builds an
	 * object with the same shape from the plist.
	 */
	public String getAchievementsAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, ACHIEVEMENTS);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				// A revision of 0 marks data that came from the plist, so any server revision
				// other than 0 causes a fetch.
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				List<Achievement> achievements = PlistParser.getLocalAchievements(mContext, getPlistPath());
				for (Achievement ac: achievements)
					arr.put(ac.toJSONObject());
				json.put(ACHIEVEMENTS, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			// If building the object throws partway, the fields already put are still serialized.
			jsonString = json.toString();
		}
		return jsonString;
	}

	/**
	 * Follows the same pattern as getAchievementsAtJSONString, applied to categories.
	 */
	public String getCategoriesAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, CATEGORIES);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				List<ItemCategory> categories = PlistParser.getLocalCategories(mContext, getPlistPath());
				for (ItemCategory ca: categories)
					arr.put(ca.toJSONObject());
				json.put(CATEGORIES, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			jsonString = json.toString();
		}
		return jsonString;
	}

	/**
	 * Follows the same pattern as getAchievementsAtJSONString, applied to grades.
	 */
	public String getGradesAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, GRADES);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				List<Grade> grades = PlistParser.getLocalGrades(mContext, getPlistPath());
				for (Grade le: grades)
					arr.put(le.toJSONObject());
				json.put(GRADES, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			jsonString = json.toString();
		}
		return jsonString;
	}

	/**
	 * Follows the same pattern, applied to items, and logs a warning before falling back to the
	 * plist.
	 */
	public String getItemsAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, ITEMS);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				PNLog.w("Call getLocalItems.");
				List<Item> items = PlistParser.getLocalItems(mContext, getPlistPath());
				for (Item it: items)
					arr.put(it.toJSONObject());
				json.put(ITEMS, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			jsonString = json.toString();
		}
		return jsonString;
	}

	/**
	 * Follows the same pattern, applied to leaderboards.
	 */
	public String getLeaderboardsAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, LEADERBOARDS);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				List<Leaderboard> leaderboards = PlistParser.getLocalLeaderboards(mContext, getPlistPath());
				for (Leaderboard le: leaderboards)
					arr.put(le.toJSONObject());
				json.put(LEADERBOARDS, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			jsonString = json.toString();
		}
		return jsonString;
	}

	/**
	 * Follows the same pattern, applied to lobbies.
	 */
	public String getLobbiesAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, LOBBIES);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				List<Lobby> lobbies = PlistParser.getLocalLobbies(mContext, getPlistPath());
				for (Lobby lo: lobbies)
					arr.put(lo.toJSONObject());
				json.put(LOBBIES, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			jsonString = json.toString();
		}
		return jsonString;
	}

	/**
	 * Follows the same pattern, applied to merchandise.
	 */
	public String getMerchandisesAtJSONString() {
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, MERCHANDISES);
		if (jsonString == null) {
			JSONObject json = new JSONObject();
			try {
				json.put("status", "ok");
				json.put("revision_number", 0);
				JSONArray arr = new JSONArray();
				List<Merchandise> merchandises = PlistParser.getLocalMerchandises(mContext, getPlistPath());
				for (Merchandise me: merchandises)
					arr.put(me.toJSONObject());
				json.put(MERCHANDISES, arr);
			} catch( JSONException e) {
				e.printStackTrace();
			}
			jsonString = json.toString();
		}
		return jsonString;
	}

	public void setFeatures(List<String> enabledFeatures) {
	}

	/**
	 * Fetches the achievements JSON from the server and saves it under the current language. A
	 * failure is only logged, and the saved data stays unchanged.
	 */
	private void syncAchievements(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_ACHIEVEMENTS, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				// clear before cache for subsequent updates
				achievementsFromPreCache = null;
				// Since the cache was cleared first, the next getAchievements parses this newly
				// saved JSON.
				Preferences.saveJsonForCurrentLanguage(context, ACHIEVEMENTS, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Saves the categories JSON. There is no cache to clear, because categories are parsed on
	 * every read.
	 */
	private void syncCategories(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_CATEGORIES, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				Preferences.saveJsonForCurrentLanguage(context, CATEGORIES, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Saves the grades JSON. Grades are parsed on every read, so nothing needs clearing.
	 */
	private void syncGrades(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_GRADES, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				Preferences.saveJsonForCurrentLanguage(context, GRADES, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Clears the items cache and saves the new JSON, so later getItems calls see the update.
	 */
	private void syncItems(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_ITEMS, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				// clear before cache for subsequent updates
				itemsFromPreCache = null;
				Preferences.saveJsonForCurrentLanguage(context, ITEMS, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Clears the leaderboards cache before saving, for the same reason given for items.
	 */
	private void syncLeaderboards(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_LEADERBOARDS, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				// clear before cache for subsequent updates
				leaderboardsFromPreCache = null;
				Preferences.saveJsonForCurrentLanguage(context, LEADERBOARDS, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Saves the lobbies JSON, which getLobbies reads again on its next call.
	 */
	private void syncLobbies(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_LOBBIES, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				// clear before cache for subsequent updates
				leaderboardsFromPreCache = null;
				Preferences.saveJsonForCurrentLanguage(context, LOBBIES, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Saves the merchandise JSON, which is parsed again on each read.
	 */
	private void syncMerchandises(final Context context){
		GameManager.fetchMasterData(GarbevanCommand.GAME_MERCHANDISES, new GameManager.FetchMasterDataListener(){
			@Override
			public void onSuccess(String masterData) {
				Preferences.saveJsonForCurrentLanguage(context, MERCHANDISES, masterData);
			}
			@Override
			public void onFailure(Throwable error) {
				PNLog.w("Failed to synchronize master data:"+error);
			}
		});
	}

	/**
	 * Reads revision_number from the saved JSON or from the object built from the plist. It
	 * returns 0 when the field is missing or the JSON is malformed, because getInt throws and the
	 * exception is caught.
	 */
	private int getAchievementsRevision() {
		int revision = 0;
		String jsonString = getAchievementsAtJSONString();
		JSONObject json;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	private int getCategoriesRevision() {
		int revision = 0;
		String jsonString = getCategoriesAtJSONString();
		JSONObject json;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	private int getGradesRevision() {
		int revision = 0;
		String jsonString = getGradesAtJSONString();
		JSONObject json;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	private int getItemsRevision() {
		int revision = 0;
		String jsonString = getItemsAtJSONString();
		JSONObject json;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	private int getLeaderboardsRevision() {
		int revision = 0;
		// Reads preferences directly and skips the plist fallback. With no saved leaderboards the
		// result is still 0, the same as the fallback's revision.
		String jsonString = Preferences.getJsonForCurrentLanguage(mContext, LEADERBOARDS);
		JSONObject json;
		if (jsonString != null) {
			try {
				json = new JSONObject(jsonString);
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	private int getLobbiesRevision() {
		int revision = 0;
		String jsonString = getLobbiesAtJSONString();
		JSONObject json;
		if (jsonString != null) {
			try {
				// The string is built a second time here, and the same value gets parsed.
				json = new JSONObject(getLobbiesAtJSONString());
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	private int getMerchandisesRevision() {
		int revision = 0;
		String jsonString = getMerchandisesAtJSONString();
		JSONObject json;
		if (jsonString != null) {
			try {
				json = new JSONObject(getMerchandisesAtJSONString());
				if (json != null) {
					revision = json.getInt("revision_number");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return revision;
	}

	/**
	 * Returns a fresh copy of the cached achievements, or null when nothing is saved or the saved
	 * JSON cannot be parsed. A null result makes getAchievements fall back to the plist.
	 */
	private List<Achievement> getAchievementListFromPreferences() {
		// Must run first. Otherwise a list parsed for an earlier language would be returned.
		clearPreCacheOnLanguageChange();
		if (achievementsFromPreCache != null) {
			// Returning copies keeps changes made by a caller out of the cache.
			return copyAchievementList(achievementsFromPreCache);
		} else {
			String json = Preferences.getJsonForCurrentLanguage(mContext, ACHIEVEMENTS);
			if (json != null) {
				JSONObject jobj;
				try {
					jobj = new JSONObject(json);
					// Achievements are cached only after the whole array has parsed, so a failure
					// partway leaves the cache null.
					achievementsFromPreCache = jsonToAchievements(jobj);
					return copyAchievementList(achievementsFromPreCache );
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}

	/**
	 * Drops the parsed lists when the current language is no longer the one they were read for.
	 */
	private void clearPreCacheOnLanguageChange() {
		// preCacheLanguage starts as null, so the first call records the language and clears lists
		// that are already empty. For example, a switch from "en" to "ja" drops all three lists,
		// and the next read parses the saved JSON again.
		String language = Locale.getDefault().getLanguage();
		if (!language.equals(preCacheLanguage)) {
			achievementsFromPreCache = null;
			leaderboardsFromPreCache = null;
			itemsFromPreCache = null;
			preCacheLanguage = language;
		}
	}

	/**
	 * Each element is built again through the Achievement copy constructor, so both the list and
	 * its elements are new objects.
	 */
	private List<Achievement> copyAchievementList(List<Achievement> achievements) {
		List<Achievement> result = new ArrayList<Achievement> (achievements.size());
		for(Achievement achievement: achievements) {
			result.add(new Achievement(achievement));
		}
		return result;
	}

	/**
	 * Returns null only when nothing is saved or the JSON is malformed. Saved JSON without a
	 * categories array gives an empty list, and an empty list does not trigger the plist fallback.
	 */
	private List<ItemCategory> getCategoryListFromPreferences() {
		String json = Preferences.getJsonForCurrentLanguage(mContext, CATEGORIES);
		if (json != null) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				return jsonToItemCategorys(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Unlike achievements, returns the cached list itself. Changes made by a caller are seen by
	 * every later caller until a sync or a change of language clears the cache.
	 */
	private List<Item> getItemListFromPreferences() {
		clearPreCacheOnLanguageChange();
		if (itemsFromPreCache != null) {
			return itemsFromPreCache;
		} else {
			String jsonString = Preferences.getJsonForCurrentLanguage(mContext, ITEMS);
			if (jsonString != null) {
				JSONObject json;
				try {
					json = new JSONObject(jsonString);
					itemsFromPreCache = jsonToItems(json);
					return itemsFromPreCache;
				} catch (JSONException e) {
					PNLog.e(e);
				}
			}
		}
		return null;
	}

	/**
	 * Returns the shared cached list, the same way getItemListFromPreferences does, and fills the
	 * cache on the first successful parse.
	 */
	private List<Leaderboard> getLeaderboardListFromPreferences() {
		clearPreCacheOnLanguageChange();
		if (leaderboardsFromPreCache != null) {
			return leaderboardsFromPreCache;
		} else {
			String json = Preferences.getJsonForCurrentLanguage(mContext, LEADERBOARDS);
			if (json != null) {
				JSONObject jobj;
				try {
					jobj = new JSONObject(json);
					List<Leaderboard> leaderboards = jsonToLeaderboards(jobj);
					leaderboardsFromPreCache = leaderboards;
					return leaderboards;
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	private List<Lobby> getLobbyListFromPreferences() {
		String json = Preferences.getJsonForCurrentLanguage(mContext, LOBBIES);
		if (json != null) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				return jsonToLobbies(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * A parse failure is dropped without logging, and the null result sends getMerchandises to the
	 * plist.
	 */
	private List<Merchandise> getMerchandiseListFromPreferences() {
		String json = Preferences.getJsonForCurrentLanguage(mContext, MERCHANDISES);
		if (json != null) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				return jsonToMerchandises(jobj);
			} catch (JSONException e) {
			}
		}
		return null;
	}

	private List<Grade> getGradeListFromPreferences() {
		String json = Preferences.getJsonForCurrentLanguage(mContext, GRADES);
		if (json != null) {
			JSONObject jobj;
			try {
				jobj = new JSONObject(json);
				return jsonToGrades(jobj);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * getJSONArray throws when the achievements key is missing. Achievements then fall back to the
	 * plist, while the other kinds give an empty list.
	 */
	private List<Achievement> jsonToAchievements(JSONObject json) throws JSONException {
		JSONArray jsons = json.getJSONArray(ACHIEVEMENTS);
		List<Achievement> achievements = new ArrayList<Achievement>();
		for (int i=0; i<jsons.length(); i++) {
			achievements.add(new Achievement(jsons.getJSONObject(i)));
		}

		return achievements;
	}

	private List<ItemCategory> jsonToItemCategorys(JSONObject json) {
		// optJSONArray returns null for a missing key, and that case yields an empty list here,
		// not an exception.
		JSONArray arr = json.optJSONArray(CATEGORIES);
		List<ItemCategory> categories = new ArrayList<ItemCategory>();
		if(arr!=null){
			for (int i=0; i<arr.length(); i++) {
				// optJSONObject returns null for an entry that is not an object, and that null is
				// passed to the constructor as it is.
				categories.add(new ItemCategory(arr.optJSONObject(i)));
			}
			return categories;
		}else{
			return categories;
		}
	}

	private List<Item> jsonToItems(JSONObject json) {
		JSONArray arr = json.optJSONArray(ITEMS);
		List<Item> items = new ArrayList<Item>();
		if(arr != null){
			for(int i=0; i<arr.length(); i++){
				items.add(new Item(arr.optJSONObject(i)));
			}
			return items;
		}else{
			return items;
		}
	}

	private List<Leaderboard> jsonToLeaderboards(JSONObject json) {
		JSONArray arr = json.optJSONArray(LEADERBOARDS);
		List<Leaderboard> leaderboards = new ArrayList<Leaderboard>();
		if (arr != null) {
			for (int i=0; i<arr.length(); i++) {
				leaderboards.add(new Leaderboard(arr.optJSONObject(i)));
			}
			return leaderboards;
		} else {
			return leaderboards;
		}
	}

	private List<Lobby> jsonToLobbies(JSONObject json){
		JSONArray arr = json.optJSONArray(LOBBIES);
		List<Lobby> lobbies = new ArrayList<Lobby>();
		if(arr!=null){
			for(int i=0; i<arr.length(); i++){
				lobbies.add(new Lobby(arr.optJSONObject(i)));
			}
			return lobbies;
		}else{
			return lobbies;
		}
	}

	private List<Merchandise> jsonToMerchandises(JSONObject json){
		JSONArray arr = json.optJSONArray(MERCHANDISES);
		List<Merchandise> merchandises = new ArrayList<Merchandise>();
		if(arr!=null){
			for(int i=0; i<arr.length(); i++){
				merchandises.add(new Merchandise(arr.optJSONObject(i)));
			}
			return merchandises;
		}else{
			return merchandises;
		}
	}

	private List<Grade> jsonToGrades(JSONObject json){
		JSONArray arr = json.optJSONArray(GRADES);
		List<Grade> grades = new ArrayList<Grade>();
		if(arr!=null){
			for(int i=0; i<arr.length(); i++){
				grades.add(new Grade(arr.optJSONObject(i)));
			}
			return grades;
		}else{
			return grades;
		}
	}

	/**
	 * Config's plist path is read on every call, so a change to it takes effect on the next plist
	 * parse.
	 */
	private String getPlistPath(){
		return Config.mPlistPath;
	}

}
