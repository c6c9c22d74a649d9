/*
 * Starts and finishes matches in a room through the API client, and shows a notification when a
 * player's grade changes. start sends a locking request and returns a Match built from the reply's
 * "match" object. finish posts the user ids, match scores and grade points as joined strings, plus
 * a dedup counter and verifier, on the sequential client. The GameSet overload flattens the game
 * set's per-user maps into those lists before delegating to it.
 */
package com.garbevan.api.manager;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.garbevan.GameSet;
import com.garbevan.Match;
import com.garbevan.GarbevanAPIClient;
import com.garbevan.GarbevanCommand;
import com.garbevan.GarbevanController;
import com.garbevan.R;
import com.garbevan.api.util.StringUtil;
import com.garbevan.devel.LogFilter;
import com.garbevan.devel.PNLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MatchManager {
	
	public static interface MatchListener {
		public void onSuccess(Match match);
		public void onFailure(Throwable e);
	}
	
    /**
     * The room is always requested with lock set to "true"; a missing "match" object in the reply
     * goes to onFailure.
     */
    public static void start(String roomId, final MatchListener listener) {
    	List<NameValuePair> params = new ArrayList<NameValuePair>();
   		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
   		params.add(new BasicNameValuePair("room", roomId));
   		params.add(new BasicNameValuePair("lock", "true"));
   		
   		GarbevanAPIClient.getDefaultClient().get(GarbevanCommand.MATCH_START, params, new GarbevanAPIClient.Listener() {
          	
			@Override
			public void onSuccess(String path, JSONObject response) {
          		try {
					listener.onSuccess(new Match(response.getJSONObject("match")));			      			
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
	 * The three lists are sent as separate joined strings, so position in each list is the only
	 * link between a user and its values.
	 */
	public static void finish(String roomId, final List<String> userIds, final List<Integer> gradePoints, final List<Long> matchScores, final MatchListener listener) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
   		params.add(new BasicNameValuePair("session", GarbevanController.getSessionID()));
   		params.add(new BasicNameValuePair("room", roomId));

   		String userIdsString = StringUtil.join(userIds);
   		params.add(new BasicNameValuePair("users", userIdsString));

   		String matchScoresValueString = StringUtil.join(matchScores);
   		params.add(new BasicNameValuePair("match_scores", matchScoresValueString));

   		String gradePointsString = StringUtil.join(gradePoints);
   		params.add(new BasicNameValuePair("grade_points", gradePointsString));

		// Counter
		int dedupCounter = DedupCounterManager.getInstance().countUpDedupCounter();
		params.add(new BasicNameValuePair("dedup_counter", String.valueOf(dedupCounter)));
		
		// Verifier
		String verifier = DedupCounterManager.getInstance().getCurrentVerifier(GarbevanController.getInstance().getConfig().getGameSecret(), GarbevanController.getSessionID());
		params.add(new BasicNameValuePair("verifier", verifier));

   		GarbevanAPIClient.getSequentialClient().post(GarbevanCommand.MATCH_FINISH, params, new GarbevanAPIClient.Listener() {
          	
			@Override
			public void onSuccess(String path, JSONObject response) {
          		try {
          			listener.onSuccess(new Match(response.getJSONObject("match")));			      			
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

	public static void finish(String roomId, GameSet gameSet, final MatchListener listener) {
		// The params in request 
		List<String> userIds = new ArrayList<String>(0);
		List<Integer> gradePoints = new ArrayList<Integer>(0);
		List<Long> matchScores = new ArrayList<Long>(0);
		
   		Map<String, Integer> gameSetPoints = gameSet.getGradePoint();
   		Map<String, Long> gameSetScores = gameSet.getMatchScore();
   		
		// Users are taken only from the grade point map's keys, so a user present only in the
		// score map is not sent.
		Set<String> users = gameSetPoints.keySet();
		for (String userId : users) {
	   		if (gameSetPoints != null && gameSetPoints.size() != 0) {
		   		// Unboxing to int means a user with a null grade point value throws
		   		// NullPointerException here.
		   		int userGradePoint = gameSetPoints.get(userId);
		   		// Register the parameters for add.
		   		userIds.add(userId);
   		   		
		   		PNLog.d(LogFilter.GAME_SESSION, "finish. Set Grade Point : " + userId + " to " + userGradePoint);
		   		
		   		// Result
		   		gradePoints.add(Integer.valueOf(userGradePoint));
			}
	   		
	   		if (gameSetScores != null && gameSetScores.size() != 0) {
		   		long userScore = gameSetScores.get(userId);
		   		
		   		// Zero scores are skipped, so match_scores can be shorter than users. For example,
		   		// A with score 5 and B with score 0 send users "A,B" but match_scores "5".
		   		if (userScore != 0) {
					PNLog.d(LogFilter.GAME_SESSION, "finish. Set Match Scores : " + userId + " to " + userScore);
			   		matchScores.add(Long.valueOf(userScore));
		   		}
			}
	   		
		}
   		finish(roomId, userIds, gradePoints, matchScores, listener);
	}

	/**
	 * A positive change picks the "up" strings and a negative one the "down" strings. Zero keeps
	 * the "same" title with an empty description.
	 */
	public static final void showGradeNotif(int changePoint, int newPoint) {
		GarbevanController controller = GarbevanController.getInstance();
		Context appContext = controller.getAppContext();

		String title = appContext.getString(R.string.PN_FINISH_SAME_TITLE);
		String description = "";
		if (changePoint > 0) {
			title = appContext.getString(R.string.PN_FINISH_UP_TITLE);
			description = appContext.getString(R.string.PN_FINISH_UP_DESCRIPTION);
		} else if (changePoint < 0) {
			title = appContext.getString(R.string.PN_FINISH_DOWN_TITLE);
			description = appContext.getString(R.string.PN_FINISH_DOWN_DESCRIPTION);
		}
		
		// For example, changePoint -3 and newPoint 97 give "-3 (97)". A positive change has no
		// plus sign: 5 and 120 give "5 (120)".
		String trophyPointText = new StringBuilder()
			.append(changePoint)
			.append(" (")
			.append(newPoint)
			.append(")")
		.toString();
		
		Drawable icon = appContext.getResources().getDrawable(R.drawable.pn_grade_icon_small);
		
		PNLog.d(LogFilter.GAME_SESSION, "onMatchFinish. show title:" + title + ". message:" + description + ". changePoint:" + changePoint + ". newPoint:" + newPoint);
		NotificationManager.getInstance().show(icon, title, description, null, trophyPointText);
	}
	
}
