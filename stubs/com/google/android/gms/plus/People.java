package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ValueResult;
import com.google.android.gms.games.GameServer;
import com.google.android.gms.games.Player;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google+'s People, over the game service's players (a person is a player: its id,
 * name and account picture): a(client) is the signed-in person (null when not connected),
 * a(client, id) loads the person with that id (an empty buffer when there is none).
 */
public class People {

    public static class LoadPeopleResult extends ValueResult<PersonBuffer> {
        LoadPeopleResult(int code, PersonBuffer people) {
            super(code, people);
        }
    }

    public Person a(GoogleApiClient client) {
        return person(GameServer.of(client).player(client));
    }

    public PendingResult<LoadPeopleResult> a(GoogleApiClient client, String personId) {
        GameServer server = GameServer.of(client);
        if (server.player(client) == null) {
            return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(GameServer.NOT_CONNECTED, null));
        }
        List<Person> people = new ArrayList<Person>();
        Player player = server.playerById(personId);
        if (player != null) {
            people.add(person(player));
        }
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult(0, new PersonBuffer(people)));
    }

    private static Person person(Player player) {
        return player == null ? null : new Person(player.b(), player.c(), player.photo);
    }
}
