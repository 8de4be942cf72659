/*
 * Runs the turn-based calls against the match map that GameServer keeps in the same process, not
 * against a remote service. Each call that changes a match reads the client's player, changes the
 * shared TurnBasedMatch and hands the caller a copy from view. The same call also invokes the
 * registered listeners of the other players itself.
 */
package com.google.android.gms.games.multiplayer.turnbased;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ValueResult;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.InvitationBuffer;
import com.google.android.gms.games.multiplayer.OnInvitationReceivedListener;
import com.google.android.gms.games.multiplayer.Participant;
import com.google.android.gms.games.multiplayer.ParticipantResult;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play games' TurnBasedMultiplayer, on the GameServer's matches, under the
 * callers' names: a(client, config) creates a match (the creator's turn first; invitees are told;
 * an auto-match-only request joins another player's match waiting for one), a(client, invitationId)
 * accepts, a(client, id, data, next) takes a turn, a(client, id, data, results) finishes, b(client,
 * id) finishes on the player's side a match another finished, c(client, id) cancels, a(client,
 * statuses) loads invitations and my-turn matches; the other participants' listeners are told of
 * each change. Each answer is the match as the caller sees it, with status 0 or the reason it was
 * refused. a(client) and a(client, min, max, auto) are the Intents of the inbox and of the opponent
 * picker.
 */
public class TurnBasedMultiplayer {

    public static final String ACTION_INBOX = "com.google.android.gms.games.SHOW_MULTIPLAYER_INBOX";
    public static final String ACTION_SELECT_OPPONENTS = "com.google.android.gms.games.SELECT_OPPONENTS";

