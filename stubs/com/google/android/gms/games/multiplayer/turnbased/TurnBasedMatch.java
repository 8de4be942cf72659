package com.google.android.gms.games.multiplayer.turnbased;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play games' TurnBasedMatch. The game service keeps one per match; what it
 * hands out is a copy as one player sees it at that moment (view). c() is the id, f() the match
 * status (0 auto-matching, 1 active, 2 complete, 4 cancelled), g() the viewer's turn status
 * (0 invited, 1 my turn, 2 their turn, 3 done), j() the participant who changed it last, n() its
 * data (null before the first turn), v() the participant ids, a_(id) a participant and a(playerId)
 * the player's participant id.
 */
public class TurnBasedMatch implements Parcelable {

    public static final int AUTO_MATCHING = 0;
    public static final int ACTIVE = 1;
    public static final int COMPLETE = 2;
    public static final int CANCELED = 4;

    private final String id;
    private String viewer;
    public final List<Participant> participants = new ArrayList<Participant>();
    public int status;
    public int autoMatchSlots;
    public byte[] data;
    public String pending;
    public String lastUpdater;

    public TurnBasedMatch(String id) {
        this.id = id;
    }

    /** The copy that the player viewerId is handed. */
    public TurnBasedMatch view(String viewerId) {
        TurnBasedMatch copy = new TurnBasedMatch(id);
        copy.viewer = viewerId;
        copy.status = status;
        copy.autoMatchSlots = autoMatchSlots;
        copy.data = data == null ? null : data.clone();
        copy.pending = pending;
        copy.lastUpdater = lastUpdater;
        for (Participant participant : participants) {
            copy.participants.add(new Participant(participant));
        }
        return copy;
    }

    /** Seats a player, in the next participant slot. */
    public Participant add(Player player, int participantStatus) {
        Participant participant = new Participant("p_" + (participants.size() + 1), player, participantStatus);
        participants.add(participant);
        return participant;
    }

    /** The player's seat, null when the player is not in the match. */
    public Participant seat(String playerId) {
        for (Participant participant : participants) {
            if (participant.j() != null && participant.j().b().equals(playerId)) {
                return participant;
            }
        }
        return null;
    }

    /** The invitation to this match, from its creator. */
    public Invitation invitation() {
        return new Invitation(id, new Participant(participants.get(0)));
    }

    public String c() {
        return id;
    }

    public int f() {
        return status;
    }

    public int g() {
        Participant me = seat(viewer);
        if (me == null || status == CANCELED) {
            return 3;
        }
        if (me.status == Participant.INVITED) {
            return 0;
        }
        if (status == COMPLETE) {
            return me.status == Participant.FINISHED ? 3 : 1;
        }
        return me.i().equals(pending) ? 1 : 2;
    }

    public String j() {
        return lastUpdater;
    }

    public byte[] n() {
        return data == null ? null : data.clone();
    }

    public ArrayList<String> v() {
        ArrayList<String> ids = new ArrayList<String>();
        for (Participant participant : participants) {
            ids.add(participant.i());
        }
        return ids;
    }

    public Participant a_(String participantId) {
        for (Participant participant : participants) {
            if (participant.i().equals(participantId)) {
                return participant;
            }
        }
        return null;
    }

    public String a(String playerId) {
        Participant participant = seat(playerId);
        if (participant == null) {
            throw new IllegalStateException("Player " + playerId + " is not in match " + id);
        }
        return participant.i();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(id);
        out.writeString(viewer);
        out.writeInt(status);
        out.writeInt(autoMatchSlots);
        out.writeByteArray(data);
        out.writeString(pending);
        out.writeString(lastUpdater);
        out.writeSerializable(new ArrayList<Participant>(participants));
    }

    public static final Creator<TurnBasedMatch> CREATOR = new Creator<TurnBasedMatch>() {
        @Override
        @SuppressWarnings("unchecked")
        public TurnBasedMatch createFromParcel(Parcel in) {
            TurnBasedMatch match = new TurnBasedMatch(in.readString());
            match.viewer = in.readString();
            match.status = in.readInt();
            match.autoMatchSlots = in.readInt();
            match.data = in.createByteArray();
            match.pending = in.readString();
            match.lastUpdater = in.readString();
            match.participants.addAll((ArrayList<Participant>) in.readSerializable());
            return match;
        }

        @Override
        public TurnBasedMatch[] newArray(int size) {
            return new TurnBasedMatch[size];
        }
    };
}
