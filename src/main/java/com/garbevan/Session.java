/*
 * Parses a server session JSON into ids, creation time, encrypted user key, user, game and a
 * splash list, all fixed by the constructor since there are no setters. A missing or null user or
 * game becomes an object built from an empty JSONObject, so those getters return non-null, and the
 * splash list is empty rather than null when absent.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	private String id;
	private String publicSessionID;
	private String createdAt;
	private String encryptedUserkey;
	private User user;
	private Game game;
	private List<Splash> splashes;

	public String getSessionID() {
		return id;
	}

	public String getPublicSessionID() {
		return publicSessionID;
	}

	public String getCreatedAt() {
		return createdAt;
	}

	public String getEncryptedUserkey() {
		return encryptedUserkey;
	}

	public User getUser() {
		return user;
	}

	public Game getGame() {
		return game;
	}

	public List<Splash> getSplashes() {
		return splashes;
	}

	public Session(JSONObject json) throws JSONException {
        // セッション
        id              = JSONUtil.optString(json, "id", null);
        publicSessionID = JSONUtil.optString(json, "public_id", null);
        createdAt       = JSONUtil.optString(json, "created_at", null);
        encryptedUserkey= JSONUtil.optString(json, "userkey", null);

        // ユーザ
        user            = json.isNull("user") ? new User(new JSONObject()) : new User(json.getJSONObject("user"));

        // ゲーム
        game            = json.isNull("game") ? new Game(new JSONObject()) : new Game(json.getJSONObject("game"));

        // スプラッシュ
        splashes        = new ArrayList<Splash>();
        // optJSONArray yields null when the key is absent or not an array; a non-object element
        // makes getJSONObject throw, and the exception leaves the constructor.
        JSONArray splashModels    = json.optJSONArray("splashes");
        if (splashModels != null) {
        	for(int i=0; i<splashModels.length(); i++) {
        		JSONObject model = splashModels.getJSONObject(i);
        		splashes.add(new Splash(model));
        	}
        }
	}

	@Override
	public String toString() {
	    return String.format("PrivateID:%s PublicID:%s UserKey:%s User:%s", id, publicSessionID, encryptedUserkey, user.toString());
	}

}
