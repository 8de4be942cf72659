/*
 * Builds an ACTION_SEND intent aimed at one installed social app, through the single instance
 * returned by sharedHelper. setActivity must be called before either launch method, because every
 * step uses the stored context. Each launch method passes an ordered list of package prefixes to
 * createIntent. That method resolves the intent against installed activities and pins it to the
 * first match, or returns null so the launcher can report false.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.util.List;

public class ShareHelper {
	protected ShareHelper() {
	}

	public static final String TAG = "ShareHelper";

	private static ShareHelper mSharedHelper;
	private Context mContext;

	/**
	 * The outer loop walks the prefixes in array order and checks every resolved activity for each
	 * one, so an earlier prefix wins regardless of resolver order. The labelled block lets a match
	 * exit both loops at once.
	 */
	private Intent createIntent(String[] apps, String text, String filename) {
		Intent i = new Intent (android.content.Intent.ACTION_SEND);
		if (filename != null && filename.length() > 0) {
			// Assume a file needs to be shared, through the FileProvider with a read grant
			Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(filename));
			i.setType("*/*");
			i.putExtra(Intent.EXTRA_STREAM, uri);
			i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			// Assume a simple message needs to be shared
			i.setType("text/plain");			
		}
		if (text != null && text.length() > 0) {
			i.putExtra(Intent.EXTRA_TEXT, text);
		}
		
		boolean found = false;
		PackageManager pm = mContext.getPackageManager();
		// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
		// startActivity needs for an intent sent this way.
		List<ResolveInfo> acts = pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY);
		searching:
		{
			for (int x=0; x<apps.length; x++) {
				for (ResolveInfo rinfo : acts) {
					String p = rinfo.activityInfo.packageName;
					if (p != null && p.startsWith(apps[x])) {
						i.setPackage(p);
						found = true;
						break searching;
					}
				}
			}
		}
		
		// Returning null rather than the untargeted intent keeps callers from launching whatever
		// other app would handle it.
		if (!found) {
			i = null;
		}
		
		return i;
	}
	
	public boolean launchFacebook(String text, String filename) {
		boolean found=false;
		String[] apps = {"com.facebook.katana"};
		Intent i = createIntent(apps,(filename != null && filename.length() > 0)?null:text,filename);
		if (i != null) {
			found=true;
			if (filename != null && filename.length()>0) {
				i.setType("image/png");
			}
			mContext.startActivity(i);
		} else {
			Log.d(TAG, "Facebook App not found.");
		}
		return found;
	}
	
	public boolean launchTwitter(String text, String filename) {
		boolean found=false;
		String[] apps = {"com.twitter.android",
						 "com.handmark.tweetcaster",
						 "com.twidroid",
						 "com.seesmic",
						 "com.levelup.touiteur",
						 "com.hootsuite.droid",
						 };
		// Both text and file are passed, so a shared file can carry the text as a caption.
		Intent i = createIntent(apps,text,filename);
		if (i != null) {
			found=true;
			mContext.startActivity(i);
		} else {
			Log.d(TAG, "Twitter App not found.");
		}
		
		return found;
	}
	public void setActivity(Activity a) {
		// Stored as a Context and used for FileProvider, PackageManager lookups and startActivity.
		mContext = a;
	}
	/**
	 * Lazily creates the shared instance; synchronized so two first callers cannot each create
	 * one.
	 */
	public static synchronized ShareHelper sharedHelper() {
		if (mSharedHelper == null) {
			mSharedHelper = new ShareHelper();
		}
		return mSharedHelper;
	}
}
