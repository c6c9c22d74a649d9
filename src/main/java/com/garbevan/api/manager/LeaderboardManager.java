/*
 * Builds leaderboard requests for the API client and turns the JSON replies into Rank objects
 * passed to listener callbacks. It also reads locally stored scores and converts stored long
 * values to and from float, time and money forms. Each network method collects name-value
 * parameters, starting with the session id, and sends them on the default client (fetches) or the
 * sequential client (posting). The reply callback parses one named JSON array and sends a
 * JSONException or a transport error to the listener's onFailure. The conversions treat stored
 * scores as scaled integers, and -1 passes through every conversion unchanged.
 */
package com.garbevan.api.manager;

import com.garbevan.Leaderboard;
import com.garbevan.LeaderboardFormat;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.GarbevanCore;
import com.garbevan.GarbevanNewException;
import com.garbevan.Rank;
import com.garbevan.User;
import com.garbevan.api.db.LocalLeaderboardDB;

import java.security.InvalidParameterException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LeaderboardManager {

	/**
	 * In all four listener types, onFailure receives either the client's transport error, a
	 * JSONException from parsing, or an exception raised in this class; onSuccess gets the fully
	 * parsed result.
	 */
	public static interface FetchLatestScoresListener {
		public void onSuccess(List<Rank> latestScores);
		public void onFailure(Throwable error);
    }
	
	public static interface PostLeaderboardListener {
		public void onSuccess(Rank rank);
		public void onFailure(Throwable error);
    }

	public static interface FetchRanksListener {
		public void onSuccess(List<Rank> ranks);
		public void onFailure(Throwable error);
    }
	
	public static interface FetchScoresListener {
		public void onSuccess(List<Rank> ranks);
		public void onFailure(Throwable error);
    }

	/**
	 * Unlike fetchRanks and fetchLatestScores, this sends the request without checking for an
	 * active session first.
	 */
	public static void fetchScores(int leaderboardId, String period, String among, int offset, int limit, String reverse, FetchScoresListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("leaderboard", String.valueOf(leaderboardId)));
		params.add(new BasicNameValuePair("period", period));
		params.add(new BasicNameValuePair("among", among));
		params.add(new BasicNameValuePair("offset", String.valueOf(offset)));
		params.add(new BasicNameValuePair("limit", String.valueOf(limit)));
       	// A null reverse leaves the parameter out of the request entirely instead of sending an
       	// empty value.
       	if (reverse != null) {
        	params.add(new BasicNameValuePair("reverse", reverse));
       	}

		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.LEADERBOARD_SCORES, params, new GarbevanAPIClient.Listener() {
          	
			@Override
			public void onSuccess(String path, JSONObject response) {
          		try {
          			JSONArray scores = response.getJSONArray("scores");
    				List<Rank> fetchedScores = new ArrayList<Rank>();
    				// Parsing is all-or-nothing: if any element throws JSONException, the partly
    				// built list is dropped and only onFailure is called.
    				for (int i = 0; i < scores.length(); i++) {
    					JSONObject score = scores.getJSONObject(i);
    					Rank s = Rank.generateFromScoreJSON(score);
    					fetchedScores.add(s);
    				}
    				listener.onSuccess(fetchedScores);
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}
			
			@Override
			public void onFailure(String path, Throwable error) {
				listener.onFailure(error);
			}
		});
	}
	
    /**
     * leaderboardIdsString is sent as given, for example a string built by
     * getLeaderboardIdsString.
     */
    public static void fetchRanks(String leaderboardIdsString, final String userId, String period, String among, final FetchRanksListener listener) {
    	// Without an active session the listener fails at once on the caller's thread and no
    	// request is made.
    	if (GarbevanCore.getInstance().hasActiveSession()) {
    		List<NameValuePair> params = new ArrayList<NameValuePair>();
    		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
    		params.add(new BasicNameValuePair("leaderboards", leaderboardIdsString));
    		// User ID
    		params.add(new BasicNameValuePair("user", userId));
    		params.add(new BasicNameValuePair("period", period));
    		params.add(new BasicNameValuePair("among", among));

    		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.LEADERBOARD_RANKS, params, new GarbevanAPIClient.Listener() {
              	
    			@Override
    			public void onSuccess(String path, JSONObject response) {
    				List<Rank> fetchedRanks = new ArrayList<Rank>();
              		try {
              			JSONArray ranks = response.getJSONArray("ranks");
        				for (int i = 0; i < ranks.length(); i++) {
        					JSONObject rank = ranks.getJSONObject(i);
        					// Rank entries here are built with generateFromRankJSON, while score
        					// replies use generateFromScoreJSON.
        					Rank r = Rank.generateFromRankJSON(rank);
        					fetchedRanks.add(r);
        				}
        				listener.onSuccess(fetchedRanks);
    				} catch (JSONException e) {
                		listener.onFailure(e);
    				}
    			}
   			
    			@Override
    			public void onFailure(String path, Throwable error) {
    				listener.onFailure(error);
    			}
    		});
    	} else {
    		listener.onFailure(GarbevanNewException.NOT_LOGGED_IN_ERROR);
    	}    		
	}
	
	public static void fetchLatestScores(String leaderboardIdsString, final FetchLatestScoresListener listener) {
    	if (GarbevanCore.getInstance().hasActiveSession()) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
            params.add(new BasicNameValuePair("leaderboards", leaderboardIdsString));

    		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.LEADERBOARD_LATESTS, params, new GarbevanAPIClient.Listener() {
              	
    			@Override
    			public void onSuccess(String path, JSONObject response) {
              		try {
            			List<Rank> ranks = new ArrayList<Rank>();
              			// The reply's array is read from the "latests" key; each element fills a
              			// fresh Rank through setScoreForLatest.
              			JSONArray jsonranks = response.getJSONArray("latests");
        				for (int i = 0; i < jsonranks.length(); i++) {
        					JSONObject jsonrank = jsonranks.getJSONObject(i);
        					Rank rank = new Rank();
        					rank.setScoreForLatest(jsonrank);
        					ranks.add(rank);
        				}
        				listener.onSuccess(ranks);
    				} catch (JSONException e) {
    					listener.onFailure(e);
    				}
    			}
    			
    			@Override
    			public void onFailure(String path, Throwable error) {
    				listener.onFailure(error);
    			}
    		});
		} else {
    		listener.onFailure(GarbevanNewException.NOT_LOGGED_IN_ERROR);
		}
	}
	
	/**
	 * Scans MasterManager's leaderboards linearly and returns the first one with a matching id. It
	 * returns null when no id matches or when the controller instance is null.
	 */
	public static Leaderboard hasExistLeaderboard(int leaderboardId) {
		GarbevanController controller = GarbevanController.getInstance();
		if (controller != null) {
			List<Leaderboard> leaderboards = MasterManager.getInstance().getLeaderboards();
			for (Leaderboard lb : leaderboards) {
				if (leaderboardId == lb.getLeaderboardId()) {
					return lb;
				}
			}
		}
		return null;
	}
	
	/**
	 * Writes to the local leaderboard store, not the network, under the current user's id. The
	 * controller must have a current user when this is called.
	 */
	public static long postScore(long score,
			int leaderboardId, 
			boolean delta,
			LeaderboardManagerListener leaderboardListener) {
		return LocalLeaderboardDB.getInstance().postScore(score, leaderboardId, GarbevanController.getInstance().getCurrentUser().getUserId(), delta, leaderboardListener);
	}

	/**
	 * delta selects the increment command instead of the plain post command; the score is sent as
	 * a decimal string under "scores".
	 */
	public static void post(long score,
			int leaderboardId, 
			boolean delta,
			final PostLeaderboardListener listener) {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
		params.add(new BasicNameValuePair("leaderboard", String.valueOf(leaderboardId)));

		params.add(new BasicNameValuePair("scores", String.valueOf(score)));

		// Counter
		int dedupCounter = DedupCounterManager.getInstance().countUpDedupCounter();
		params.add(new BasicNameValuePair("dedup_counter", String.valueOf(dedupCounter)));
		
		// Verifier
		String verifier = DedupCounterManager.getInstance().getCurrentVerifier(GarbevanController.getInstance().getConfig().getGameSecret(), GarbevanController.getSessionID());
		params.add(new BasicNameValuePair("verifier", verifier));
		
		// Posts go through the sequential client. Only the first entry of the reply's "scores"
		// array is used, and an empty array is reported to the listener as a RuntimeException.
		GarbevanAPIClient.getSequentialClient().post(delta ? GarbevanCommand.LEADERBOARD_INCREMENT : GarbevanCommand.LEADERBOARD_POST, params, new GarbevanAPIClient.Listener() {
          	
			@Override
			public void onSuccess(String path, JSONObject response) {
          		try {
          			JSONArray scores = response.getJSONArray("scores");
    				if (scores.length() > 0) {
    					JSONObject score = scores.getJSONObject(0);
    					Rank s = Rank.generateFromScoreJSON(score);
    					listener.onSuccess(s);
    				} else {
    					listener.onFailure(new RuntimeException("Failed to post scores."));
    				}
				} catch (JSONException e) {
					listener.onFailure(e);
				}
			}
			
			@Override
			public void onFailure(String path, Throwable error) {
				listener.onFailure(error);
			}
		});
	}
	
	public static String getAllLeaderboardIdsString(String delimiter) {
		final List<Leaderboard> leaderboards = MasterManager.getInstance().getLeaderboards();
		// An AbstractList view maps each leaderboard to its id on demand, so no separate id list
		// is built.
		return getLeaderboardIdsString(delimiter, new AbstractList<Integer>() {
			
			@Override
			public Integer get(int location) {
				return leaderboards.get(location).getLeaderboardId();
			}
			
			@Override
			public int size() {
				return leaderboards.size();
			}
		});
	}
	
	/**
	 * Every id is followed by the delimiter, so the output ends with one: ids [3, 7] with "," give
	 * "3,7,". A null delimiter joins the ids with nothing between them, giving "37", and a null or
	 * empty list gives "".
	 */
	public static String getLeaderboardIdsString(String delimiter, List<Integer> leaderboards) {
		if (delimiter == null) {
			delimiter = "";
		}
		if (leaderboards == null || leaderboards.size() == 0) {
			return "";
		}
		StringBuffer leaderboardIds = new StringBuffer();
		for (int leaderboard : leaderboards) {
			leaderboardIds.append(String.valueOf(leaderboard));
			leaderboardIds.append(delimiter);
		}
		return leaderboardIds.toString();
	}

	// ======================================== //
	// Convert scores
	// ======================================== //

	private static long getCurrentScoreAtUser(Leaderboard leaderboard, User user) {
		// Reads the score field of the entry the local store returns for this leaderboard and
		// user.
		return LocalLeaderboardDB.getInstance().getCurrentScoreOnLeaderboard(leaderboard, user.getUserId()).score;
	}

	/**
	 * Only the integer format is accepted; any other format throws before the local store is read.
	 */
	public static long latestScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		if (leaderboard.getFormat() != LeaderboardFormat.LeaderboardFormatInteger) {
			throw new InvalidParameterException("Leaderboard format is required type of Integer");
		}
		return getCurrentScoreAtUser(leaderboard, user);
	}

	/**
	 * The stored value is read first, and toFloatScore then rejects any format that is not one of
	 * the three float formats.
	 */
	public static float latestFloatScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		long score = getCurrentScoreAtUser(leaderboard, user);
		return toFloatScore(score, leaderboard.getFormat());
	}

	public static double latestTimeScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		long score = getCurrentScoreAtUser(leaderboard, user);
		return toTimeScore(score, leaderboard.getFormat());
	}
	
	/**
	 * Only the whole-number money format is accepted, and the stored long is returned unscaled.
	 */
	public static long latestMoneyScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		if (leaderboard.getFormat() != LeaderboardFormat.LeaderboardFormatMoneyWholeNumbers) {
			throw new InvalidParameterException("Leaderboard format is required type of MoneyWholeNumbers");
		}
		return getCurrentScoreAtUser(leaderboard, user);
	}
	
	public static float latestFloatMoneyScoreOnLeaderboard(Leaderboard leaderboard, User user) {
		long score = getCurrentScoreAtUser(leaderboard, user);
		return toFloatMoneyScore(score, leaderboard.getFormat());
	}
	
	/**
	 * Float formats store a value scaled by 10, 100 or 1000. For example, with Float2, 1234
	 * becomes 12.34. Any format other than the three float formats throws.
	 */
	public static float toFloatScore(long score, LeaderboardFormat format) {
		float result = -1;
		switch (format) {
			case LeaderboardFormatFloat1:
				result = score == -1 ? -1 : score / 10f;
				break;
			case LeaderboardFormatFloat2:
				result = score == -1 ? -1 : score / 100f;
				break;
			case LeaderboardFormatFloat3:
				result = score == -1 ? -1 : score / 1000f;
				break;
			default:
				throw new InvalidParameterException("Leaderboard format is required type of Float");
		}
		return result;
	}

	/**
	 * This is the reverse of toFloatScore. The multiply is done in double and rounded, not
	 * truncated: 12.34f is slightly above 12.34, so times 100 it gives about 1234.00002, which
	 * rounds to 1234.
	 */
	public static long fromFloatScore(float score, LeaderboardFormat format) {
		long result = -1;
		switch (format) {
			case LeaderboardFormatFloat1:
				result = score == -1 ? -1 : Math.round(score * 10d);
				break;
			case LeaderboardFormatFloat2:
				result = score == -1 ? -1 : Math.round(score * 100d);
				break;
			case LeaderboardFormatFloat3:
				result = score == -1 ? -1 : Math.round(score * 1000d);
				break;
			default:
				throw new InvalidParameterException("Leaderboard format is required type of Float");
		}
		return result;
	}

	/**
	 * The result is in seconds. A minute-format 2 gives 120.0, a second-format 45 stays 45.0, and
	 * a hundredths-format 1234 gives 12.34.
	 */
	public static double toTimeScore(long score, LeaderboardFormat format) {
		double result = -1;
		switch (format) {
			case LeaderboardFormatElaspedTimeToMinute:
				result = score == -1 ? -1 : score * 60f;
				break;
			case LeaderboardFormatElaspedTimeToSecond:
				result = score == -1 ? -1 : score;
				break;
			case LeaderboardFormatElaspedTimeToTheHunsredthOfASecond:
				result = score == -1 ? -1 : score / 100f;
				break;
			default:
				throw new InvalidParameterException("Leaderboard format is required type of ElapsedTime");
		}
		return result;
	}

	/**
	 * This is the reverse of toTimeScore, rounding to the nearest stored unit. For example, 125
	 * seconds in the minute format becomes round(2.083) = 2, so precision below the unit is lost.
	 */
	public static long fromTimeScore(double score, LeaderboardFormat format) {
		long result = -1;
		switch (format) {
			case LeaderboardFormatElaspedTimeToMinute:
				result = score == -1 ? -1 : Math.round(score / 60d);
				break;
			case LeaderboardFormatElaspedTimeToSecond:
				result = score == -1 ? -1 : Math.round(score);
				break;
			case LeaderboardFormatElaspedTimeToTheHunsredthOfASecond:
				result = score == -1 ? -1 : Math.round(score * 100d);
				break;
			default:
				throw new InvalidParameterException("Leaderboard format is required type of ElapsedTime");
		}
		return result;
	}

	/**
	 * Money with two decimals is stored in hundredths: 1999 becomes 19.99.
	 */
	public static float toFloatMoneyScore(long score, LeaderboardFormat format) {
		if (format != LeaderboardFormat.LeaderboardFormatMoneyTwoDecimals) {
			throw new InvalidParameterException("Leaderboard format is required MoneyTwoDecimals");
		}
		return score == -1 ? -1 : score / 100f;
	}
	
	/**
	 * Rounding matters here: 19.99f is about 19.98999977, so times 100 it is about 1998.99998,
	 * which rounds to 1999, while truncating would give 1998.
	 */
	public static long fromFloatMoneyScore(float score, LeaderboardFormat format) {
		if (format != LeaderboardFormat.LeaderboardFormatMoneyTwoDecimals) {
			throw new InvalidParameterException("Leaderboard format is required MoneyTwoDecimals");
		}
		return score == -1 ? -1 : Math.round(score * 100d);
	}
	
}
