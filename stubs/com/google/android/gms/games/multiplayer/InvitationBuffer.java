package com.google.android.gms.games.multiplayer;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for Google Play games' InvitationBuffer: the invitations a load gave. */
public class InvitationBuffer extends DataBuffer<Invitation> {

    public InvitationBuffer(List<Invitation> invitations) {
        super(invitations);
    }
}
