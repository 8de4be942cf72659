/*
 * Gives row-by-row access to person records held in a DataHolder. The constructor reads the
 * holder's metadata flag once, and b(int) then either unparcels the row as a PersonEntity through
 * the helper in field b, or wraps the inherited holder and position in a new l.
 */
package com.google.android.gms.plus.a.a;

import com.google.android.gms.common.data.DataHolder;
import com.google.android.gms.plus.internal.model.people.PersonEntity;
import com.google.android.gms.plus.internal.model.people.l;

public final class k extends com.google.android.gms.common.data.a_2 {
    /**
     * Stays null when the metadata bundle is missing or the flag is false, which selects the l
     * path in b(int).
     */
    private final com.google.android.gms.common.data.j b;

    public k(DataHolder dataHolder) {
        super(dataHolder);
        // Rows hold parcelled entities only when the holder's metadata says so
        if (dataHolder.f() == null || !dataHolder.f().getBoolean("com.google.android.gms.plus.IsSafeParcelable", false)) {
            this.b = null;
        } else {
            this.b = new com.google.android.gms.common.data.j(dataHolder, PersonEntity.CREATOR);
        }
    }

    @Override
    public Object a(int i) {
        return b(i);
    }

    public a_2 b(int position) {
        // A new l is built on every call, so two reads of the same position give two separate
        // objects.
        return this.b != null ? (a_2) this.b.a(position) : new l(this.a, position);
    }
}
