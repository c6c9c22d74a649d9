/*
 * Models a game listing that is read from server JSON, copied, updated from an Install record, and
 * written back to JSON. The JSON constructor and updateFieldsFromJSONObject fill the fields key by
 * key, building Version, User and Feature objects for nested data. updateFieldsFromInstall then
 * adds grade and achievement figures. toJSONObject writes only part of the same keys, so grade,
 * achievement, manifest and background image values do not survive a round trip through JSON.
 */
package com.garbevan;

import com.garbevan.api.util.JSONUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Game implements JSONSerializable {

    private String gameId;
    private String gameTitle;
    private String description;
    private String iconUrl;
    private boolean gradeEnabled;
    private String gradeName;
    private String gradePoint;
    /**
     * Starts as an empty string, not null, so getVersion() returns "" until a current_version
     * object or setVersion supplies a value.
     */
    private String version = "";
    private List<Feature> features;
    private String marketURL;
    private String uiManifestUrl;
    private String dashboardBackgroundImageUrl;
    private String[] screenshotUrls;
    private String os;
    /**
     * Set true only when the JSON holds a developer object; nothing in this class sets it back to
     * false.
     */
    private boolean hasDeveloper;
    private String developerName;
    private String price;
    private List<User> followees;
    /**
     * Kept so current_version can be written back out; its value also fills version.
     */
    private Version currentVersion;
    /**
     * Both stay 0 until updateFieldsFromInstall sees an achievement status.
     */
    private int achievementPoint;
    private int achievementTotal;
    
    /**
     * Leaves every field at its default, with version as "".
     */
    @Deprecated
    public Game() {
    }
    
    /**
     * Copy constructor. Features are copied one by one through the Feature copy constructor and
     * the screenshot array is copied. The followee list is a new list holding the same User
     * objects, and currentVersion is the same Version object.
     */
    public Game(Game another) {
        gameId = another.gameId;
        gameTitle = another.gameTitle;
        description = another.description;
        iconUrl = another.iconUrl;
        gradeEnabled = another.gradeEnabled;
        gradeName = another.gradeName;
        gradePoint = another.gradePoint;
        version = another.version;
        if (another.features != null) {
            features = new ArrayList<Feature>(another.features.size());
            for (Feature f : another.features) {
                features.add(new Feature(f));
            }
        }
        marketURL = another.marketURL;
        uiManifestUrl = another.uiManifestUrl;
        dashboardBackgroundImageUrl = another.dashboardBackgroundImageUrl;
        if (another.screenshotUrls != null) {
            screenshotUrls = new String[another.screenshotUrls.length];
            System.arraycopy(another.screenshotUrls, 0, screenshotUrls, 0, another.screenshotUrls.length);
        }
        os = another.os;
        hasDeveloper = another.hasDeveloper;
        developerName = another.developerName;
        price = another.price;
        if (another.followees != null) {
            followees = new ArrayList<User>(another.followees.size());
            for (User user : another.followees) {
                followees.add(user);
            }
        }
        if (another.currentVersion != null) {
            currentVersion = another.currentVersion;
        }
        achievementPoint = another.achievementPoint;
        achievementTotal = another.achievementTotal;
    }
    
    /**
     * Fields start at their defaults and are then filled from data. data must not be null, because
     * optJSONObject is called on it directly.
     */
    public Game(JSONObject data) {
        updateFieldsFromJSONObject(data);
    }

    public String getGameId() {
        return gameId;
    }
    public String getGameTitle() {
        return gameTitle;
    }
    public String getDescription() {
        return description;
    }
    public String getIconUrl() {
        return iconUrl;
    }
    public boolean isGradeEnabled() {
        return gradeEnabled;
    }
    public String getGradeName() {
        return gradeName;
    }
    public String getGradePoint() {
        return gradePoint;
    }
    public String getVersion() {
        return version;
    }
    public List<Feature> getFeatures() {
        return features;
    }
    public String getMarketURL() {
        return marketURL;
    }
    public String getManifestUrl() {
        return uiManifestUrl;
    }
    public String getBackgroundImageUrl() {
        return dashboardBackgroundImageUrl;
    }
    public String[] getScreenshotUrls() {
        return screenshotUrls;
    }
    public String getOS() {
        return os;
    }
    public boolean getHasDeveloper() {
        return hasDeveloper;
    }
    public String getDeveloperName() {
        return developerName;
    }
    public String getPrice() {
        return price;
    }
    public List<User> getFollowees() {
        return followees;
    }
    public int getAchievementPoint() {
        return achievementPoint;
    }
    public int getAchievementTotal() {
        return achievementTotal;
    }

    public void setGameId(String gameId) {
        this.gameId = gameId;
    }

    public void setGameTitle(String gameTitle) {
        this.gameTitle = gameTitle;
    }

    public void setVersion(String gameVersion) {
        this.version = gameVersion;
    }

    public void setMarketURL(String marketUrl) {
        this.marketURL = marketUrl;
    }
    
    public void setManifestURL(String manifestUrl) {
        this.uiManifestUrl = manifestUrl;
    }
    
    public void setFollowees(List<User> users) {
        this.followees = users;
    }
    
    public void setGradeEnabled(boolean gradeEnabled) {
        this.gradeEnabled = gradeEnabled;
    }

    public void setFeatures(List<Feature> features) {
        this.features = features;
    }

    /**
     * Each string field hands its current value to JSONUtil.optString as the fallback, so the
     * value before this call is what a missing key falls back to.
     */
    private void updateFieldsFromJSONObject(JSONObject data) {
        gameId     = JSONUtil.optString(data, 
                                          "id", 
                                          gameId);
        gameTitle  = JSONUtil.optString(data, 
                                          "name", 
                                          gameTitle);
        description = JSONUtil.optString(data,
                                          "description",
                                          description);
        iconUrl    = JSONUtil.optString(data, 
                                          "icon_url", 
                                          iconUrl);
        // When current_version is present, a Version is built and version takes its value;
        // otherwise version keeps its earlier value.
        JSONObject currentVersionData = data.optJSONObject("current_version");
        if (currentVersionData != null) {
            currentVersion = new Version(currentVersionData);
            this.version = currentVersion.getValue();
        }
        marketURL 
                   = JSONUtil.optString(data, 
                                          "market_url", 
                                          marketURL);
        uiManifestUrl 
                   = JSONUtil.optString(data, 
                                          "manifest_url", 
                                          uiManifestUrl);
        dashboardBackgroundImageUrl 
                   = JSONUtil.optString(data,
                                          "background_image_url",
                                          dashboardBackgroundImageUrl);
        os         = JSONUtil.optString(data, 
                                          "os", 
                                          os);
        // developerName is read only from a nested developer object. A plain string under
        // developer is ignored, because optJSONObject returns null for it.
        JSONObject developer = data.optJSONObject("developer");
        if (developer != null) {
            hasDeveloper = true;
            developerName = JSONUtil.optString(developer, 
                                          "name", 
                                          developerName);
        }
        
        price      = JSONUtil.optString(data, 
                                          "price", 
                                          price);
        
        // The array is replaced by a new one of the JSON length. Each slot passes null as the
        // fallback, so the result can hold null entries.
        JSONArray jsonScreenshotUrls = data.optJSONArray("screenshot_urls");
        if (jsonScreenshotUrls != null) {
            int length = jsonScreenshotUrls.length();
            screenshotUrls = new String[length];
            for (int i = 0; i < length; i++) {
                screenshotUrls[i] = JSONUtil.optString(jsonScreenshotUrls, i, null);
            }
        }

        // Entries that are not JSON objects are skipped, so three entries that include one plain
        // string give a list of two users.
        JSONArray jsonFollowees = data.optJSONArray("followees");
        if (jsonFollowees != null) {
            int length = jsonFollowees.length();
            this.followees = new ArrayList<User>(length);
            for (int i = 0; i < length; i++) {
                JSONObject jsonFollowee = jsonFollowees.optJSONObject(i);
                if (jsonFollowee != null) {
                    this.followees.add(new User(jsonFollowee));
                }
            }
        }
        
        // Same filtering as followees: only object entries become Feature instances.
        JSONArray jsonFeatures = data.optJSONArray("features");
        if (jsonFeatures != null) {
            int length = jsonFeatures.length();
            this.features = new ArrayList<Feature>(length);
            for (int i = 0; i < length; i++) {
                JSONObject jsonFeature = jsonFeatures.optJSONObject(i);
                if (jsonFeature != null) {
                    this.features.add(new Feature(jsonFeature));
                }
            }
        }
    }

    /**
     * With a grade status, gradePoint becomes the string form of the install's point (120 gives
     * "120"), gradeName updates only if a Grade is returned, and gradeEnabled turns true. Without
     * one, gradeEnabled is false and the old point and name stay.
     */
    public void updateFieldsFromInstall(Install installModel) {
        if(installModel.hasGradeStatus()){
            this.gradePoint = String.valueOf(installModel.getGradePoint());
            Grade grade = installModel.getGrade();
            if(grade != null){
                this.gradeName = grade.getName();
            }
            this.gradeEnabled = true;
        } else {
            this.gradeEnabled = false;
        }
        // Achievement figures are left unchanged when the install has no achievement status.
        if (installModel.hasAchievementStatus()) {
            achievementPoint = installModel.getAchievementPoint();
            achievementTotal = installModel.getAchievementTotal();
        }
    }
    
    /**
     * A JSONException stops the remaining puts, and the partly filled object is still returned.
     */
    @Override public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("id",    gameId);
            obj.put("name", gameTitle);
            obj.put("icon_url", iconUrl);
            obj.put("description", description);
            obj.put("market_url", marketURL);
            
            // current_version is written only when one was parsed, carrying its name, value and
            // current flag.
            if (this.currentVersion != null) {
                JSONObject version = new JSONObject();
                // name, value, is_current
                version.put("name", currentVersion.getName());
                version.put("value", currentVersion.getValue());
                version.put("is_current", currentVersion.isCurrent());
                obj.put("current_version", version);
            }
            
            // screenshot_urls is always written, as an empty array when there are no screenshots;
            // followees below follows the same rule.
            JSONArray jsonScreenshotUrls = new JSONArray();
            if (screenshotUrls != null) {
                for (String url : screenshotUrls) {
                    jsonScreenshotUrls.put(url);
                }
            }
            obj.put("screenshot_urls", jsonScreenshotUrls);
            
            obj.put("os", os);
            // The developer object depends on developerName, not on hasDeveloper, so a developer
            // without a name is not written back.
            if (this.developerName != null) {
                JSONObject developer = new JSONObject();
                developer.put("name", developerName);
                obj.put("developer", developer);
            }
            
            // Features are written only when the list exists, each with its key and version
            // bounds.
            if (this.features != null) {
                JSONArray jsonFeatures = new JSONArray();
                for (int i=0; i<features.size(); i++) {
                    Feature feature = features.get(i);
                    JSONObject jsonFeature = new JSONObject();
                    jsonFeature.put("key", feature.getKey());
                    jsonFeature.put("min_version", feature.getMinVersion());
                    jsonFeature.put("max_version", feature.getMaxVersion());
                    jsonFeatures.put(jsonFeature);
                }
                obj.put("features", jsonFeatures);
            }

            obj.put("price", price);

            JSONArray jsonFollowees = new JSONArray();
            if (this.followees != null && this.followees.size() > 0) {
                for (int i=0; i<this.followees.size(); i++) {
                    User followee = this.followees.get(i);
                    JSONObject jsonFollowee = followee.toJSONObject();
                    jsonFollowees.put(jsonFollowee);
                }
            }
            obj.put("followees", jsonFollowees);
            
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
    
}
