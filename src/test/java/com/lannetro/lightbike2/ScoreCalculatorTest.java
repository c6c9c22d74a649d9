package com.lannetro.lightbike2;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;

public class ScoreCalculatorTest {
	/** Scores in the players' order; player i is named "p" + i. */
	private static int[] scores(int[] points, int[] gradePoints) {
		ScoreCalculator calculator = new ScoreCalculator();
		ScoreCalculator.PlayerInfo[] players = new ScoreCalculator.PlayerInfo[points.length];
		for (int i = 0; i < points.length; i++) players[i] = calculator.new PlayerInfo("p" + i, points[i], gradePoints[i]);
		int[] scores = new int[points.length];
		for (ScoreCalculator.PlayerScore score : calculator.calculateScores(players)) {
			scores[Integer.parseInt(score.getName().substring(1))] = score.getScore();
		}
		return scores;
	}

	@Test
	public void ranksTakeTheTableRowOfThePlayerCount() {
		assertArrayEquals(new int[] { 0 }, scores(new int[] { 9 }, new int[1]));
		assertArrayEquals(new int[] { 0, 50 }, scores(new int[] { 1, 7 }, new int[2]));
		assertArrayEquals(new int[] { 15, 60, 0 }, scores(new int[] { 5, 9, 1 }, new int[3]));
		assertArrayEquals(new int[] { 0, 5, 25, 70 }, scores(new int[] { 0, 1, 2, 3 }, new int[4]));
	}

	@Test
	public void tiedPlayersShareTheirRanksPoints() {
		assertArrayEquals(new int[] { 37, 37, 0 }, scores(new int[] { 10, 10, 5 }, new int[3]));
		assertArrayEquals(new int[] { 33, 33, 33, 0 }, scores(new int[] { 5, 5, 5, 0 }, new int[4]));
		assertArrayEquals(new int[] { 70, 15, 15, 0 }, scores(new int[] { 9, 5, 5, 0 }, new int[4]));
	}

	@Test
	public void correctionFactorsApplyAboveAnAverageOf250() {
		// Average 250: no correction.
		assertArrayEquals(new int[] { 50, 0 }, scores(new int[] { 2, 1 }, new int[] { 0, 500 }));
		// Average 600 (x1.5); the weaker winner at 20% of the best grade gets x2.0.
		assertArrayEquals(new int[] { 75, 0 }, scores(new int[] { 2, 1 }, new int[] { 1000, 200 }));
		assertArrayEquals(new int[] { 0, 150 }, scores(new int[] { 1, 2 }, new int[] { 1000, 200 }));
		// Three times the average (1000, x1.5) scales the strong player by 1/3; one at 0% gets x3.5.
		assertArrayEquals(new int[] { 30, 78, 0 }, scores(new int[] { 3, 2, 1 }, new int[] { 3000, 0, 0 }));
	}
}
