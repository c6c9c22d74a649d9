/*
 * Holds static helpers for game-level data. The theme name comes from the current game's manifest
 * URL, or from MasterManager when there is none. Three session-scoped GET calls through the
 * default API client fetch raw master data, a Game by id and a table of master-data revision
 * numbers. Each reports through its own listener, with parse errors sent to onFailure rather than
 * thrown. A lobby lookup scans MasterManager's lobby list.
 */
package com.garbevan.api.manager;

import com.garbevan.Game;
import com.garbevan.Lobby;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class GameManager {

	public static interface ShowGameListener {
		public void onSuccess(Game game);
		public void onFailure(Throwable e);
	}

	public static interface FetchMasterDataListener {
		public void onSuccess(String stringFromServer);
		public void onFailure(Throwable e);
	}

	public static interface FetchMasterDataRevisions {
		public void onSuccess(Map<String, Integer> revisionTable);
		public void onFailure(Throwable e);
	}

	/*
	 * Local methods
	 */

	public static String getThemeName() {
		Game game = GarbevanController.getInstance().getCurrentGame();

		// With no current game or no manifest URL, the theme comes from MasterManager.
		if (game != null) {
			String manifestURL = game.getManifestUrl();
			if (manifestURL != null) {
				String basename = manifestURL.substring(manifestURL.lastIndexOf('/') + 1); // aabbc.json
				// The last path segment must contain a '.', since substring(0, -1) would throw;
				// with "x/dark.v2.json" the result is "dark.v2", cut at the last dot.
				basename = basename.substring(0, basename.lastIndexOf('.')); // aabbc
				return basename;
			}
		}
		return MasterManager.getInstance().getTheme();
	}

	/*
	 * API
	 */

	public static void fetchMasterData(GarbevanCommand command, final FetchMasterDataListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

		GarbevanAPIClient client = GarbevanAPIClient.getDefaultClient();

		client.get(command, params, new GarbevanAPIClient.Listener() {
			@Override
			public void onSuccess(String responseBody, JSONObject jsonObject) {
						// Passes the raw body, not the parsed JSON, so the caller decides how to
						// parse it.
						listener.onSuccess(responseBody);
			}

			@Override
			public void onFailure(String responseBody, Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	public static void showGame(String gameID, final ShowGameListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("game", gameID));

		GarbevanAPIClient client = GarbevanAPIClient.getDefaultClient();

		client.get(GarbevanCommand.GAME_SHOW, params, new GarbevanAPIClient.Listener() {
			@Override
			public void onSuccess(String responseBody, JSONObject jsonObject) {
				try {
					// The response must hold a "game" object; a missing key or bad JSON ends in
					// onFailure.
					listener.onSuccess(new Game(jsonObject.getJSONObject("game")));
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(String responseBody, Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	public static void fetchMasterDataRevisions(final FetchMasterDataRevisions listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));

		GarbevanAPIClient client = GarbevanAPIClient.getDefaultClient();

		client.get(GarbevanCommand.GAME_REVISION, params, new GarbevanAPIClient.Listener() {
			@Override
			public void onSuccess(String responseBody, JSONObject jsonObject) {
				try {
					Map<String, Integer> revisionTable = new HashMap<String, Integer>();
					JSONObject revisionObject = jsonObject.getJSONObject("revision");
					// All eleven keys are required; if any one is missing or not an int, the whole
					// table fails through onFailure.
					revisionTable.put("total", revisionObject.getInt("total"));
					revisionTable.put("achievements", revisionObject.getInt("achievements"));
					revisionTable.put("assets", revisionObject.getInt("assets"));
					revisionTable.put("categories", revisionObject.getInt("categories"));
					revisionTable.put("features", revisionObject.getInt("features"));
					revisionTable.put("grades", revisionObject.getInt("grades"));
					revisionTable.put("items", revisionObject.getInt("items"));
					revisionTable.put("leaderboards", revisionObject.getInt("leaderboards"));
					revisionTable.put("lobbies", revisionObject.getInt("lobbies"));
					revisionTable.put("merchandises", revisionObject.getInt("merchandises"));
					revisionTable.put("versions", revisionObject.getInt("versions"));
					listener.onSuccess(revisionTable);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}

			@Override
			public void onFailure(String responseBody, Throwable error) {
				listener.onFailure(error);
			}
		});
	}

	/**
	 * Looks up a Lobby by its id.
	 *
	 * @param lobbyId id of the Lobby to look up
	 * @return the matching Lobby, or a new Lobby if none matches
	 */
	public static final Lobby getLobbyFromId(int lobbyId){
		Lobby ret = new Lobby();
		List<Lobby> lobbies = MasterManager.getInstance().getLobbies(); // Global object
		ListIterator<Lobby> iterator = lobbies.listIterator();
		// The scan goes on after a match, so with duplicate ids the last one wins; with no match,
		// a new default Lobby is returned, not null.
		while (iterator.hasNext()) {
			Lobby lobby = iterator.next();
			if (lobbyId == lobby.getId()) {
				ret = lobby;
			}

		}
		return ret;
	}
}
