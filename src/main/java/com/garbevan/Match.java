/*
 * Holds a finished or running match's id, room, participants and time strings, parsed from JSON.
 * The user list is built by wrapping each element of the "users" array in a User, and it is
 * written back with MiscUtil.convertToJSONArray.
 */
package com.garbevan;

import com.garbevan.devel.PNLog;
import com.garbevan.util.MiscUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Match implements JSONSerializable {
    private int id;
    private String roomId;
    private List<User> users;
    private String startAt;
    private String endAt;
    
    public Match(JSONObject json) {
        this.id = json.optInt("id");
        // Null when the key is absent, whereas startAt and endAt fall back to the empty string.
        this.roomId = json.optString("room_id", null);
        this.users = new ArrayList<User>();
        // optJSONArray returns null for a missing or non-array "users" value, so the input must
        // carry a users array or the loop below fails.
        JSONArray usersArray = json.optJSONArray("users");
        for (int i = 0; i < usersArray.length(); i++) {
            try {
                users.add(new User(usersArray.getJSONObject(i)));
            } catch (JSONException e) {
                PNLog.e(e);
            }
        }
        this.startAt = json.optString("start_at");
        this.endAt = json.optString("end_at");
    }
    
    public int getId() { return id; }
    public String getRoomId() { return roomId; }
    public List<User> getUsers() { return users; }
    public String getStartAt() { return startAt; }
    public String getEndAt() { return endAt; }
    
    @Override
    public JSONObject toJSONObject() {
        JSONObject ret = new JSONObject();
        try {
            ret.put("id", id);
            ret.put("room_id", roomId);
            ret.put("users", MiscUtil.convertToJSONArray(users));
            ret.put("start_at", startAt);
            ret.put("end_at", endAt);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
}
