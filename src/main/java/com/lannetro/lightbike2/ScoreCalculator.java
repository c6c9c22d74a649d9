/*
 * Ranks players by point and turns each rank into a final score. calculateScores sorts the
 * caller's array from highest point to lowest. calculateBaseScores reads rank payouts from a table
 * row chosen by player count and splits them evenly among ties. calculateCorrectionFactors derives
 * a multiplier per player from grade points, and the result is base score times multiplier,
 * truncated to int. The base table has four rows, so one to four players fit, and the inner
 * PlayerInfo and PlayerScore classes need a ScoreCalculator instance to construct.
 */
package com.lannetro.lightbike2;

import java.util.Arrays;
import java.util.Comparator;

/**
 * プレイヤーの得点情報から、最終得点を算出するクラス
 */
public class ScoreCalculator {
	/**
	 * 順位から得られる基本得点テーブル
	 */
	private static final int[][] baseScoreTable = {
		{0, 0, 0, 0},
		{50, 0, 0, 0},
		{60, 15, 0, 0},
		{70, 25, 5, 0}
	};
	
	/**
	 * 平均グレードポイントと得点インフレバランス補正係数
	 */
	private static final int[][] inflationFactorTable = {
		{0, 100},
		{500, 150},
		{1000, 200},
		{5000, 300},
		{10000, 500},
		{Integer.MAX_VALUE, 500}
	};
	
	/**
	 * プレイヤーの得点格差と一人勝ち補正係数
	 */
	private static final int[][] dazzlingVictoryFactorTable = {
		{3, 350},
		{5, 300},
		{10, 250},
		{20, 200},
		{30, 185},
		{40, 170},
		{50, 155},
		{60, 140},
		{70, 125},
		{Integer.MAX_VALUE, 100}
	};
	
	/**
	 * 得点インフレバランス補正係数を計算する
	 * @param averageGradePoint 平均グレードポイント
	 * @return 補正係数
	 */
	private float calculateInflationFactor(int averageGradePoint) {
		// Starting at 1 lets index-1 name the band below the first bound the average does not
		// exceed. With average 600 the loop passes 500, stops at 1000, and row 1 yields 150, or
		// 1.5; an average of exactly 500 yields 1.0.
		int index = 1;
		while (averageGradePoint > inflationFactorTable[index][0]) {
			index++;
		}
		return (float)inflationFactorTable[index - 1][1] / 100.0f;
	}

	/**
	 * 一人勝ち補正係数を計算する
	 * @param gradePoint プレイヤーのグレードポイント
	 * @param maxGradePoint 最大グレードポイント
	 * @return 補正係数
	 */
	private float calculateDazzlingVictoryFactor(int gradePoint, int maxGradePoint) {
		int index = 0;
		// Integer division truncates; 250 against a maximum of 1000 gives 25, which passes 3, 5,
		// 10 and 20 and stops at 30 for 1.85, while the leader's 100 reaches the last row, 1.0.
		int compareMaxPointTarget = gradePoint * 100 / maxGradePoint; //最大グレードポイントに対するそのプレイヤーのグレードポイントの割合(%)
		while (compareMaxPointTarget > dazzlingVictoryFactorTable[index][0]) {
			index++;
		}
		return (float)dazzlingVictoryFactorTable[index][1] / 100.0f;
	}

	/**
	 * 最強プレイヤー補正係数を計算する
	 * @param gradePoint プレイヤーのグレードポイント
	 * @param averageGradePoint 平均グレードポイント
	 * @return 補正係数
	 */
	private float calculateStrongPlayerFactor(int gradePoint, int averageGradePoint) {
		// Only players above twice the average are damped, by the inverse ratio: 3000 against 1000
		// gives 3.0, so about 0.33.
		float compareAverageTarget = (float)gradePoint / (float)averageGradePoint; //平均との比較を行う
		return (compareAverageTarget > 2.0f ? 1.0f / compareAverageTarget : 1.0f);
	}
	
	/**
	 * ゲーム情報から各プレイヤーの補正係数を計算する
	 * @param gradePoints プレイヤーのグレードポイントリスト
	 * @return 算出された補正係数
	 */
	private float[] calculateCorrectionFactors(int[] gradePoints) {
		int totalGradePoint = 0;
		int averageGradePoint = 0;
		int maxGradePoint = 0;

		float[] correctionFactors = new float[gradePoints.length];

		for (int i = 0; i < gradePoints.length; i++) {
			totalGradePoint += gradePoints[i];
			if (maxGradePoint < gradePoints[i]) {
				maxGradePoint = gradePoints[i];
			}
		}
		
		// Integer average; an empty array divides by zero here and throws ArithmeticException.
		averageGradePoint = totalGradePoint / gradePoints.length;
		
		for (int i = 0; i < gradePoints.length; i++) {
			float result = 1.0f;
			
			//平均が低い場合、補正は行われない
			if (averageGradePoint > 250) {
				result *= calculateInflationFactor(averageGradePoint);
				result *= calculateDazzlingVictoryFactor(gradePoints[i], maxGradePoint);
				result *= calculateStrongPlayerFactor(gradePoints[i], averageGradePoint);
			}
			
			correctionFactors[i] = result;
		}
		
		return correctionFactors;
	}
	
