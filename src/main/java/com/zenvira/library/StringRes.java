package com.zenvira.library;

import com.zenvira.compulsive.R;

/**
 * String resources that the library's services look up.
 */
public class StringRes {

	/** The launch activity's simple name (the app name, "Compulsive"). */
	public static final int LAUNCH_ACTIVITY = R.string.app_name;
}
