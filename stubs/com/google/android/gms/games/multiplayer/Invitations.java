package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.GameServer;

/**
 * Stand-in for Google Play games' Invitations: a(client, listener) keeps the client's invitation
 * listener (one per client; a later one replaces it).
 */
public class Invitations {

    public void a(GoogleApiClient client, OnInvitationReceivedListener listener) {
        GameServer.of(client).inviteListeners.put(client, listener);
    }
}
