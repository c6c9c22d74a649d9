package com.garbevan.api.db;

/**
 * A row of leaderboard_dailyhighscores, or a user's current score on a leaderboard (then only
 * leaderboardId and score are set).
 */
public class LeaderboardRecord {
	public long id;
	public int leaderboardId;
	public long score;
	/**
	 * The part of score the server has already been sent.
	 */
	public long commitScore;
	public boolean isDelta;
}
