package com.google.android.gms.games.multiplayer.turnbased;

import com.google.android.gms.games.multiplayer.InvitationBuffer;

/**
 * Stand-in for Google Play games' LoadMatchesResponse: a() the invitations and b() the matches
 * where it is the player's turn, as far as the load asked for them; c() releases both.
 */
public class LoadMatchesResponse {

    private final InvitationBuffer invitations;
    private final TurnBasedMatchBuffer myTurn;

    public LoadMatchesResponse(InvitationBuffer invitations, TurnBasedMatchBuffer myTurn) {
        this.invitations = invitations;
        this.myTurn = myTurn;
    }

    public InvitationBuffer a() {
        return invitations;
    }

    public TurnBasedMatchBuffer b() {
        return myTurn;
    }

    public void c() {
        invitations.c();
        myTurn.c();
    }
}
