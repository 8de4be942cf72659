package com.google.android.gms.games;

import java.io.Serializable;

/**
 * Stand-in for Google Play games' Player: b() is the player id and c() the display name. photo is
 * the picture of the player's account, null when it has none.
 */
public class Player implements Serializable {

    private final String id;
    private final String name;
    public final String photo;

    public Player(String id, String name, String photo) {
        this.id = id;
        this.name = name;
        this.photo = photo;
    }

    public String b() {
        return id;
    }

    public String c() {
        return name;
    }
}
