package com.google.android.gms.games.multiplayer;

import com.google.android.gms.games.Player;

import java.io.Serializable;

/**
 * Stand-in for Google Play games' Participant: a player's seat in a match. f() is the display
 * name, i() the participant id ("p_1", "p_2" ... in order of joining) and j() the player. status
 * is INVITED, JOINED or FINISHED; result the outcome a finished match gave it.
 */
public class Participant implements Serializable {

    public static final int INVITED = 1;
    public static final int JOINED = 2;
    public static final int FINISHED = 5;

    private final String id;
    private final Player player;
    public int status;
    public int result = 3;

    public Participant(String id, Player player, int status) {
        this.id = id;
        this.player = player;
        this.status = status;
    }

    public Participant(Participant other) {
        this(other.id, other.player, other.status);
        result = other.result;
    }

    public String f() {
        return player == null ? "" : player.c();
    }

    public String i() {
        return id;
    }

    public Player j() {
        return player;
    }
}