	/**
	 * 順位から基本得点を計算する
	 * @param points プレイヤーの獲得得点リスト
	 * @return 算出された基本得点
	 */
	private int[] calculateBaseScores(int[] points) {
		int[] baseScores = new int[points.length];
		int[] ranks = new int[points.length];

		// Tie detection compares only neighbours, so points must already be in descending order;
		// ranks are 1-based.
		for (int i = 0; i < points.length; i++) {
			if (i != 0 && points[i] == points[i-1]) {
				//同率の場合、トータルで同率の人数分振り分ける(端数切捨て)
				ranks[i] = ranks[i-1];
				
				// Every member of a tie group is rewritten each time the group grows. With points
				// 10, 10, 5 among three players, i=1 sums 60+15=75 over 2 players for 37 each, and
				// the third keeps 0.
				int totalPointOfSameRankPlayer = 0;
				for (int j = ranks[i] - 1; j <= i; j++) {
					totalPointOfSameRankPlayer += baseScoreTable[points.length - 1][j];
				}
				int sameRankPlayerCount = i - ranks[i] + 2;
				
				for (int j = ranks[i] - 1; j <= i; j++) {
					baseScores[j] = totalPointOfSameRankPlayer / sameRankPlayerCount;
				}
			} else {
				ranks[i] = i + 1;
				baseScores[i] = baseScoreTable[points.length - 1][ranks[i] - 1];
			}
		}
		
		return baseScores;
	}
	
	/**
	 * プレイヤーの得点情報リストから、各プレイヤーのスコアを算出する
	 * @param playersInfo プレイヤーの得点情報リスト
	 * @return 算出されたスコア
	 */
	public PlayerScore[] calculateScores(PlayerInfo[] playersInfo) {
		// Sorting happens in place, so both the caller's array and the returned scores follow
		// descending point order, not input order.
		Arrays.sort(playersInfo, new Comparator<PlayerInfo>() {
			@Override
			public int compare(PlayerInfo lhs, PlayerInfo rhs) {
				return rhs.getPoint() - lhs.getPoint();
			}
		});
		
		int[] points = new int[playersInfo.length];
		int[] gradePoints = new int[playersInfo.length];
		
		for (int i = 0; i < playersInfo.length; i++) {
			points[i] = playersInfo[i].getPoint();
			gradePoints[i] = playersInfo[i].getGradePoint();
		}
		
		int[] baseScores = calculateBaseScores(points);
		float[] correctionFactors = calculateCorrectionFactors(gradePoints);
		PlayerScore[] playerScores = new PlayerScore[playersInfo.length];
		
		for (int i = 0; i < playersInfo.length; i++) {
			// The cast truncates: base 37 with factor 1.5 gives 55.
			playerScores[i] = new PlayerScore(playersInfo[i].getName(), (int)((float)baseScores[i] * correctionFactors[i]));
		}
		
		return playerScores;
	}
	
	/**
	 * プレイヤーの情報を格納するクラス
	 */
	public class PlayerInfo {
		private String name;
		private int point;
		private int gradePoint;
		
		/**
		 * コンストラクタ
		 * @param name プレイヤーの名前
		 * @param point プレイヤーの所持ベースポイント
		 * @param gradePoint プレイヤーの所持グレードポイント
		 */
		public PlayerInfo(String name, int point, int gradePoint) {
			this.name = name;
			this.point = point;
			this.gradePoint = gradePoint;
		}

		public String getName() {
			return name;
		}

		public int getPoint() {
			return point;
		}

		public int getGradePoint() {
			return gradePoint;
		}
	}
	
	/**
	 * プレイヤーのスコアを格納するクラス
	 */
	public class PlayerScore {
		private String name;
		private int score;
		
		/**
		 * コンストラクタ
		 * @param name プレイヤーの名前
		 * @param score プレイヤーの最終スコア
		 */
		public PlayerScore(String name, int score) {
			this.name = name;
			this.score = score;
		}

		public String getName() {
			return name;
		}

		public int getScore() {
			return score;
		}
	}
}
