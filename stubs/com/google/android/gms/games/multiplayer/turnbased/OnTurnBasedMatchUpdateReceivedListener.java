package com.google.android.gms.games.multiplayer.turnbased;

/**
 * Stand-in for Google Play games' OnTurnBasedMatchUpdateReceivedListener: told of a match that
 * another participant changed (a turn passed, a finish, a cancel), as the signed-in player sees it.
 */
public interface OnTurnBasedMatchUpdateReceivedListener {

    void onTurnBasedMatchReceived(TurnBasedMatch match);

    void onTurnBasedMatchRemoved(String matchId);
}
