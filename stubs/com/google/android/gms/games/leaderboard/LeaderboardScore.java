package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

/** Stand-in for Google Play games' LeaderboardScore: e() is the score and j() its player. */
public class LeaderboardScore {

    private final Player player;
    private final long score;

    public LeaderboardScore(Player player, long score) {
        this.player = player;
        this.score = score;
    }

    public long e() {
        return score;
    }

    public Player j() {
        return player;
    }
}
