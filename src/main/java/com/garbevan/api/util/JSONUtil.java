/*
 * Helpers for building and reading org.json values. They cover status checks on server responses,
 * user description objects and a recursive HashMap-to-JSONObject conversion. Also included are a
 * String list view over a JSONArray and optString variants that map JSON null to a default.
 */
package com.garbevan.api.util;

import com.garbevan.User;

import java.util.AbstractList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
	
	/**
	 * 
	 * statusが "maintenance"かどうかを判定
	 * 
	 * @return true:メンテナンス中、false:メンテナンス中でない
	 */
	public static boolean isMaintenance( JSONObject jsonObect )
	{
        // A missing status defaults to "error", so a response without one counts as neither
        // maintenance nor ok.
        String status = jsonObect.optString("status", "error");
		return status.equals("maintenance");
	}

	/**
	 * statusが "ok"かどうかを判定
	 * 
	 * @return true:statusが"ok"、false:それ以外
	 */
	public static boolean isStatusOK( JSONObject jsonObect )
	{
        String status = jsonObect.optString("status", "error");
		return status.equals("ok");
	}

	/**
	 * 
	 * チェーンコールを実施するためのJSONObjectを生成する
	 * 
	 * @return {"do":"http://example.com/api/v2/...","status":"ok"}
	 * @throws JSONException 
	 */
	public static JSONObject buildDoJSONObject(String url) throws JSONException {
		JSONObject jsobj = new JSONObject();
		// Marks the object as ok, so isStatusOK on it returns true.
		jsobj.put("do", url);
		jsobj.put("status", "ok");
		return jsobj;
	}

	/**
	 * ユーザ情報に加えて独自の情報を含むJSONObjectを生成する
	 * 
	 * @param user
	 * @param customDataJSON
	 */
	public static JSONObject getUserJson(User user, String customDataJSON) {
		JSONObject json = getUserJson(user);
		try {
			// customDataJSON is stored as a plain string value, not parsed, so it appears quoted
			// and escaped in the output.
			json.put("extra", customDataJSON);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * ユーザ情報を記述するためのJSONObjectを生成する
	 * 
	 * @param user
	 */
	public static JSONObject getUserJson(User user) {
		JSONObject jsonUser = null;
		try {
			jsonUser = new JSONObject();
			jsonUser.put("username", user.getUsername());
			jsonUser.put("id", user.getUserId());
			jsonUser.put("country", user.getCountryCode());
			jsonUser.put("icon_url", user.getIconUrl());
			jsonUser.put("is_guest", user.isGuest());
			jsonUser.put("is_secured", user.isSecured());
			// is_following is always false here; this builder reads no follow state from the user.
			jsonUser.put("is_following", false);
		
			// enrollment is always present, but it is an empty object when neither block below
			// applies.
			JSONObject jsonEnrollment = new JSONObject();
			// gradeStatus
			if (user.isGradeEnabled() ) {
				JSONObject jsonGrade = new JSONObject();
				jsonGrade.put("id", user.getGradeId());
				jsonGrade.put("name", user.getGradeName());
				jsonGrade.put("point", user.getGradePoint());
	
				JSONObject gradeStatus = new JSONObject();
				gradeStatus.put("grade_point", user.getGradePoint());
				gradeStatus.put("grade", jsonGrade);
				jsonEnrollment.put("grade_status", gradeStatus);
			}
			// achievementStatus
			if (user.getAchievementTotal() != 0) {
				JSONObject achievementStatus = new JSONObject();
				achievementStatus.put("achievement_point", user.getAchievementPoint());
				achievementStatus.put("achievement_total", user.getAchievementTotal());
				jsonEnrollment.put("achievement_status", achievementStatus);
			}
		
			jsonUser.put("enrollment", jsonEnrollment);
		} catch (JSONException e) {
			// On failure, the partly filled object built so far is returned, not null.
			e.printStackTrace();
		}
		return jsonUser;
	}

	/**
	 * ハッシュから変換を行う
	 */
    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static JSONObject hashToJson(HashMap<String, Object> hash) {
        // The Map constructor copies every entry first. The loop then replaces, under the same
        // key, the entries whose values need conversion, so the scalar types listed below pass
        // through untouched.
        JSONObject json = new JSONObject(hash);

        Set<String> keyset = hash.keySet();

        Iterator<String> keyIte = keyset.iterator();
        while (keyIte.hasNext()) {
            String key = keyIte.next();
            Object value = hash.get(key);

            if (value instanceof String ||
                value instanceof Integer ||
                value instanceof Boolean ||
                value instanceof Character ||
                value instanceof Byte ||
                value instanceof Long ||
                value instanceof Float ||
                value instanceof Double) {
                continue;
            }

            if (value instanceof String[]) {
            	String[] array = (String[])value;
            	JSONArray jsarry = new JSONArray();
            	try {
            		for(int i = 0; i < array.length; i++) {
            			// Index puts fill the array in order, e.g. {"a","b"} becomes ["a","b"].
            			jsarry.put(i, array[i]);
            		}
            		json.remove(key);
            		json.put(key, jsarry);
            	} catch(JSONException e) {
            		e.printStackTrace();
            	}
            	continue;
            }

            if (value instanceof List) {
                try {
                    List list = (List)value;
                    JSONArray arry = new JSONArray();
                    // An empty list yields [] under the key.
                    if (list != null && list.size() > 0) {
                        for (int i = 0; i < list.size(); i++) {
                            Object obj = list.get(i);
                            // Only HashMap elements are converted recursively; other elements,
                            // including nested lists or arrays, are put as they are.
                            if (obj instanceof HashMap) {
                                HashMap hs = (HashMap)obj;
                                JSONObject j = hashToJson(hs);
                                arry.put(j);
                            } else {
                                arry.put(obj);
                            }
                        }
                    }
                    json.put(key, arry);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (value instanceof JSONArray) {
                try {
                    // Re-putting keeps the same JSONArray instance under the key.
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }

            if (value instanceof JSONObject) {
                try {
                    json.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }

            // A remaining HashMap is converted recursively. Any other value is left as the Map
            // constructor put it.
            if (value instanceof HashMap) {
                try {
                    JSONObject j = hashToJson((HashMap)value);
                    json.remove(key);
                    json.put(key, j);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                continue;
            }
        }

        return json;
    }
    
    /**
     * JSONArrayをList<String>に変換する
     * @param array
     */
	public static List<String> asStringList(final JSONArray array) {
		// Returns a read-only view: each get reads from the array at call time, so later changes
		// to the array show through, and no elements are copied.
		return new AbstractList<String>() {
			@Override
			public String get(int index) {
				// optString gives "" for an index with no value and converts non-string values
				// with toString.
				return array.optString(index);
			}
			@Override
			public int size() {
				return array == null ? 0 : array.length();
			}
		};
	}

	/**
	 * JSONObjectから値をStringとして取得し、NULLの場合はdefaultStringを返す。<br>
	 * JSONObjectの標準的なopt()メソッドは値がNULLの場合に"null"を返すことがある。
	 * @param object
	 * @param key
	 * @param defaultString
	 */
	public static String optString(JSONObject object, String key, String defaultString) {
		// opt returns null for a missing key, and JSONObject.NULL.equals is true for null as well
		// as for NULL itself, so both cases give defaultString.
		Object opt = object.opt(key);
		if (JSONObject.NULL.equals(opt)) {
			return defaultString;
		}
		if (opt instanceof String) {
			return (String) opt;
		}
		// Any other value is rendered with toString, e.g. an Integer 5 gives "5" and a nested
		// object gives its JSON text.
		return opt.toString();
	}

	/**
	 * JSONObjectから値をStringとして取得し、NULLの場合は""を返す。<br>
	 * JSONObjectの標準的なopt()メソッドは値がNULLの場合に"null"を返すことがある。
	 * @param object
	 * @param key
	 */
	public static String optString(JSONObject object, String key) {
		return optString(object, key, "");
	}
	
	public static String optString(JSONArray object, int index, String defaultString) {
		// Same rules as the JSONObject version, applied to an array index; an index out of range
		// also gives defaultString.
		Object opt = object.opt(index);
		if (JSONObject.NULL.equals(opt)) {
			return defaultString;
		}
		if (opt instanceof String) {
			return (String) opt;
		}
		return opt.toString();
	}
	
	public static String optString(JSONArray object, int index) {
		return optString(object, index, "");
	}
	
}
