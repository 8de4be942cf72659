/*
 * Builds the plus client h for the api layer. The generic a(...) casts the options object to f and
 * hands off to the typed overload. That overload fills a PlusSession from the calling package, the
 * client strings, the option values and this app's package name. a() returns the fixed value 2.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.s;
import com.google.android.gms.common.api.t;
import com.google.android.gms.common.internal.am;
import com.google.android.gms.plus.internal.PlusCommonExtras;
import com.google.android.gms.plus.internal.PlusSession;

final class e extends com.google.android.gms.common.api.g {
    @Override
    public int a() {
        return 2;
    }

    @Override
    public com.google.android.gms.common.api.k a(Context ctx, Looper looper, am cISession, Object appOptions, s listener, t exceptions) {
        // A non-null options object that is not an f throws ClassCastException at this cast.
        return a(ctx, looper, cISession, (f) appOptions, listener, exceptions);
    }

    public com.google.android.gms.plus.internal.h a(Context ctx, Looper looper, am cISession, f appOptions, s listener, t exceptions) {
        // Fall back to default options when none were supplied
        if (appOptions == null) {
            appOptions = new f();
        }
        String callingPackage = cISession.b().name;
        String[] clientStrings = com.google.android.gms.common.util.t.a(cISession.e());
        // The zero-length array argument lets toArray allocate an array of the right size, so an
        // empty b gives an empty array.
        String[] values = (String[]) appOptions.b.toArray(new String[0]);
        // This app's package name fills both package slots.
        return new com.google.android.gms.plus.internal.h(ctx, looper, cISession, new PlusSession(callingPackage, clientStrings, values, new String[0], ctx.getPackageName(), ctx.getPackageName(), null, new PlusCommonExtras()), listener, exceptions);
    }
}
