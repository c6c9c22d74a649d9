package com.garbevan;

/**
 * How a leaderboard's long scores are read, named by the leaderboard's "parser" field.
 */
public enum LeaderboardFormat {
	LeaderboardFormatInteger("integer"),
	LeaderboardFormatFloat1("float1"),
	LeaderboardFormatFloat2("float2"),
	LeaderboardFormatFloat3("float3"),
	LeaderboardFormatElaspedTimeToMinute("elapsed_time_to_minute"),
	LeaderboardFormatElaspedTimeToSecond("elapsed_time_to_second"),
	LeaderboardFormatElaspedTimeToTheHunsredthOfASecond("elapsed_time_to_the_hundredth_of_a_second"),
	LeaderboardFormatMoneyWholeNumbers("money_whole_numbers"),
	LeaderboardFormatMoneyTwoDecimals("money_two_decimals");

	private final String mStringValue;

	private LeaderboardFormat(String stringValue) {
		mStringValue = stringValue;
	}

	public String getStringValue() {
		return mStringValue;
	}

	/**
	 * An unknown parser name is read as integer.
	 */
	public static LeaderboardFormat valueOfFormat(String stringValue) {
		for (LeaderboardFormat format : values()) {
			if (format.mStringValue.equals(stringValue)) {
				return format;
			}
		}
		return LeaderboardFormatInteger;
	}
}
