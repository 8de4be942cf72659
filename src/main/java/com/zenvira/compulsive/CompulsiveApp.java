/*
 * Application subclass that runs AppSetup initialization with itself once the superclass has
 * attached the base context.
 */
package com.zenvira.compulsive;

import setup.AppSetup;

import android.content.Context;

import com.soomla.SoomlaApp;

public class CompulsiveApp extends SoomlaApp {

    public static final String TAG = "CompulsiveApp";

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        AppSetup.init(this);
    }

}
