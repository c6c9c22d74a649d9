/*
 * Collects per-player match results in two maps keyed by username; calling setGradePoint again for
 * one username overwrites the earlier point.
 */
package com.garbevan;

import java.util.HashMap;
import java.util.Map;

/**
 * Result of a match: grade points and match scores keyed by username.
 */
public class GameSet {
	private Map<String, Integer> mGradePoints = new HashMap<String, Integer>();
	private Map<String, Long> mMatchScores = new HashMap<String, Long>();

	public void setGradePoint(String username, int point) {
		mGradePoints.put(username, point);
	}

	public Map<String, Integer> getGradePoint() {
		return mGradePoints;
	}

	/**
	 * There is no setter for scores; callers fill the returned map itself.
	 */
	public Map<String, Long> getMatchScore() {
		return mMatchScores;
	}

	@Override
	public String toString() {
		return "grade points = " + mGradePoints + ", match scores = " + mMatchScores;
	}
}
