package com.google.android.gms.games;

import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.turnbased.TurnBasedMultiplayer;

/**
 * Stand-in for Google Play games' Games: its APIs under the callers' names (g achievements,
 * j leaderboards, k invitations, l turn-based multiplayer, o players), all answering from the
 * in-memory GameServer.
 */
public final class Games {

    public static final Achievements g = new Achievements();
    public static final Leaderboards j = new Leaderboards();
    public static final Invitations k = new Invitations();
    public static final TurnBasedMultiplayer l = new TurnBasedMultiplayer();
    public static final Players o = new Players();

    private Games() {
    }
}
