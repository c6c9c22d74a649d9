/*
 * Pairs a lobby membership id and IP with its user, parsed from JSON. The membership id is also
 * copied into the user as its public session id.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * @hide
 */
public class Membership {
    private String id;
    private String ip;
    private User user;
    
    public Membership(JSONObject json) {
        this.id = json.optString("id", null);
        this.ip = json.optString("ip", null);
        // A user is built only when "user" is present and non-null. Otherwise getUser returns
        // null.
        if (json.isNull("user") == false) {
            this.user = new User(json.optJSONObject("user"));
            this.user.setPublicSessionId(id);
        }
    }
    
    public String getId() { return id; }
    public User getUser() { return user; }
    public String getIp() { return ip; }
}
