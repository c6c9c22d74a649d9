/*
 * Parses a user's enrollment JSON into flags and values; User.updateFields checks the has flags to
 * decide which of its own fields to overwrite.
 */
package com.garbevan;

import org.json.JSONObject;

/**
 * A user's enrollment in the game: {grade_status{grade_point, grade}, achievement_status{
 * achievement_point, achievement_total}}. Either status may be missing.
 */
public class Install {
	private boolean mHasGradeStatus;
	private int mGradePoint;
	private Grade mGrade;
	private boolean mHasAchievementStatus;
	private int mAchievementPoint;
	private int mAchievementTotal;

	public Install(JSONObject enrollment) {
		JSONObject gradeStatus = enrollment.optJSONObject("grade_status");
		// Without grade_status the flag stays false and the point 0, so callers check
		// hasGradeStatus before trusting getGradePoint.
		if (gradeStatus != null) {
			mHasGradeStatus = true;
			mGradePoint = gradeStatus.optInt("grade_point", 0);
			JSONObject grade = gradeStatus.optJSONObject("grade");
			// The grade may be absent even when grade_status exists, leaving getGrade null.
			if (grade != null) {
				mGrade = new Grade(grade);
			}
		}
		JSONObject achievementStatus = enrollment.optJSONObject("achievement_status");
		// A missing achievement_status leaves both counts 0 and hasAchievementStatus false.
		if (achievementStatus != null) {
			mHasAchievementStatus = true;
			mAchievementPoint = achievementStatus.optInt("achievement_point", 0);
			mAchievementTotal = achievementStatus.optInt("achievement_total", 0);
		}
	}

	public boolean hasGradeStatus() {
		return mHasGradeStatus;
	}

	public int getGradePoint() {
		return mGradePoint;
	}

	public Grade getGrade() {
		return mGrade;
	}

	public boolean hasAchievementStatus() {
		return mHasAchievementStatus;
	}

	public int getAchievementPoint() {
		return mAchievementPoint;
	}

	public int getAchievementTotal() {
		return mAchievementTotal;
	}
}
