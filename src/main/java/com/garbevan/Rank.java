package com.garbevan;

import java.util.Locale;

import org.json.JSONObject;

/**
 * ランキング情報
 */
public class Rank {

    /** ユーザ**/
    private User user;

    /** ユーザのリーダーボードの順位 */
    private int rank;

    /** ユーザのスコア */
    private long score;

    /** リーダーボードID */
    private int leaderboardId;

    /** リーダーボードにいるユーザの人数 */
    private int userCount;

    /** ランキングがついているか */
    private boolean isRanked;

    /**
     * 生成メソッド。サーバから受け取ったJSONデータをパースしてRankに設定。
     * @param json
     * @return
     */
    public static Rank generateFromRankJSON(JSONObject json) {

        // If a key is missing, the rank becomes -1, the user count becomes -1, is_ranked becomes
        // false, the score becomes 0 and the user becomes null.
        Rank rank = new Rank();

        // Rank
        rank.rank = json.optInt("value", -1);

        // "score" may be a plain number or a nested object. When it is not an object (an Integer, a
        // Long or any other value), the score stays 0 and the user stays null.
        if (json.has("score") && !json.isNull("score")) {
            String scoreClassName = json.opt("score").getClass().getName();
            String intClassName = Integer.valueOf(0).getClass().getName();
            if (!scoreClassName.equals(intClassName) && json.optJSONObject("score") != null) {

                Rank score  = generateFromScoreJSON(json.optJSONObject("score"));
                rank.score  = score.score;
                // The user is copied only when the nested score has one, so rank.user stays null
                // otherwise.
                if (score.user != null) {
                    rank.user = score.user;
                }
            }
        }

        // Leaderboard
        if (json.has("leaderboard") && !json.isNull("leaderboard")) {
            rank.leaderboardId = new Leaderboard(json.optJSONObject("leaderboard")).getLeaderboardId();
        }

        // User Count
        rank.userCount = json.optInt("total", -1);

        // Ranked?
        rank.isRanked  = json.optBoolean("is_ranked", false);

        return rank;
    }

    /**
     * 生成メソッド。サーバから受け取ったスコアのJSONデータをパースしてRankに設定。
     * @param json
     * @return
     */
    public static Rank generateFromScoreJSON(JSONObject json) {

        Rank rank = new Rank();

        // A missing "value" gives a score of 0.
        rank.score = json.optLong("value", 0);
        if (json.has("user") && !json.isNull("user")) {

            rank.user  = new User(json.optJSONObject("user"));
        }

        return rank;
    }

    /**
     * ユーザのリーダーボードの順位設定
     * @param _rank
     */
    public void setRank(int _rank) {
        // Setting a rank always marks this entry as ranked.
        isRanked   = true;
        this.rank  = _rank;
    }

    /**
     * ユーザのスコア設定
     * @param _score
     * @return
     */
    public Rank setScore(long _score) {
        this.score = _score;
        return this;
    }

    /**
     * ユーザの順位
     * @param json
     */
    public void setRankForLatest(JSONObject json) {
        this.rank          = json.optInt("value", -1);
        this.leaderboardId = json.optInt("leaderboard_id", -1);
    }

    /**
     * ユーザのスコアと対応するリーダーボードID
     * @param json
     */
    public void setScoreForLatest(JSONObject json) {
        // The value is read as a long, and it is -1 when missing.
        this.score         = json.optLong("value", -1);
        this.leaderboardId = json.optInt("leaderboard_id", -1);
    }

    /**
     * ユーザ取得
     * @return
     */
    public User getUser() {
        return user;
    }

    /**
     * ユーザのリーダーボードID
     * @return
     */
    public int getLeaderboardId() {
        return leaderboardId;
    }

    /**
     * ユーザの順位
     * @return
     */
    public int getRank() {
        return rank;
    }

    /**
     * ユーザのスコア
     * @return
     */
    public long getScore() {
        return score;
    }

    /**
     * ランキングに参加しているユーザの人数
     * @return
     */
    public int getUserCount() {
        return userCount;
    }

    /**
     * ランキングについているか
     * @return
     */
    public boolean isRanked() {
        return isRanked;
    }

    @Override
    public String toString() {
        // Uses the default locale, so the way the numbers look can change with the device
        // settings.
        return String.format(Locale.getDefault(),
                "%s, leaderboard id = %d, rank = %d, score = %d",
                user == null ? "user = null" : "username = " + user.getUsername(),
                leaderboardId,
                rank,
                score);
    }
}
