package com.google.android.gms.games.multiplayer;

import java.io.Serializable;

/**
 * Stand-in for Google Play games' Invitation to a turn-based match: e() is its id (the match's
 * id, which acceptInvitation takes) and f() the participant who invited.
 */
public class Invitation implements Serializable {

    private final String id;
    private final Participant inviter;

    public Invitation(String id, Participant inviter) {
        this.id = id;
        this.inviter = inviter;
    }

    public String e() {
        return id;
    }

    public Participant f() {
        return inviter;
    }
}
