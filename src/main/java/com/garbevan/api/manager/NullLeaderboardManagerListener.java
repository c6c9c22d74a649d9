/*
 * Maps each leaderboard success callback onto a bare onComplete on the wrapped delegate and drops
 * the returned ranks. Failures and exceptions go through the inherited NullManagerListener
 * handlers.
 */
package com.garbevan.api.manager;

import com.garbevan.Rank;

import java.util.List;

public class NullLeaderboardManagerListener extends NullManagerListener implements LeaderboardManagerListener {

    /**
     * A null delegate is allowed, and the callbacks in this class then do nothing.
     */
    public NullLeaderboardManagerListener(ManagerListener delegate) {
        super(delegate);
    }

    @Override
    public void onLeaderboardLatestsSuccess(List<Rank> users) {
        delegateOnComplete();
    }

    @Override
    public void onLeaderboardPostSuccess(Rank user) {
        delegateOnComplete();
    }

    @Override
    public void onLeaderboardRankSuccess(List<Rank> users) {
        delegateOnComplete();
    }

    @Override
    public void onLeaderboardScoreSuccess(List<Rank> users) {
        delegateOnComplete();
    }

}
