/*
 * Describes a match lobby, read from JSON or filled by setters, and serialized back to JSON.
 * isAvailableVersion decides whether a game version may enter by comparing it against the optional
 * inclusive min/max bounds, after MiscUtil converts version strings to integers.
 */
package com.garbevan;

import com.garbevan.util.MiscUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class Lobby implements JSONSerializable {
    /**
     * Starts at -1 only for the no-arg constructor. The JSON constructor uses 0 when "id" is
     * missing.
     */
    private int id = -1;
    private String name;
    private String iconUrl;
    private int membershipsCount;
    private int orderNumber;
    private int position;
    private String minVersion;
    private String maxVersion;
    /**
     * Set only through its setter, and never read from or written to JSON, like orderNumber and
     * position.
     */
    private String versionReader;
    
    public Lobby() {
        
    }

    public Lobby(JSONObject json) {
        id  = json.optInt("id");
        name = json.optString("name");
        iconUrl = json.optString("icon_url");
        membershipsCount = json.optInt("memberships_count");
        // With org.json, optString on an explicit JSON null returns the text "null" rather than
        // the fallback. The check below turns that back into a real null, so a null bound counts
        // as "no bound".
        minVersion = json.optString("min_version", null);
        if((minVersion != null) && (minVersion.equals("null"))) {
            minVersion = null;
        }
        maxVersion = json.optString("max_version", null);
        if((maxVersion != null) && (maxVersion.equals("null"))) {
            maxVersion = null;
        }
    }
    
    public void setId(int id) {
        this.id = id;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setMembershipsCount(int membershipsCount) {
        this.membershipsCount = membershipsCount;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    public void setMinVersion(String minVersion) {
        this.minVersion = minVersion;
    }

    public void setMaxVersion(String maxVersion) {
        this.maxVersion = maxVersion;
    }

    public void setPosition(int position) {
        this.position = position;
    }
    
    public void setVersionReader(String versionReader) {
        this.versionReader = versionReader;
    }
    
    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
    
    public String getIconUrl() {
        return iconUrl;
    }

    public int getMembershipsCount() {
        return membershipsCount;
    }

    public int getOrderNumber() {
        return orderNumber;
    }
    
    public String getMinVersion() {
        return minVersion;
    }

    public String getMaxVersion() {
        return maxVersion;
    }

    public int getPosition() {
        return position;
    }
    
    public String getVersionReader() {
        return versionReader;
    }
    
    /**
     * Returns false for a null version and true when neither bound is set. Otherwise a missing min
     * becomes -1 and a missing max becomes Integer.MAX_VALUE, and both ends are inclusive. For
     * example, if min converts to 100 and max is absent, a version converting to 100 or 120
     * passes, while 99 fails.
     */
    public boolean isAvailableVersion(String appVersion) {
        if (appVersion == null) {
        	return false;
        }
        if ((minVersion == null) && (maxVersion == null)) {
        	return true;
        }
        int appIntVersion = MiscUtil.convertStringVersionToInteger(appVersion);
        int min = -1;
        int max = Integer.MAX_VALUE;
        if(minVersion != null) {
        	min = MiscUtil.convertStringVersionToInteger(minVersion);
        }
        if(maxVersion != null) {
        	max = MiscUtil.convertStringVersionToInteger(maxVersion);
        }
        if ((min <= appIntVersion) && (appIntVersion <= max)) {
        	return true;
        }
        return false;
    }
    
    @Override
    public JSONObject toJSONObject() {
        JSONObject hash = new JSONObject();
        try {
            hash.put("icon_url", iconUrl);
            hash.put("id", id);
            hash.put("max_version", maxVersion);
            hash.put("memberships_count", membershipsCount);
            hash.put("min_version", minVersion);
            hash.put("name", name);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return hash;
    }
}
