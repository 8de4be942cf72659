package com.zenvira.library;

import com.zenvira.compulsive.R;

/**
 * Drawable resources that the library's services use.
 */
public class DrawableRes {

	/** The small icon of notifications. */
	public static final int SMALL_ICON = R.drawable.ic_notification;
}