    public static class InitiateMatchResult extends ValueResult<TurnBasedMatch> {
        InitiateMatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }
    }

    public static class UpdateMatchResult extends ValueResult<TurnBasedMatch> {
        UpdateMatchResult(int code, TurnBasedMatch match) {
            super(code, match);
        }
    }

    public static class CancelMatchResult extends ValueResult<String> {
        CancelMatchResult(int code, String matchId) {
            super(code, matchId);
        }
    }

    public static class LoadMatchesResult extends ValueResult<LoadMatchesResponse> {
        LoadMatchesResult(int code, LoadMatchesResponse response) {
            super(code, response);
        }
    }

    /** A change to a match by the participant me; it answers 0 or the status code refusing it. */
    private interface Change {
        int apply(GameServer server, TurnBasedMatch match, Participant me);
    }

    public Intent a(GoogleApiClient client) {
        return new Intent(ACTION_INBOX);
    }

    public Intent a(GoogleApiClient client, int minPlayers, int maxPlayers, boolean allowAutoMatch) {
        return new Intent(ACTION_SELECT_OPPONENTS).putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers).putExtra("allow_automatch", allowAutoMatch);
    }

    public void a(GoogleApiClient client, OnTurnBasedMatchUpdateReceivedListener listener) {
        GameServer.of(client).matchListeners.put(client, listener);
    }

    public PendingResult<InitiateMatchResult> a(GoogleApiClient client, TurnBasedMatchConfig config) {
        GameServer server = GameServer.of(client);
        Player player = server.player(client);
        if (player == null) {
            return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(GameServer.NOT_CONNECTED, null));
        }
        // Only min_automatch_players is read from the criteria here. max_automatch_players and
        // exclusive_bit_mask are ignored, unlike Play Games, which uses them when it auto-matches
        // players.
        int autoMatch = config.criteria == null ? 0 : config.criteria.getInt("min_automatch_players");
        if (config.invitees.isEmpty() && autoMatch > 0) {
            for (TurnBasedMatch match : server.matches.values()) {
                if (match.status == TurnBasedMatch.AUTO_MATCHING && match.seat(player.b()) == null) {
                    Participant me = match.add(player, Participant.JOINED);
                    if (--match.autoMatchSlots == 0) {
                        match.status = TurnBasedMatch.ACTIVE;
                    }
                    if (match.pending == null) {
                        match.pending = me.i();
                    }
                    return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(0, match.view(player.b())));
                }
            }
        }
        List<Player> invitees = new ArrayList<Player>();
        for (String id : config.invitees) {
            Player invitee = server.playerById(id);
            if (invitee == null || invitee == player) {
                return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(GameServer.PARTICIPANT_STATE, null));
            }
            invitees.add(invitee);
        }
        final TurnBasedMatch match = new TurnBasedMatch("m" + (server.matches.size() + 1));
        Participant me = match.add(player, Participant.JOINED);
        for (Player invitee : invitees) {
            match.add(invitee, Participant.INVITED);
        }
        match.autoMatchSlots = autoMatch;
        match.status = autoMatch > 0 ? TurnBasedMatch.AUTO_MATCHING : TurnBasedMatch.ACTIVE;
        match.pending = me.i();
        match.lastUpdater = me.i();
        server.matches.put(match.c(), match);
        // Invitees are told as soon as the match is created in this stub, while Play Games sends
        // the invitations only once the creator has taken the first turn.
        for (Player invitee : invitees) {
            server.tell(server.inviteListeners, invitee.b(), new GameServer.Event<OnInvitationReceivedListener>() {
                @Override
                public void to(OnInvitationReceivedListener listener) {
                    listener.onInvitationReceived(match.invitation());
                }
            });
        }
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(0, match.view(player.b())));
    }

    public PendingResult<InitiateMatchResult> a(GoogleApiClient client, String invitationId) {
        int[] code = new int[1];
        TurnBasedMatch match = change(client, invitationId, code, new Change() {
            @Override
            public int apply(GameServer server, TurnBasedMatch match, Participant me) {
                if (me.status != Participant.INVITED || match.status > TurnBasedMatch.ACTIVE) {
                    return GameServer.PARTICIPANT_STATE;
                }
                me.status = Participant.JOINED;
                return 0;
            }
        });
        return new PendingResult<InitiateMatchResult>(new InitiateMatchResult(code[0], match));
    }

    public PendingResult<UpdateMatchResult> a(GoogleApiClient client, String matchId, final byte[] data,
            final String nextParticipantId) {
        int[] code = new int[1];
        TurnBasedMatch match = change(client, matchId, code, new Change() {
            @Override
            public int apply(GameServer server, TurnBasedMatch match, Participant me) {
                if (match.status > TurnBasedMatch.ACTIVE) {
                    return GameServer.INACTIVE_MATCH;
                }
                Participant next = nextParticipantId == null ? null : match.a_(nextParticipantId);
                if (!me.i().equals(match.pending) || (nextParticipantId != null && next == null)) {
                    return GameServer.PARTICIPANT_STATE;
                }
                match.data = data.clone();
                match.pending = nextParticipantId;
                match.lastUpdater = me.i();
                if (next != null) {
                    tellMatch(server, match, next);
                }
                return 0;
            }
        });
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(code[0], match));
    }

    public PendingResult<UpdateMatchResult> a(GoogleApiClient client, String matchId, final byte[] data,
            final List<ParticipantResult> results) {
        int[] code = new int[1];
        TurnBasedMatch match = change(client, matchId, code, new Change() {
            @Override
            public int apply(GameServer server, TurnBasedMatch match, Participant me) {
                if (match.status > TurnBasedMatch.ACTIVE) {
                    return GameServer.INACTIVE_MATCH;
                }
                if (!me.i().equals(match.pending)) {
                    return GameServer.PARTICIPANT_STATE;
                }
                for (ParticipantResult result : results) {
                    if (match.a_(result.participantId) == null) {
                        return GameServer.MATCH_RESULTS;
                    }
                }
                for (ParticipantResult result : results) {
                    match.a_(result.participantId).result = result.result;
                }
                if (data != null) {
                    match.data = data.clone();
                }
                match.status = TurnBasedMatch.COMPLETE;
                match.pending = null;
                match.lastUpdater = me.i();
                me.status = Participant.FINISHED;
                for (Participant other : match.participants) {
                    if (other.status == Participant.JOINED) {
                        tellMatch(server, match, other);
                    }
                }
                return 0;
            }
        });
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(code[0], match));
    }

    public PendingResult<UpdateMatchResult> b(GoogleApiClient client, String matchId) {
        int[] code = new int[1];
        TurnBasedMatch match = change(client, matchId, code, new Change() {
            @Override
            public int apply(GameServer server, TurnBasedMatch match, Participant me) {
                if (match.status != TurnBasedMatch.COMPLETE || me.status != Participant.JOINED) {
                    return GameServer.MATCH_STATE;
                }
                me.status = Participant.FINISHED;
                return 0;
            }
        });
        return new PendingResult<UpdateMatchResult>(new UpdateMatchResult(code[0], match));
    }

    public PendingResult<CancelMatchResult> c(GoogleApiClient client, final String matchId) {
        int[] code = new int[1];
        change(client, matchId, code, new Change() {
            @Override
            public int apply(GameServer server, TurnBasedMatch match, Participant me) {
                if (match.status > TurnBasedMatch.ACTIVE) {
                    return GameServer.INACTIVE_MATCH;
                }
                match.status = TurnBasedMatch.CANCELED;
                match.pending = null;
                match.lastUpdater = me.i();
                for (Participant other : match.participants) {
                    if (other.status == Participant.JOINED && other != me) {
                        tellMatch(server, match, other);
                    } else if (other.status == Participant.INVITED) {
                        server.tell(server.inviteListeners, other.j().b(), new GameServer.Event<OnInvitationReceivedListener>() {
                            @Override
                            public void to(OnInvitationReceivedListener listener) {
                                listener.onInvitationRemoved(matchId);
                            }
                        });
                    }
                }
                return 0;
            }
        });
        return new PendingResult<CancelMatchResult>(new CancelMatchResult(code[0], matchId));
    }

    public PendingResult<LoadMatchesResult> a(GoogleApiClient client, int[] turnStatuses) {
        GameServer server = GameServer.of(client);
        Player player = server.player(client);
        if (player == null) {
            return new PendingResult<LoadMatchesResult>(new LoadMatchesResult(GameServer.NOT_CONNECTED, null));
        }
        // Turn statuses 2 (their turn) and 3 (completed) are accepted but give nothing in this
        // stub. Play Games also loads the their-turn and completed matches for those statuses.
        boolean[] wanted = new boolean[4];
        for (int status : turnStatuses) {
            wanted[status] = true;
        }
        List<Invitation> invitations = new ArrayList<Invitation>();
        List<TurnBasedMatch> myTurn = new ArrayList<TurnBasedMatch>();
        for (TurnBasedMatch match : server.matches.values()) {
            TurnBasedMatch view = match.view(player.b());
            int turn = view.seat(player.b()) == null ? -1 : view.g();
            if (turn == 0 && wanted[0]) {
                invitations.add(match.invitation());
            } else if (turn == 1 && wanted[1]) {
                myTurn.add(view);
            }
        }
        LoadMatchesResponse response = new LoadMatchesResponse(new InvitationBuffer(invitations),
                new TurnBasedMatchBuffer(myTurn));
        return new PendingResult<LoadMatchesResult>(new LoadMatchesResult(0, response));
    }

    /** Applies a change by the client's player to a match; the match as the player sees it after. */
    private static TurnBasedMatch change(GoogleApiClient client, String matchId, int[] code, Change change) {
        GameServer server = GameServer.of(client);
        Player player = server.player(client);
        TurnBasedMatch match = matchId == null ? null : server.matches.get(matchId);
        Participant me = match == null || player == null ? null : match.seat(player.b());
        code[0] = player == null ? GameServer.NOT_CONNECTED : match == null ? GameServer.NOT_FOUND
                : me == null ? GameServer.PARTICIPANT_STATE : change.apply(server, match, me);
        return match == null || player == null ? null : match.view(player.b());
    }

    private static void tellMatch(GameServer server, TurnBasedMatch match, Participant to) {
        final TurnBasedMatch view = match.view(to.j().b());
        server.tell(server.matchListeners, to.j().b(), new GameServer.Event<OnTurnBasedMatchUpdateReceivedListener>() {
            @Override
            public void to(OnTurnBasedMatchUpdateReceivedListener listener) {
                listener.onTurnBasedMatchReceived(view);
            }
        });
    }
}
