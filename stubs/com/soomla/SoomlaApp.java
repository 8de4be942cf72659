package com.soomla;

import android.app.Application;

/**
 * Stand-in for the billing library's Application base class; the billing library itself is not
 * part of this project.
 */
public class SoomlaApp extends Application {
}
