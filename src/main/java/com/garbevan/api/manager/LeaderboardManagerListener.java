/*
 * Callbacks for four leaderboard requests, each delivering Rank entries; failure, exceptions and
 * completion arrive through the inherited ManagerListener methods.
 */
package com.garbevan.api.manager;

import com.garbevan.Rank;

import java.util.List;

/**
 * Results of the leaderboard requests.
 */
public interface LeaderboardManagerListener extends ManagerListener {

	public void onLeaderboardLatestsSuccess(List<Rank> users);

	public void onLeaderboardPostSuccess(Rank user);

	public void onLeaderboardRankSuccess(List<Rank> users);

	public void onLeaderboardScoreSuccess(List<Rank> users);
}
