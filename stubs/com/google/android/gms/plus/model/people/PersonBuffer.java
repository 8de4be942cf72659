package com.google.android.gms.plus.model.people;

import com.google.android.gms.common.data.DataBuffer;

import java.util.List;

/** Stand-in for Google+'s PersonBuffer: the people a load gave. */
public class PersonBuffer extends DataBuffer<Person> {

    public PersonBuffer(List<Person> people) {
        super(people);
    }
}
