package com.google.android.gms.games.multiplayer;

/**
 * Stand-in for Google Play games' OnInvitationReceivedListener: told of an invitation to the
 * signed-in player, and of one withdrawn (its match cancelled).
 */
public interface OnInvitationReceivedListener {

    void onInvitationReceived(Invitation invitation);

    void onInvitationRemoved(String invitationId);
}
