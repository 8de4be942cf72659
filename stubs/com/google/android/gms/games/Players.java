package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for Google Play games' Players: a(client) is the signed-in player's id and b(client)
 * the player (null when the client is not connected).
 */
public class Players {

    public String a(GoogleApiClient client) {
        // Gives null when not connected; the real API throws IllegalStateException instead.
        Player player = b(client);
        return player == null ? null : player.b();
    }

    public Player b(GoogleApiClient client) {
        return GameServer.of(client).player(client);
    }
}
