/*
 * Connects a cocos2d-x game's native code to Android services. Native code calls the static
 * methods, which reach the single live activity through mContext. They also reach plugin objects
 * (sound mixer, downloader, GPS tracker, game services, analytics tracker) that initApp creates
 * from a comma-separated parameter string. onCreate first parses the defines returned by the
 * native getDefines into mParams, and most static methods return empty, zero or false while
 * mContext or the plugin they need is null. Work that touches views or starts activities is posted
 * to the UI thread, and media buttons, media-session callbacks and audio-focus changes flow the
 * other way into the native handleRemote methods. Ad, tracking and game-service hooks are no-op
 * instance methods that subclasses override.
 */
package com.zenvira.library;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Toast;

import com.facebook.widget.LikeView;
import com.google.android.gms.analytics.e;
import com.google.android.gms.analytics.f;
import com.google.android.gms.analytics.h;
import com.google.android.gms.analytics.k;
import com.google.android.gms.analytics.l;
import com.google.android.gms.analytics.m;
import com.google.android.gms.analytics.p;
import com.google.android.gms.c.g;
import com.google.android.gms.common.api.ResultCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity is its own audio focus listener. requestAudioFocus and releaseAudioFocus pass
 * mContext as the listener, so focus changes for the music stream arrive in onAudioFocusChange on
 * this instance.
 */
public class CoreActivity extends Cocos2dxActivity implements AudioManager.OnAudioFocusChangeListener {

	static final String TAG = CoreActivity.class.getSimpleName();
	/**
	 * Set from the statusBar key in onCreate. While it is true, immersive mode is reapplied in
	 * onCreate, onResume, onActivityResult, on volume key presses and whenever the window regains
	 * focus.
	 */
	protected static boolean fullscreen = true;
	/**
	 * The live activity, set at the very start of onCreate and cleared at the end of onDestroy.
	 * Static methods called from native code reach the instance through it, so most of them return
	 * early while it is null.
	 */
	public static CoreActivity mContext = null;
	/**
	 * Holds the defines parsed in onCreate and the parameters parsed in initApp; a later entry
	 * with the same key replaces the earlier one. Keys given without a value map to the empty
	 * string, so presence is tested with containsKey or a non-null get rather than by value.
	 */
	public static Map mParams = new HashMap();

	/**
	 * Created by registerRemoteControls and set back to null by unregisterRemoteControls.
	 * setMediaInfo, setMediaStatePlaying and updateMediaNotification leave the session and
	 * notification alone while it is null.
	 */
	private static MediaSessionHelper mediaSessionHelper = null;

	/**
	 * This field and the two below are created by initApp's init methods and set to null in
	 * onDestroy. Their wrapper methods return 0, false or empty while they are null.
	 */
	private static SoundMixer soundMixer = null;
	private static Downloader downloader = null;
	static GPSTracker gpsTracker = null;
	/**
	 * Created by initGameServices and, unlike the three plugins above, not cleared in onDestroy.
	 */
	protected static GameServices gameServices = null;
	private static String mAnalyticsId;
	/**
	 * Stays null until initAnalytics runs, and every sendGA method returns early while it is null.
	 */
	private static p mGATracker;
	static LikeView fbLikeButton = null;

	/**
	 * Overlay created in onCreate. showFBLikeButton returns early until it exists.
	 */
	static AbsoluteLayout mAccessoryViewContainer = null;

	/**
	 * Holds the hashed device ID. It is empty until the first getDeviceID call, which fills it,
	 * and every later call in the process returns that value.
	 */
	private static String myID = "";
	/**
	 * Next alarm request code for this process. It starts at 1 in every process and is not read
	 * back from the preferences; addNotification only stores the larger of it and the saved value,
	 * so the saved high mark never goes down.
	 */
	private static int notificationID = 1;
	/**
	 * Fixed ID of the single media notification, so updateMediaNotification replaces it in place
	 * and removeMediaNotification cancels it.
	 */
	public static final int MEDIA_NOTIFICATION_ID = 100;

	/**
	 * Set on a transient focus loss only when sounds were playing, and cleared when focus is
	 * gained. Only audio that the loss interrupted is resumed.
	 */
	private static boolean mMediaInterrupted = false;

	// Constructor
	public CoreActivity() {
		super();
	}

	/**
	 * When the interstitial key is present this starts loading an interstitial. The load itself
	 * comes from a subclass override of _loadAdInterstitial, since the base version does nothing.
	 */
	public static void activateApp() {
		Log.d(TAG, "Java::activateApp");

		// Show ad if requested
		if (mParams.containsKey("interstitial")) {
			loadAdInterstitial();
		}
	}

	/**
	 * Empty on this platform, like addAppStoreProduct, requestAppStoreInfo and showMoreApps. The
	 * isAppStore queries always return false.
	 */
	public static void cacheMoreApps() {
	}

	public static void addAppStoreProduct(String productID) {
	}

	/**
	 * Schedules a local notification as a one-shot wake-up alarm. The alarm broadcasts the
	 * package's NOTIFICATION action and carries the ID, message, sound, delay and app name as
	 * extras. Nothing is scheduled without an activity or an alarm service.
	 */
	static void addNotification(String message, String sound, int seconds) {
		if (mContext != null) {
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			if (alarmManager == null) {
				Log.e(TAG, "Failed to find AlarmManager");
				return;
			}

			Log.d(TAG, "Java::addNotification id=" + CoreActivity.notificationID + " seconds=" + seconds + " message=" + message + " sound=" + sound);

			// removeNotifications builds an intent with this same action. A PendingIntent is
			// matched by its intent's action and its request code, not by its extras, so that
			// rebuilt intent finds this one.
			Intent intent = new Intent(mContext.getPackageName() + ".NOTIFICATION");
			intent.putExtra("notificationID", CoreActivity.notificationID);
			intent.putExtra("message", message);
			intent.putExtra("sound", sound);
			intent.putExtra("seconds", seconds);
			intent.putExtra("appName", getAppName());

			// The notification's ID is its request code, so each one keeps its own PendingIntent and
			// alarm. The next ID to hand out is kept in the preferences, so removeNotifications
			// can cancel all IDs below it, also in a later process.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, CoreActivity.notificationID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			// The counter advances only after the PendingIntent is made, so this alarm keeps the
			// old ID. Example: the first call uses ID 1 and stores 2, and removeNotifications then
			// cancels ID 1.
			CoreActivity.notificationID++;
			SharedPreferences prefs = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE);
			prefs.edit().putInt("notificationID", Math.max(CoreActivity.notificationID, prefs.getInt("notificationID", 1))).apply();
			// Delay example: seconds = 90 gives now + 90000 ms. The product is computed in long.
			long futureInMillis = System.currentTimeMillis() + seconds * 1000L;
			// RTC_WAKEUP counts in wall-clock time and wakes the device. A zero or negative delay
			// gives a time already past, and such an alarm fires right away.
			alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);
		}
	}

	/**
	 * The game-service wrappers in this class share one pattern: they look the service up by name,
	 * and they do nothing or answer false, zero or empty when there is no activity, no
	 * GameServices or no service under that name.
	 */
	public static boolean canGameAward(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.canAward();
		} else {
			return false;
		}
	}

	public static boolean canGameMatch(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}
		Log.d(TAG, "Java::canGameMatch - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.canMatch();
		} else {
			return false;
		}
	}

	public static boolean canGameMessage(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.canMessage();
		} else {
			return false;
		}
	}

	public static boolean canInvite(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}
		Log.d(TAG, "Java::canInvite - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.canInvite();
		} else {
			return false;
		}
	}

	/**
	 * Like the other downloader wrappers, this does nothing until initApp has created the
	 * downloader, and nothing again after onDestroy has dropped it.
	 */
	public static void cleanupCookies() {
		if (downloader != null) {
			downloader.cleanupCookies();
		}
	}

	/**
	 * Answers empty until the result callback in initGTagManager has stored a holder. That never
	 * happens when the tagManager key is absent or the default container resource is missing.
	 */
	public static String containerStringForKey(String key) {
		if (mContext == null) {
			return "";
		} else if (ContainerHolderSingleton.getContainerHolder() == null) {
			Log.e(TAG, "Java::containerStringForKey - container holder is null");
			return "";
		} else {
			Log.d(TAG, "Java::containerStringForKey - " + key);
			return ContainerHolderSingleton.getContainerHolder().c().b(key);
		}
	}

	// Copies a file into the app's public data folder and returns the new path,
	// or the original path when the copy cannot be made
	public static String copyFileToPublic(String path) {
		if (mContext == null || path == null || path == "") {
			return "";
		}

		// Without the storage write permission the caller gets the original path back. sendMail
		// and the share methods then attach the private file as is.
		if (mContext.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "Unable to copy file to public directory: Need permission " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return path;
		}

		// The file name is the text after the last slash: '/x/files/shot.png' gives 'shot.png'.
		// split drops trailing empty strings, so 'a/b/' gives 'b'.
		String[] parts = path.split("/");
		String fileName = parts[parts.length - 1];
		File externalStorage = Environment.getExternalStorageDirectory();
		if (externalStorage.exists() && externalStorage.canWrite()) {
			// The copy goes into Android/data/<package>/ on external storage. That is the same
			// folder createAppDataDirectory prepares with its .nomedia file.
			String publicPath = externalStorage.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + mContext.getPackageName() + File.separator;
			File publicDir = new File(publicPath);
			// If the folder exists but cannot be written, control falls to mkdirs. mkdirs returns
			// false for an existing folder, so the original path is kept.
			if (publicDir.exists() && publicDir.canWrite()) {
				// performCopy returns the source path when it fails, so path only changes when the
				// copy succeeds.
				path = performCopy(path, publicPath + fileName);
			} else if (publicDir.mkdirs() && publicDir.canWrite()) {
				path = performCopy(path, publicPath + fileName);
			}
		}
		return path;
	}

	/**
	 * Wraps the share intent in a system chooser titled for sharing. Returns null when there is no
	 * activity, and startActivity in shareMessage then throws into that method's catch.
	 */
	public static Intent createCustomChooser(Intent sendIntent, String url) {
		if (mContext == null) {
			return null;
		}

		return Intent.createChooser(sendIntent, "Share to:");
	}

	/**
	 * Logging entry points for native code. This one and i, e, v and w below each pass the tag and
	 * message to Log at the level their name gives.
	 */
	public static void d(String tag, String message) {
		Log.d(tag, message);
	}

	public static void deleteGameTurnNotification(String name) {
		if (mContext == null || gameServices == null) {
			return;
		}
		Log.d(TAG, "Java::deleteGameTurnNotification - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.deleteTurnNotification();
		}
	}

	/**
	 * Implemented in the game's native library and bound when that library is loaded; calling it
	 * before then throws UnsatisfiedLinkError.
	 */
	public static native void dispatchCustomEvent(String data);

	public static native void dispatchPushNotification(String data);

	public static void e(String tag, String message) {
		Log.e(tag, message);
	}

	/**
	 * The path is used exactly as given; a relative path is resolved against the process working
	 * directory.
	 */
	public static boolean fileExists(String path) {
		Log.d(TAG, "Java::fileExists for path: " + path);
		File file = new File(path);
		return file.exists();
	}

	public static void findGameMatch(String name) {
		if (mContext == null || gameServices == null) {
			return;
		}
		Log.d(TAG, "Java::findGameMatch - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.findMatch();
		}
	}

	/**
	 * Returns 0 unless a subclass overrides _getAdHeight.
	 */
	public static float getAdHeight() {
		if (mContext == null) {
			return 0;
		} else {
			return mContext._getAdHeight();
		}
	}

	/**
	 * Resolves the app label through its resource ID. Any exception, including the one thrown when
	 * the label has no resource ID, leaves the result empty.
	 */
	public static String getAppName() {
		if (mContext == null) {
			return "";
		} else {
			String appName = "";
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				appName = mContext.getString(pInfo.applicationInfo.labelRes);
			} catch (Exception e) {
			}
			return appName;
		}
	}

	/**
	 * Returns versionName from the package info, or empty when the lookup throws.
	 */
	public static String getAppVersion() {
		if (mContext == null) {
			return "";
		} else {
			String appVersion = "";
			try {
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				appVersion = pInfo.versionName;
			} catch (Exception e) {
			}
			return appVersion;
		}
	}

	/**
	 * The trailing separator lets native code append a file name directly; getWritePath below does
	 * the same for the files folder.
	 */
	public static String getCachePath() {
		if (mContext == null) {
			return "";
		} else {
			File cacheDir = mContext.getCacheDir();
			if (cacheDir == null) {
				return "";
			} else {
				return cacheDir.getAbsolutePath() + File.separatorChar;
			}
		}
	}

	/**
	 * Returns the launch URI only once. The data and action are cleared after reading, so the next
	 * call returns empty until onNewIntent installs a new intent with data.
	 */
	public static String getCustomURLData() {
		if (mContext != null && mContext.getIntent() != null && mContext.getIntent().getData() != null) {
			String data = mContext.getIntent().getDataString();

			// Clearing here is what makes the read one-shot. Without it the same link would be
			// returned on every call.
			mContext.getIntent().setData(null);
			mContext.getIntent().setAction("");

			return data;
		}
		return "";
	}

	/**
	 * Returns comma-separated key or key=value defines from native code. onCreate parses them
	 * before it reads any other setting.
	 */
	public static native String getDefines();

	/**
	 * Builds an MD5 hex digest of the secure Android ID, the Wi-Fi MAC address text and the build
	 * fields, then caches it in myID. The leading '' + turns a null part into the text 'null'
	 * instead of throwing.
	 */
	public static String getDeviceID() {
		String myDeviceID;
		if (myID.length() > 0) {
			myDeviceID = myID;
		} else {
			String deviceId = "" + Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
			String macAddress = "" + ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
			// The exact fields, their order and the separators all feed the hash, including
			// CPU_ABI directly followed by DEVICE. Editing this line changes the ID of every
			// device.
			String miscId = Build.BOARD + "-" + Build.BRAND + "-" + Build.CPU_ABI + Build.DEVICE + "-" + Build.DISPLAY + "-" + Build.HOST + "-" + Build.ID + "-" + Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.TAGS + "-" + Build.TYPE + "-" + Build.USER;
			String hashedID = getMd5(deviceId + macAddress + miscId);
			Log.d(TAG, "Java::getDeviceID hashed=" + hashedID);
			myID = hashedID;
			myDeviceID = myID;
		}
		return myDeviceID;
	}

	/**
	 * Hashes the string's bytes in the platform default charset and writes each digest byte as two
	 * lowercase hex digits, so the result is 32 characters. It returns empty if the MD5 digest
	 * cannot be created.
	 */
	private static final String getMd5(String inputMsg) {
		String hashedStr = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(inputMsg.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i = 0; i < messageDigest.length; i++)
			{
				// Masking with 0xFF maps a negative byte into 0 to 255. Example: -1 becomes 255
				// and prints 'ff' instead of 'ffffffff'.
				String tmp = Integer.toHexString(0xFF & messageDigest[i]);
				// Single digits get a leading zero, so 0x0a prints '0a' and each byte takes
				// exactly two characters.
				while (tmp.length() < 2)
					tmp = "0" + tmp;

				hexString.append(tmp);
			}
			hashedStr = hexString.toString();
		} catch (Exception ex) {
			Log.e(TAG, "MD5 is not available for hashing");
		}
		return hashedStr;
	}

	public static String getDeviceModel() {
		String model = "";
		try {
			model = Build.MODEL;
		} catch (Exception e) {
		}
		return model;
	}

	public static String getDeviceVersion() {
		String version = "";
		try {
			version = Build.VERSION.RELEASE;
		} catch (Exception e) {
		}
		return version;
	}

	public static String getDownloads() {
		return downloader == null ? "" : downloader.getDownloads();
	}

	public static String getGameMatch(String name) {
		if (mContext == null || gameServices == null) {
			return "";
		}
		Log.d(TAG, "Java::getGameMatch - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getMatch();
		} else {
			return "";
		}
	}

	public static int getGameMatchCount(String name) {
		if (mContext == null || gameServices == null) {
			return 0;
		}
		Log.d(TAG, "Java::getGameMatchCount - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getMatchCount();
		} else {
			return 0;
		}
	}

	public static String getGameNotificationId(String name) {
		if (mContext == null || gameServices == null) {
			return "";
		}
		Log.d(TAG, "Java::getNotificationId - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getNotificationId();
		} else {
			return "";
		}
	}

	public static String getGameScores(String name, String leaderboard) {
		if (mContext == null || gameServices == null) {
			return "";
		}
		Log.d(TAG, "Java::getGameScores - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getScores(leaderboard);
		} else {
			return "";
		}
	}

	public static String getGameTurnDescription(String name) {
		if (mContext == null || gameServices == null) {
			return "";
		}
		Log.d(TAG, "Java::getGameTurnDescription - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getTurnDescription();
		} else {
			return "";
		}
	}

	public static String getGameUser(String name) {
		if (mContext == null || gameServices == null) {
			return "";
		}
		Log.d(TAG, "Java::getGameUser - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getUser();
		} else {
			return "";
		}
	}

	public static String getGameUserId(String name) {
		if (mContext == null || gameServices == null) {
			return "";
		}
		Log.d(TAG, "Java::getGameUserId - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.getUserId();
		} else {
			return "";
		}
	}

	public static int getHeightInPixels() {
		if (mContext == null)
			return 0;
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Collects system UI flags by API level. setImmersiveMode only calls this on API 19 and above,
	 * so in practice all three groups are set.
	 */
	@SuppressLint("NewApi")
	private int getImmersiveUiFlags() {

		int flags = 0;

		// 14 : Hide the Navigation bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			flags |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}

		// 16 : Go fullscreen, and hide the status bar
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			flags |= View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
		}

		// 19 : Keep the bars hidden in sticky immersive mode
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}

		return flags;
	}

	/**
	 * Returns the shared Pictures folder with a trailing separator and creates it when needed.
	 * Returns empty when external storage or the folder cannot be written.
	 */
	public static String getPublicSavePath() {
		File externalStorage = Environment.getExternalStorageDirectory();
		if (externalStorage.exists() && externalStorage.canWrite()) {
			File photoPath = new File(externalStorage.getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES + File.separator);
			if (photoPath.exists() && photoPath.canWrite()) {
				return photoPath.getAbsolutePath() + File.separator;
			} else {
				if (photoPath.mkdirs() && photoPath.canWrite()) {
					return photoPath.getAbsolutePath() + File.separator;
				}
			}
		}
		return "";
	}

	/**
	 * Density factor: 2.0 means one dp is two pixels. Returns 0 without an activity.
	 */
	public static float getScale() {
		if (mContext == null)
			return 0.0f;
		return mContext.getResources().getDisplayMetrics().density;
	}

	/**
	 * The sound wrappers return 0, 0.0 or empty until initApp creates the mixer for the soundmixer
	 * key.
	 */
	public static float getSoundDuration(String key) {
		return soundMixer == null ? 0.0f : soundMixer.getSoundDuration(key);
	}

	public static float getSoundPos(String key) {
		return soundMixer == null ? 0.0f : soundMixer.getSoundPos(key);
	}

	public static int getSoundStatus(String key) {
		return soundMixer == null ? 0 : soundMixer.getSoundStatus(key);
	}

	public static String getSounds() {
		return soundMixer == null ? "" : soundMixer.getSounds();
	}

	public static int getWidthInPixels() {
		if (mContext == null)
			return 0;
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}

	public static String getWritePath() {
		if (mContext == null) {
			return "";
		} else {
			File fileDir = mContext.getFilesDir();
			if (fileDir == null) {
				return "";
			} else {
				return fileDir.getAbsolutePath() + File.separatorChar;
			}
		}
	}

	/**
	 * Takes a command. 'device' returns 1 or 0 for location hardware, 'get' returns the tracker's
	 * distance and 'reset' resets the tracker. Any other command is posted to the UI thread and
	 * the method returns 0 at once, so the result of start or stop never reaches the caller.
	 */
	public static float gps(String name) {
		final String command = name;
		float result = 0.0f;

		// Check for available device hardware
		if (command.equals("device")) {
			boolean gpsAvailable = mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION);

			if (gpsAvailable) {
				Log.d(TAG, "Java::gps device available");
			} else {
				Log.d(TAG, "Java::gps device NOT available");
			}

			return gpsAvailable ? 1.0f : 0.0f;
		}
		// Check for valid GPS location
		else if (command.equals("get")) {
			// -1 marks that no tracker exists yet.
			return gpsTracker == null ? -1.0f : gpsTracker.getDistance();
		}
		// Check for reset
		else if (command.equals("reset")) {
			Log.d(TAG, "Java::gps " + command);
			if (gpsTracker != null) {
				gpsTracker.reset();
			}
		}
		// Handle on/off queries on ui thread
		else {
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {

					try {
						// Start GPS Service
						if (command.equals("start")) {
							Log.d(TAG, "Java::gps " + command);
							if (gpsTracker == null) {
								// Created on demand, so start also works when the gps key never
								// made initGPS run.
								gpsTracker = new GPSTracker(mContext);
							}

							boolean needPermission = false;

							// Runtime permission prompts exist only from API 23. Below that the
							// install-time grant is enough, so the tracker starts directly.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
								needPermission = true;
							}

							if (needPermission && !PermissionUtils.hasPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
								Log.d(TAG, "Java::gps start requesting gps permissions");
								// This branch only asks for the permission and does not start the
								// tracker.
								PermissionUtils.requestPermission(mContext, android.Manifest.permission.ACCESS_FINE_LOCATION, PermissionUtils.GENERIC_REQUEST, 0, 0);
							} else {
								gpsTracker.start();

								// check if GPS enabled
								if (!gpsTracker.canGetLocation()) {
									gpsTracker.showSettingsAlert();
								}
							}

						}
						// Stop GPS Service
						else if (command.equals("stop")) {
							Log.d(TAG, "Java::gps " + command);
							if (gpsTracker != null) {
								gpsTracker.stop();
							}
						}
					} catch (Exception e) {
						Log.e(TAG, "Java::Exception gps " + e.getMessage());
						Toast.makeText(CoreActivity.mContext, "GPS Error: " + e.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		return result;
	}

	// Methods implemented by cpp
	public static native void handleRemoteNextEvent();
	/**
	 * These handlers and handleRemoteNextEvent above are called from the media session listener,
	 * from RemoteControlReceiver and from onAudioFocusChange.
	 */
	public static native void handleRemotePauseEvent();
	public static native void handleRemotePlayEvent();
	public static native void handleRemotePrevEvent();
	public static native void handleRemoteStopEvent();
	public static native void handleRemoteToggleEvent();

	/**
	 * The ad queries and commands here pass through to the protected hooks near the end of the
	 * class. Without a subclass they return false or 0, or do nothing.
	 */
	public static boolean haveAdInterstitial() {
		if (mContext == null) {
			return false;
		} else {
			return mContext._haveAdInterstitial();
		}
	}

	public static boolean haveGameMatch(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}
		Log.d(TAG, "Java::haveGameMatch - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.haveMatch();
		} else {
			return false;
		}
	}

	public static boolean haveGameTurnNotification(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.haveTurnNotification();
		} else {
			return false;
		}
	}

	public static boolean haveRewardedAdInterstitial() {
		if (mContext == null) {
			return false;
		} else {
			return mContext._haveRewardedAdInterstitial();
		}
	}

	public static void hideAdBanner() {
		if (mContext != null) {
			mContext._hideAdBanner();
		}
	}

	/**
	 * Hides the button rather than removing it, so showFBLikeButton can reuse the same view and
	 * only move it and make it visible again.
	 */
	public static void hideFBLikeButton() {
		Log.d(TAG, "Java::hideFBLikeButton");

		if (mContext == null || fbLikeButton == null) {
			return;
		}

		// Ensure we are executing on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {

				try {
					fbLikeButton.setVisibility(View.GONE);
				} catch (Exception e) {
					Log.e(TAG, "Java::Exception hiding facebook button " + e.getMessage());
				}
			}
		});

	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void initAdInterstitial(String adUnit) {
		if (mContext != null) {
			mContext._initAdInterstitial(adUnit);
		}
	}

	/**
	 * Stores the ID and builds the tracker that the sendGA methods use. Without an activity
	 * nothing happens and mGATracker stays null.
	 */
	protected static void initAnalytics(String id) {
		if (mContext != null) {
			Log.d(TAG, "Java::initAnalytics - id:" + id);
			mAnalyticsId = id;

			// Instantiates a Tracker.
			mGATracker = f.a(CoreActivity.mContext).a(mAnalyticsId);

			// Enabled when ads are in use
			if (mParams.containsKey("ads")) {
				mGATracker.a(true);
			}

			// Enable automated exception tracking
			Thread.setDefaultUncaughtExceptionHandler(new e(mGATracker, Thread.getDefaultUncaughtExceptionHandler(), mContext));
		}
	}

	/**
	 * Parses the parameters into mParams on top of the defines, then creates each plugin whose key
	 * is present, in a fixed order. The first exception skips the remaining steps and returns
	 * false; plugins created before it stay in place.
	 */
	public static boolean initApp(String params) {
		Log.d(TAG, "Java::initApp - " + params);

		// Store params
		parseParams(params);

		// Check for SDK features
		try {

			// Sound mixer plugin
			if (mParams.get("soundmixer") != null) {
				initSoundMixer();
			}

			// Downloader plugin
			if (mParams.get("downloader") != null) {
				initDownloader();
			}

			// GPS plugin
			if (mParams.get("gps") != null) {
				initGPS();
			}

			// GameServices plugin
			if (mParams.get("gameservices") != null) {
				initGameServices();
			}

			// SocialPhotos plugin
			if (mParams.get("facebook") != null || mParams.get("gplus") != null) {
				initSocialPhotos();
			}

			// Tracking plugin
			if (mParams.get("tracking") != null) {
				initTracking();
			}

			// GoogleAnalytics plugin
			if (mParams.get("analytics") != null) {
				// When analyticsId is absent, null is passed on as the ID.
				initAnalytics((String) mParams.get("analyticsId"));
			}

			// Disable screen lock
			if (mParams.get("screenlockDisabled") != null) {
				Log.d(TAG, "Disabling screen lock");
				// While this window is shown, the lock screen is dismissed if it has no secure
				// lock.
				mContext.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
			}

		} catch (Exception e) {
			Log.e(TAG, "Java::initApp failed - " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Each call replaces any earlier downloader with a new one.
	 */
	protected static void initDownloader() {
		if (mContext != null) {
			Log.d(TAG, "Java::initDownloader");
			downloader = new Downloader(mContext);
		}
	}

	/**
	 * Reads mParams as it stands during onCreate, so only keys present by then count, such as the
	 * defines parsed just before.
	 */
	private void initFacebook(Bundle savedInstanceState) {
		if (mContext != null && CoreActivity.mParams.get("facebook") != null) {

			String appId = (String) CoreActivity.mParams.get("facebookId");
			if (appId != null && appId.length() > 0) {
				Log.d(TAG, "Java::initFacebook appID=" + appId);
				FacebookHelper.setup(appId, mContext);
				FacebookHelper.sharedHelper().onCreate(savedInstanceState);
			} else {
				Log.e(TAG, "Java::initFacebook app id not specified in params");
			}
		}
	}

	protected static void initGPS() {
		if (mContext != null) {
			Log.d(TAG, "Java::initGPS");
			gpsTracker = new GPSTracker(mContext);
		}
	}

	/**
	 * When appStoreUrl is absent, storeUrl is set to null.
	 */
	private void initGPlus() {
		if (mContext != null && CoreActivity.mParams.get("gplus") != null) {
			GPlusHelper.storeUrl = (String) CoreActivity.mParams.get("appStoreUrl");
			GPlusHelper.sharedHelper().setup(this);
		}
	}

	/**
	 * Runs during onCreate and needs both the tagManager key and the gtm_default_container raw
	 * resource.
	 */
	private void initGTagManager() {
		if (mContext != null && CoreActivity.mParams.get("tagManager") != null) {
			String containerId = (String) CoreActivity.mParams.get("tagManagerID");
			Log.d(TAG, "Java::initGTagManager id=" + containerId);
			com.google.android.gms.c.p tagManager = com.google.android.gms.c.p.a(this);
			tagManager.a(true);
			// getIdentifier looks the resource up by name at run time and returns 0 when the
			// package has no such resource. In that case no container load starts.
			int defaultContainerResId = mContext.getResources().getIdentifier("gtm_default_container", "raw", mContext.getPackageName());
			if (defaultContainerResId != 0) {
				// The callback stores the holder before the check that logs a loading failure, so
				// containerStringForKey uses the holder either way.
				tagManager.a(containerId, defaultContainerResId).a(new ResultCallback<g>() {
					@Override
					public void onResult(g containerHolder) {

						ContainerHolderSingleton.setContainerHolder(containerHolder);
						containerHolder.c();

						if (!containerHolder.b().e()) {
							Log.e(TAG, "Java::setResultCallback - failure loading container");
						}

					}
				}, 2, TimeUnit.SECONDS);
			} else {
				Log.e(TAG, "Java::initGTagManager - invalid itemID");
			}
		}
	}

	/**
	 * Creates GameServices, applies an optional match protocol version, then runs the subclass
	 * hook, which can rely on both.
	 */
	protected static void initGameServices() {

		if (mContext != null) {
			Log.d(TAG, "Java::initGameServices");
			gameServices = new GameServices(mContext);

			// Check for protocol level specified in params
			if (mParams.containsKey("gameMatchProtocol")) {
				// parseInt throws on a value that is not numeric. Inside initApp that ends setup
				// early and makes it return false.
				GPlusHelper.setProtocolVersion(Integer.parseInt((String) mParams.get("gameMatchProtocol")));
			}

			// Call game services init for current context
			mContext._initGameServices();
		}
	}

	static public void initIAP() {
	}

	/**
	 * Tells Log.init whether the log key is present. onCreate runs it before its other init steps.
	 */
	private void initLog() {
		if (mContext != null) {
			Log.init(mContext, CoreActivity.mParams.get("log") != null);
		}
	}

	/**
	 * Picks sizes by key. 'small' gives 32 and 256, 'tablet' or 'large' gives 128 and 1024, and
	 * anything else gives 64 and 512. 'small' is checked first, so it wins when both are set.
	 */
	protected static void initSocialPhotos() {

		// Determine sizes
		if (mParams.containsKey("small")) {
			FacebookHelper.thumbnailSize = 32;
			FacebookHelper.photoSize = 256;

			GPlusHelper.thumbnailSize = 32;
			GPlusHelper.photoSize = 256;
		} else if (mParams.containsKey("tablet") || mParams.containsKey("large")) {
			FacebookHelper.thumbnailSize = 128;
			FacebookHelper.photoSize = 1024;

			GPlusHelper.thumbnailSize = 128;
			GPlusHelper.photoSize = 1024;
		} else {
			FacebookHelper.thumbnailSize = 64;
			FacebookHelper.photoSize = 512;

			GPlusHelper.thumbnailSize = 64;
			GPlusHelper.photoSize = 512;
		}
	}

	protected static void initSoundMixer() {
		if (mContext != null) {
			Log.d(TAG, "Java::initSoundMixer");
			soundMixer = new SoundMixer(mContext);
		}
	}

	/* Implementation other than no op provided by subclasses */
	public static void initTracking() {

		if (mContext != null) {
			mContext._initTracking();
		}
	}

	public static boolean isAdPaused() {
		if (mContext == null) {
			return false;
		} else {
			return mContext._isAdPaused();
		}
	}

	public static boolean isAppStoreAvailable() {
		return false;
	}

	public static boolean isAppStoreBusy() {
		return false;
	}

	public static boolean isAppStoreUpdated() {
		return false;
	}

	public static boolean isDownloadUpdated() {
		return downloader == null ? false : downloader.isDownloadUpdated();
	}

	public static boolean isDownloading() {
		return downloader == null ? false : downloader.isDownloading();
	}

	public static boolean isGameAuthenticated(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}

		Log.d(TAG, "Java::isGameAuthenticated - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.authenticated();
		} else {
			return false;
		}
	}

	public static boolean isGameAvailable(String name) {
		boolean available = false;

		if (mContext != null && gameServices != null) {

			GameServices.GameService service = gameServices.get(name);
			if (service != null) {
				available = service.available();
			}

			Log.d(TAG, "Java::isGameAvailable - " + name + " = " + available);

		}
		return available;
	}

	public static boolean isGameBusy(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}

		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			boolean busy = service.busy();
			if (busy) {
				Log.d(TAG, "Java::isGameBusy - YES");
			}
			return busy;
		} else {
			return false;
		}
	}

	public static boolean isGameUpdated(String name) {
		if (mContext == null || gameServices == null) {
			return false;
		}

		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			boolean updated = service.updated();
			if (updated) {
				Log.d(TAG, "Java::isGameUpdated - YES");
			}
			return updated;
		} else {
			return false;
		}
	}

	/**
	 * Any phone radio type counts, whether or not a SIM is present. Without an activity the answer
	 * is false.
	 */
	public static boolean isPhoneAvailable() {
		if (mContext != null) {
			TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			if (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Computes the physical diagonal from pixels divided by dots per inch on each axis, and 6
	 * inches or more counts as a tablet. Example: 1080 by 1920 at 420 dpi gives about 2.57 and
	 * 4.57 inches, a diagonal near 5.2, so the answer is false.
	 */
	public static boolean isTablet() {
		if (mContext == null) {
			return false;
		} else {
			DisplayMetrics dm = new DisplayMetrics();
			mContext.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// An int divided by the float dpi is computed in floating point, so partial inches are
			// kept.
			float y = dm.heightPixels / dm.ydpi;
			float x = dm.widthPixels / dm.xdpi;
			double screenInches = Math.sqrt(x * x + y * y);

			if (screenInches >= 6) {
				Log.d(TAG, "Java::isTablet - inches: " + screenInches + " = true");
				return true;
			} else {
				Log.d(TAG, "Java::isTablet - inches: " + screenInches + " = false");
				return false;
			}
		}
	}

	public static void loadAdInterstitial() {
		if (mContext != null) {
			mContext._loadAdInterstitial();
		}
	}

	public static void loadRewardedAdInterstitial() {
		if (mContext != null) {
			mContext._loadRewardedAdInterstitial();
		}
	}

	public static void loginGame(String name, boolean showLogin) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::loginGame - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.login(showLogin);
		}
	}

	public static void logoffGame(String name, boolean forceLogoff) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::logoffGame - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.logoff(forceLogoff);
		}
	}

	public static void newGameMatch(String name) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::newGameMatch - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.newMatch();
		}
	}

	/**
	 * Opens this app's system details page in a new task that is kept out of the back stack
	 * history and the recents list.
	 */
	static void openAppSettings() {
		if (mContext != null) {
			Log.d(TAG, "Java::openAppSettings");
			Intent settingsIntent = new Intent();
			settingsIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			settingsIntent.addCategory(Intent.CATEGORY_DEFAULT);
			settingsIntent.setData(Uri.parse("package:" + mContext.getPackageName()));
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			settingsIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

			mContext.startActivity(settingsIntent);
		}
	}

	/**
	 * Nothing happens for a null or empty URL. A failure to parse the URL or a missing app to open
	 * it shows a toast instead of crashing the UI thread.
	 */
	public static void openURL(final String url) {

		if (mContext == null) {
			return;
		}

		Log.d(TAG, "Java::openURL " + url);
		if (url != null && url.length() > 0) {

			// Ensure we are executing on the UI thread
			mContext.runOnUiThread(new Runnable() {
				public void run() {

					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						mContext.startActivity(intent);
					} catch (Exception e) {
						Log.e(TAG, "Java::Exception opening url " + e.getMessage());
						Toast.makeText(CoreActivity.mContext, "Error opening browser", Toast.LENGTH_LONG).show();
					}
				}
			});

		}
	}

	/**
	 * Splits on commas, then splits each item on '='. 'a' stores a as '', 'a=b' stores b, and
	 * 'a=b=c' also stores b because the rest is dropped. 'x=' splits to one part and stores ''. An
	 * empty item, as in 'a,,b', stores the key ''.
	 */
	private static void parseParams(String params) {

		String[] split = params.split(",");
		for (int i = 0; i < split.length; i++) {

			String[] item = split[i].split("=");
			if (item.length == 1) {
				Log.v(TAG, "Java::initApp param: " + item[0]);
				mParams.put(item[0], "");
			} else if (item.length >= 2) {
				Log.v(TAG, "Java::initApp param: " + item[0] + " = " + item[1]);
				mParams.put(item[0], item[1]);
			}
		}
	}

	/**
	 * Copies in 1024-byte chunks and returns toPath on success. If the source is missing or any
	 * read or write fails, it returns fromPath instead. The streams are closed either way.
	 */
	public static String performCopy(String fromPath, String toPath) {
		try {
			File inFile = new File(fromPath);
			File outFile = new File(toPath);

			// The input opens before the inner try, so a missing source throws before any output
			// file is created.
			FileInputStream in = new FileInputStream(inFile);
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(outFile);

				// read may return fewer than 1024 bytes and returns -1 at the end, so only len
				// bytes are written each time.
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) != -1) {
					out.write(buf, 0, len);
				}
			} finally {
				if (out != null) {
					out.close();
				}
				in.close();
			}

			return toPath;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}

		return fromPath;
	}

	public static void playSound(String key) {
		if (soundMixer != null) {
			soundMixer.playSound(key);
		}
	}

	/**
	 * Clears the ignore flag first, then creates the session helper only once. Later calls while
	 * the helper exists only clear the flag again.
	 */
	private static void registerRemoteControls() {
		if (mParams.containsKey("mediaControls")) {
			Log.d(TAG, "java::registerRemoteControls");

			RemoteControlReceiver.IGNORE_MEDIA_EVENTS = false;
			if (mediaSessionHelper == null) {
				// The nested RemoteControlReceiver is named by component and passed to the
				// helper's registerRemoteControls.
				ComponentName eventReceiver = new ComponentName(mContext.getPackageName(), RemoteControlReceiver.class.getName());
				mediaSessionHelper = new MediaSessionHelper(mContext);
				mediaSessionHelper.registerRemoteControls(eventReceiver);
				mediaSessionHelper.setMediaSessionListener(new MediaSessionHelper.MediaSessionListener() {
					@Override
					public void onSessionNext() {
						Log.d(TAG, "onSessionNext");
						handleRemoteNextEvent();
					}

					@Override
					public void onSessionPause() {
						Log.d(TAG, "onSessionPause");
						handleRemotePauseEvent();
					}

					@Override
					public void onSessionPlay() {
						Log.d(TAG, "OnSessionPlay");
						handleRemotePlayEvent();
					}

					@Override
					public void onSessionPrevious() {
						Log.d(TAG, "onSessionPrevious");
						handleRemotePrevEvent();
					}

					// Seek commands are only logged; no native handler is called for them.
					@Override
					public void onSessionSeekBackward() {
						Log.d(TAG, "onSessionSeekBackward");
					}

					@Override
					public void onSessionSeekForward() {
						Log.d(TAG, "onSessionSeekForward");
					}

					@Override
					public void onSessionStop() {
						Log.d(TAG, "onSessionStop");
						handleRemoteStopEvent();
					}

					@Override
					public void onSessionTogglePlay() {
						Log.d(TAG, "onSessionTogglePlay");
						handleRemoteToggleEvent();
					}
				});
			}

		}
	}

	/**
	 * Returns whether the system granted the abandon request, or false when the mediaControls key
	 * is absent.
	 */
	public static boolean releaseAudioFocus() {
		if (mParams.containsKey("mediaControls")) {
			Log.d(TAG, "java::Releasing Audio Focus");
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			boolean granted = am.abandonAudioFocus(mContext) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			Log.d(TAG, "java::Audio Focus Released: " + granted);
			return granted;
		}

		return false;
	}

	public static void reloadGameScores(String name, String leaderboard) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::reloadGameScores - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.reload(leaderboard);
		}
	}

	private static void removeMediaNotification() {
		NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(MEDIA_NOTIFICATION_ID);
	}

	static void removeNotifications() {
		if (mContext != null) {
			AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

			Log.d(TAG, "Java::removeNotifications");

			if (alarmManager != null) {
				// Cancel any alarm intents of our name, one for each ID handed out
				Intent intent = new Intent(mContext.getPackageName() + ".NOTIFICATION");
				// Reads the stored next ID and cancels IDs from 1 up to one below it. Example: a
				// stored 4 cancels IDs 1, 2 and 3. The stored value is not reset, so later calls
				// cancel the same range again.
				int last = mContext.getSharedPreferences(TAG, Context.MODE_PRIVATE).getInt("notificationID", 1);
				for (int id = 1; id < last; id++) {
					// FLAG_UPDATE_CURRENT gives a PendingIntent equal to the one addNotification
					// made for that ID. Cancelling an alarm that was never set has no effect.
					alarmManager.cancel(PendingIntent.getBroadcast(mContext, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
				}
			}

			if (notificationManager != null) {
				// Cancel any pending notifications from our app
				notificationManager.cancelAll();
			}
		}
	}

	public static void requestAppStoreInfo() {
	}

	/**
	 * Asks for lasting focus on the music stream with the activity as listener, so later changes
	 * arrive in onAudioFocusChange.
	 */
	public static boolean requestAudioFocus() {
		if (mParams.containsKey("mediaControls")) {
			Log.d(TAG, "java::Requesting Audio focus");
			AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
			boolean granted = am.requestAudioFocus(mContext, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			Log.d(TAG, "java::Audio Focus Granted: " + granted);
			return granted;
		}

		return false;
	}

	public static void requestDownload(String tag, String message) {
		if (downloader != null) {
			downloader.requestDownload(tag, message);
		}
	}

	public static void resetDownload(String path) {
		if (downloader != null) {
			downloader.resetDownload(path);
		}
	}

	/**
	 * Sends the event with a value of 0.
	 */
	public static void sendGAEvent(String category, String action, String label) {

		if (mContext == null) {
			return;
		}

		sendGAEvent(category, action, label, 0);
	}

	public static void sendGAEvent(String category, String action, String label, long value) {

		if (mContext == null || mGATracker == null) {
			return;
		}

		Log.d(TAG, "Java::sendGAEvent - category=" + category + " action=" + action + " label=" + label + " value=" + value);
		Map<String, String> event = new h().a(category)
			.b(action)
			.c(label)
			.a(value)
			.a();
		mGATracker.a(event);
	}

	/**
	 * Passes two maps to the tracker, the transaction first and then the item, both built from the
	 * same product ID and total price.
	 */
	public static void sendGAMarketPurchase(String gameName, String productID, String productName, String categoryID, double totalPrice) {

		if (mContext == null || mGATracker == null) {
			return;
		}

		Log.d(TAG, "Java::sendGAMarketPurchase - id=" + productID + " sku=" + productName + " name=" + categoryID + " category=" + gameName + " price=" + totalPrice);

		// When the store key is absent, 'iap' is used.
		String store = mParams.containsKey("store") ? (String) mParams.get("store") : "iap";
		Map<String, String> transaction = new m().a(productID)
			.b(store)
			.a(totalPrice)
			.b(0.0)
			.c(0.0)
			.c("") // currency code
			.a();
		Map<String, String> item = new k().a(productID)
			.b(categoryID)
			.c(productName)
			.d(gameName)
			.a(totalPrice).a(1L).e("") // currency code
			.a();
		mGATracker.a(transaction);
		mGATracker.a(item);
	}

	public static void sendGAMetric(int index, String value) {

		if (mContext == null || mGATracker == null) {
			return;
		}

		Log.e(TAG, "sendGAMetric - custom metric sending not yet implemented.");
	}

	public static void sendGAView(String name) {

		if (mContext == null || mGATracker == null) {
			return;
		}

		Log.d(TAG, "Java::sendGAView - " + name);
		mGATracker.a(name);
		mGATracker.a(new l().a());
	}

	/**
	 * The service gets its arguments in a different order from this method's: player IDs, the app
	 * name, the photo path, the message text, then the photo URL.
	 */
	public static void sendGameMessage(String gameName, String playerIds, String messageText, String photoPath, String photoURL) {
		if (mContext == null || gameServices == null) {
			return;
		}
		GameServices.GameService service = gameServices.get(gameName);
		if (service != null) {
			service.sendMessage(playerIds, getAppName(), photoPath, messageText, photoURL);
		}
	}

	public static void sendInvites(String gameName, String playerIds) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::sendInvites - " + gameName);
		GameServices.GameService service = gameServices.get(gameName);
		if (service != null) {
			service.sendInvites(playerIds);
		}
	}

	/**
	 * Builds the email on the UI thread and shows a toast on any exception. The subject and body
	 * are always set, even when null.
	 */
	public static void sendMail(final String email, final String subject, final String body, final String path, final boolean isHTML) {
		if (mContext == null) {
			return;
		}

		Log.d(TAG, "Java::sendMail to=" + email + " attachment=" + path + " html=" + isHTML);
		// Ensure we are executing on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {

				try {

					Intent intent = new Intent(Intent.ACTION_SEND);
					// The message/rfc822 type limits the chooser to apps that accept email.
					intent.setType("message/rfc822");

					if (email != null && email.length() > 0) {
						intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
									email
								});
					}

					if (path != null && path.length() > 0) {

						// The attachment is copied to public storage first and handed over through
						// the FileProvider with a read grant. If the copy fails, the private path
						// is attached as is.
						final String filePath = copyFileToPublic(path);
						// getUriForFile throws for a file outside the provider's configured paths.
						// The catch below then shows the email error toast.
						intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileprovider", new File(filePath)));
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					}

					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					if (isHTML) {
						// Html.fromHtml turns the body into styled text for apps that read rich
						// text.
						intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));
					} else {
						intent.putExtra(Intent.EXTRA_TEXT, body);
					}

					mContext.startActivity(Intent.createChooser(intent, "Send Email"));
				} catch (Exception e) {
					Log.e(TAG, "Java::Exception creating email " + e.getMessage());
					Toast.makeText(CoreActivity.mContext, "Error creating email", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static int sentInvites(String name) {
		if (mContext == null || gameServices == null) {
			return 0;
		}

		Log.d(TAG, "Java::sentInvites - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			return service.sentInvites();
		} else {
			return 0;
		}
	}

	public static void setAdPaused(boolean paused) {
		if (mContext != null) {
			mContext._setAdPaused(paused);
		}
	}

	public static void setGameMatch(String name, String data) {
		if (mContext == null || gameServices == null) {
			return;
		}
		Log.d(TAG, "Java::setGameMatch - " + name + " bytes: " + data.length());
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.setMatch(data);
		}
	}

	/**
	 * Below API 19 nothing changes. Disabling sets SYSTEM_UI_FLAG_VISIBLE, which is 0 and so
	 * clears every flag set before.
	 */
	@SuppressLint("NewApi")
	private void setImmersiveMode(boolean enable) {

		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				Log.d(TAG, "Java::setImmersiveMode = " + enable);
				View decorView = getWindow().getDecorView();
				if (enable) {
					decorView.setSystemUiVisibility(getImmersiveUiFlags());
				} else {
					decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to set immersive mode: " + e.getMessage());
		}
	}

	/**
	 * Enabling takes audio focus before it creates the session. Disabling clears the media info,
	 * marks playback stopped and removes the notification while the helper still exists, then
	 * drops the session and releases focus.
	 */
	public static void setMediaControlsEnabled(boolean enabled) {

		if (!mParams.containsKey("mediaControls")) {
			return;
		}

		Log.d(TAG, "java::setMediaControlsEnabled:" + enabled);

		if (enabled) {
			requestAudioFocus();
			registerRemoteControls();
		} else {
			setMediaInfo("", "", "", "");
			setMediaStatePlaying(false);
			// This runs after the two calls above, since each of them rebuilds the notification
			// through updateMediaNotification and could post it again.
			removeMediaNotification();
			unregisterRemoteControls();
			releaseAudioFocus();
		}
	}

	/**
	 * Null fields become empty strings before they reach the helper. updateMediaNotification runs
	 * even without a helper, but then it does nothing.
	 */
	public static void setMediaInfo(String title, String artist, String albumArt, String largeAlbumArt) {

		if (mParams.containsKey("mediaControls")) {
			Log.d(TAG, "java::setMediaInfo title:" + title + " artist:" + artist + " albumArt: " + albumArt + " largeArt: " + largeAlbumArt);

			if (mediaSessionHelper != null) {
				// Replace null values with empty strings
				if (title == null) {
					title = "";
				}

				if (artist == null) {
					artist = "";
				}

				if (albumArt == null) {
					albumArt = "";
				}

				if (largeAlbumArt == null) {
					largeAlbumArt = "";
				}

				mediaSessionHelper.setMediaInfo(title, artist, albumArt, largeAlbumArt);
			}

			updateMediaNotification();
		}
	}

	public static void setMediaStatePlaying(boolean isPlaying) {

		if (mParams.containsKey("mediaControls")) {
			Log.d(TAG, "java::setMediaStatePlaying: " + isPlaying);

			if (mediaSessionHelper != null) {

				if (isPlaying) {
					// The helper shows the stopped state as paused. The notification is then
					// rebuilt to match.
					mediaSessionHelper.setPlaybackState(MediaSessionHelper.PLAYBACK_STATE_PLAYING);
				} else {
					mediaSessionHelper.setPlaybackState(MediaSessionHelper.PLAYBACK_STATE_STOPPED);
				}

			}

			updateMediaNotification();
		}
	}

	/**
	 * This setter and setUserAgent are static on SoundMixer, so unlike the other sound wrappers
	 * they need no mixer instance.
	 */
	public static void setReferer(String referer) {
		SoundMixer.setReferer(referer);
	}

	public static void setSoundPos(String key, float pos) {
		if (soundMixer != null) {
			soundMixer.setSoundPos(key, pos);
		}
	}

	public static void setUserAgent(String userAgent) {
		SoundMixer.setUserAgent(userAgent);
	}

	public static void setupGameNotificationMatch(String name) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::setupGameNotificationMatch - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.setupNotificationMatch();
		}
	}

	public static void setupSound(String key) {
		if (soundMixer != null) {
			soundMixer.setupSound(key);
		}
	}

	public static void shareMessage(String messageText, String photoPath, String photoURL) {

		if (mContext == null) {
			return;
		}

		Log.d(TAG, "Java::shareMessage=" + messageText + " photo=" + photoPath + " url=" + photoURL);

		final String message = messageText;
		final String photo = photoPath;
		final String url = photoURL;

		// Ensure we are executing on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {

				try {

					// Create the share intent
					Intent sendIntent = new Intent();
					sendIntent.setAction(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, message);
					sendIntent.putExtra(Intent.EXTRA_SUBJECT, CoreActivity.getAppName());
					sendIntent.setType("text/plain");

					if (photo != null && photo.length() > 0) {
						String authority = CoreActivity.mContext.getPackageName() + ".fileprovider";
						// A file outside the provider's configured paths makes this throw. The
						// outer catch then shows the generic sharing error toast.
						Uri uri = FileProvider.getUriForFile(CoreActivity.mContext, authority, new File(photo));
						if ( uri != null ) {

							Log.d(TAG, "Attempting to share photo with uri: " + uri);

							sendIntent.setType("image/*");
							sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
							sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						} else {
							Toast.makeText(CoreActivity.mContext, "Error attaching photo to send: Permission Denied.", Toast.LENGTH_SHORT).show();
							Log.e(TAG, "Failed to resolve share uri for file: " + photo);
						}
					}

					// Create the chooser intent
					Intent customIntent = createCustomChooser(sendIntent, url);

					// Start the new activity
					mContext.startActivity(customIntent);

				} catch (Exception e) {
					Log.e(TAG, "Java::Exception sharing message " + e.getMessage());
					Toast.makeText(CoreActivity.mContext, "Error sharing message", Toast.LENGTH_LONG).show();
				}
			}
		});

	}

	/**
	 * copyFileToPublic returns empty for a null photo path and the original path when it cannot
	 * copy. The helper gets whichever path comes back.
	 */
	public static void shareMessageToFacebook(String messageText, String photoPath) {

		if (mContext == null) {
			return;
		}

		final String message = messageText;
		final String photo = photoPath;

		Log.d(TAG, "Java::shareMessageToFacebook: " + message + " with photo: " + photo);

		// Ensure we are executing on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {

				try {
					final String filePath = copyFileToPublic(photo);
					// The helper is pointed at the current activity on each call, so it never
					// keeps an activity that has since been destroyed.
					ShareHelper.sharedHelper().setActivity(mContext);
					if (!ShareHelper.sharedHelper().launchFacebook(message, filePath)) {
						Toast.makeText(CoreActivity.mContext, "Facebook app was not found.", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "Java::Exception opening url " + e.getMessage());
					Toast.makeText(CoreActivity.mContext, "Error sharing with facebook", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static void shareMessageToTwitter(String messageText, String photoPath) {

		if (mContext == null) {
			return;
		}

		final String message = messageText;
		final String photo = photoPath;

		Log.d(TAG, "Java::shareMessageToTwitter: " + message + " with photo: " + photo);

		// Ensure we are executing on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {

				try {
					final String filePath = copyFileToPublic(photo);
					ShareHelper.sharedHelper().setActivity(mContext);
					if (!ShareHelper.sharedHelper().launchTwitter(message, filePath)) {
						Toast.makeText(CoreActivity.mContext, "Twitter app not found.", Toast.LENGTH_LONG).show();
					}
				} catch (Exception e) {
					Log.e(TAG, "Java::Exception opening url " + e.getMessage());
					Toast.makeText(CoreActivity.mContext, "Error sharing with twitter", Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	public static void showAdBanner(String position) {
		if (mContext != null) {
			mContext._showAdBanner(position);
		}
	}

	public static boolean showAdInterstitial() {
		if (mContext == null) {
			return false;
		} else {
			return mContext._showAdInterstitial();
		}
	}

	/**
	 * Creates the button on the first call, using that call's identifier. Later calls reuse the
	 * view, only moving it and showing it, and do not change its object ID.
	 */
	public static void showFBLikeButton(String identifier, float x, float y) {
		if (mContext == null || mAccessoryViewContainer == null) {
			return;
		}

		Log.d(TAG, "Java::showFBLikeButton url: " + identifier + ", x: " + x + ", y: " + y);

		final String url = identifier;
		// create is captured before the field is set below, so the UI task knows whether to add
		// the view or only move it.
		final boolean create = fbLikeButton == null;
		final float xpos = x;
		final float ypos = y;

		if (create) {
			// Initialize the button
			fbLikeButton = new LikeView(mContext);
			fbLikeButton.setObjectId(url);
			fbLikeButton.setHorizontalAlignment(LikeView.HorizontalAlignment.LEFT);
			fbLikeButton.setLikeViewStyle(LikeView.Style.BOX_COUNT);
		}

		// Calculate the button position
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		// Example: at density 2.0 the button is taken as 136 by 60 pixels. An x of 500 then puts
		// its left edge at 432, which centres it on x.
		float buttonWidth = (68 * metrics.density);
		float buttonHeight = (30 * metrics.density);

		// The width wraps its content, and y is used as the top edge. The height and left edge are
		// cut to int, dropping any fraction.
		final AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.WRAP_CONTENT, (int) buttonHeight, (int) (xpos - (buttonWidth / 2.0f)), (int) ypos);

		// Ensure we are executing on the UI thread
		mContext.runOnUiThread(new Runnable() {
			public void run() {

				try {
					if (create) {
						mAccessoryViewContainer.addView(fbLikeButton, params);
					} else {
						fbLikeButton.setLayoutParams(params);
						fbLikeButton.setVisibility(View.VISIBLE);
					}
				} catch (Exception e) {
					Log.e(TAG, "Java::Exception adding facebook button " + e.getMessage());
				}
			}
		});
	}

	public static void showGameAwards(String name) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::showGameAwards - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.showAwards();
		}
	}

	public static void showGameScores(String name, String leaderboard) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::showGameScores - " + name);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.showScores(leaderboard);
		}
	}

	public static void showMoreApps() {
	}

	public static void showRewardedAdInterstitial() {

		if (mContext != null) {
			mContext._showRewardedAdInterstitial();
		}
	}

	public static void stopSound(String key) {
		if (soundMixer != null) {
			soundMixer.stopSound(key);
		}
	}

	public static void stopSounds() {
		if (soundMixer != null) {
			soundMixer.stopSounds();
		}
	}

	public static void submitGameAward(String name, String key) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::submitGameAward - " + name + " award: " + key);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.submitAward(key);
		}
	}

	public static void submitGameScore(String name, String leaderboard, int score) {
		if (mContext == null || gameServices == null) {
			return;
		}

		Log.d(TAG, "Java::submitScore - " + name + " score: " + score);
		GameServices.GameService service = gameServices.get(name);
		if (service != null) {
			service.submitScore(leaderboard, score);
		}
	}

	/**
	 * Sets the receiver to ignore media buttons before tearing down the session, and removes the
	 * listener so no further session callbacks reach native code.
	 */
	private static void unregisterRemoteControls() {
		if (mParams.containsKey("mediaControls")) {
			Log.d(TAG, "java::unregisterRemoteControls");

			RemoteControlReceiver.IGNORE_MEDIA_EVENTS = true;
			if (mediaSessionHelper != null) {
				mediaSessionHelper.unregisterRemoteControls();
				mediaSessionHelper.setMediaSessionListener(null);

				mediaSessionHelper = null;
			}

		}
	}

	/**
	 * Posts or cancels the fixed media notification from the helper's current state. When the
	 * helper builds no notification, any notification already shown is cancelled.
	 */
	private static void updateMediaNotification() {
		if (mediaSessionHelper != null) {
			String clsName = null;
			if (mContext != null) {
				clsName = mContext.getClass().getSimpleName();
			}

			Notification notification = mediaSessionHelper.buildMediaNotification(clsName);
			NotificationManager notificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
			if (notification != null) {
				notificationManager.notify(MEDIA_NOTIFICATION_ID, notification);
			} else {
				notificationManager.cancel(MEDIA_NOTIFICATION_ID);
			}
		}
	}

	public static void v(String tag, String message) {
		Log.v(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
	}


	//// no op methods
	// Methods just because some activities dont care about these & subclasses.
	protected float _getAdHeight() {
		return 0;
	}

	protected boolean _haveAdInterstitial() {
		return false;
	}

	protected boolean _haveRewardedAdInterstitial() {
		return false;
	}

	protected void _hideAdBanner() {
	}

	protected void _initAdInterstitial(String adUnit) {
	}

	protected void _initGameServices() {
	}

	protected void _initTracking() {
	}

	protected boolean _isAdPaused() {
		return false;
	}

	protected void _loadAdInterstitial() {
	}

	protected void _loadRewardedAdInterstitial() {
	}

	protected void _setAdPaused(boolean paused) {
	}

	protected void _showAdBanner(String position) {
	}

	protected boolean _showAdInterstitial() {
		return false;
	}

	protected void _showRewardedAdInterstitial() {
	}

	/**
	 * GPlusHelper gets the result first when its key is present, and immersive mode is then
	 * reapplied in fullscreen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "Java::onActivityResult - " + requestCode);

		boolean handled = false;
		if (mParams.containsKey("gplus")) {
			handled = GPlusHelper.sharedHelper().handleOnActivityResult(requestCode, resultCode, data);
			if (handled) {
				Log.d(TAG, "onActivityResult handled by GPlusHelper.");
			}
		}
		// The Facebook helper only sees results that GPlusHelper did not handle.
		if (!handled) {
			if (mParams.containsKey("facebook")) {
				if (FacebookHelper.sharedHelper().onActivityResult(requestCode, resultCode, data)) {
					Log.d(TAG, "onActivityResult handled by FacebookHelper.");
				}
			}
		}

		if (fullscreen) {
			Log.d(TAG, "onActivityResult called setImmersiveMode");
			setImmersiveMode(fullscreen);
		}
	}

	/**
	 * Only full loss, transient loss and gain take action. The duck-related and transient-gain
	 * changes are only logged.
	 */
	@Override
	public void onAudioFocusChange(int audioFocusChange) {
		String state;
		switch (audioFocusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			state = "AUDIOFOCUS_GAIN";
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			state = "AUDIOFOCUS_LOSS";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			state = "AUDIOFOCUS_LOSS_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			state = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			state = "AUDIOFOCUS_GAIN_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			state = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
			break;
		default:
			state = "Unknown";
			break;
		}

		Log.d(TAG, "java::AudioFocus changed to " + state + "(" + audioFocusChange + ")");

		// For now just pause and resume
		if (audioFocusChange == AudioManager.AUDIOFOCUS_LOSS) {
			// A full loss pauses native audio and marks the session stopped. mMediaInterrupted is
			// left unchanged, so a later gain resumes only if an earlier transient loss set it.
			handleRemotePauseEvent();
			setMediaStatePlaying(false);
		} else if (audioFocusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
			// Only the first transient loss records whether sounds were playing. A second loss
			// arriving before focus returns cannot clear the flag, so audio that was playing
			// before the first loss is still resumed. Without the sound mixer nothing was playing.
			if (!mMediaInterrupted) {
				mMediaInterrupted = soundMixer != null && soundMixer.areSoundsPlaying();
			}
			Log.d(TAG, "java::Pausing audio for loss transient. Interrupted=" + mMediaInterrupted);
			handleRemotePauseEvent();
		} else if (audioFocusChange == AudioManager.AUDIOFOCUS_GAIN) {
			if (mMediaInterrupted) {
				Log.d(TAG, "java::Resuming audio from interruption.");
				// Example: while sounds play, a transient loss sets the flag and pauses. The next
				// gain calls play once and clears the flag, so a second gain does nothing.
				handleRemotePlayEvent();
				mMediaInterrupted = false;
			}
		}
	}

	@Override
	public void onBackPressed() {
		Log.d(TAG, "Java::onBackPressed");
		super.onBackPressed();
	}

	/**
	 * The order matters. mContext is set first so the static helpers work. The defines are parsed
	 * before fullscreen and the init steps read mParams. The overlay is added after super.onCreate
	 * so it sits over the activity's content.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Set the current context
		mContext = this;

		// Parse all of the compiler defines passed from cpp
		Log.d(TAG, "Java::onCreate getDefines querying");
		String defines = getDefines();
		Log.d(TAG, "Java::onCreate getDefines = " + defines);
		parseParams(defines);

		// Check for status bar display
		if (mParams.containsKey("statusBar")) {
			fullscreen = false;
		} else {
			fullscreen = true;
		}

		if (fullscreen) {
			// Disable status bar and enable fullscreen mode
			setImmersiveMode(fullscreen);
		}

		super.onCreate(savedInstanceState);

		// Create page accessory view
		AbsoluteLayout.LayoutParams params = new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, AbsoluteLayout.LayoutParams.MATCH_PARENT, 0, 0);
		// A full-screen AbsoluteLayout over the game, where views such as the like button are
		// placed at pixel coordinates.
		mAccessoryViewContainer = new AbsoluteLayout(this);
		this.addContentView(mAccessoryViewContainer, params);

		// Debugging
		Log.d(TAG, "Java::onCreate " + getWidthInPixels() + " x " + getHeightInPixels());

		// Keeps the screen on while this window is visible.
		mContext.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initLog();
		initFacebook(savedInstanceState);
		initGPlus();

		initGTagManager();

		// Create root of my downloads folder so that gallery ignores files
		// inside. This is an android thing.
		createAppDataDirectory(this);
	}

	/**
	 * Needs the storage write permission, and otherwise only logs. Any exception is logged and
	 * ignored.
	 */
	@SuppressLint("NewApi")
	private void createAppDataDirectory(Context context) {
		if (context.checkCallingOrSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "Unable to create app data directory: Need permission " + android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
			return;
		}

		try {
			File externalStorage = Environment.getExternalStorageDirectory();
			String appDataPath = externalStorage.getAbsolutePath() + File.separator + "Android" + File.separator + "data" + File.separator + context.getPackageName();
			File appData = new File(appDataPath);
			// Only a missing folder is created. The .nomedia file is therefore made only together
			// with a new folder; an existing folder without one is left as is.
			if (!appData.exists()) {

				// Create the data path
				boolean ok = appData.mkdirs();
				Log.d(TAG, "Java::createAppDataDirectory - data directory path=" + appDataPath + " result=" + ok);

				// Create nomedia file
				String noMediaPath = appDataPath + File.separator + ".nomedia";
				File nomediaFile = new File(noMediaPath);
				if (!nomediaFile.exists()) {
					ok = nomediaFile.createNewFile();
					Log.d(TAG, "Java::createAppDataDirectory - .nomedia file path=" + noMediaPath + " result=" + ok);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to register app data directory: " + e.getMessage());
		}
	}

	/**
	 * Clears the static plugin references, so their wrappers return defaults until initApp runs
	 * again. Facebook state is closed when its key is present.
	 */
	@Override
	protected void onDestroy() {
		Log.d(TAG, "Java::onDestroy");

		if (soundMixer != null) {
			soundMixer = null;
		}

		if (downloader != null) {
			downloader = null;
		}

		if (gpsTracker != null) {
			gpsTracker = null;
		}

		if (mParams.containsKey("facebook")) {
			FacebookHelper.sharedHelper().onDestroy();
		}

		// The media session and the audio focus are held for this activity, so they go with it;
		// onResume takes new ones for the next activity.
		unregisterRemoteControls();
		releaseAudioFocus();

		// Cleared last, because releaseAudioFocus above still needs the activity.
		mContext = null;
		super.onDestroy();
	}

	/**
	 * In fullscreen, the volume keys reapply immersive mode. The key is then passed on, so the
	 * volume still changes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP) && fullscreen) {
			setImmersiveMode(true);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A link that arrives while the game runs replaces the intent getCustomURLData reads.
		setIntent(intent);
	}

	/**
	 * Stops GPS updates while the activity is in the background; onResume starts them again.
	 */
	@Override
	protected void onPause() {
		Log.d(TAG, "Java::onPause");

		if (gpsTracker != null) {
			gpsTracker.stop();
		}

		if (mParams.containsKey("facebook")) {
			FacebookHelper.sharedHelper().onPause();
		}

		super.onPause();
	}

	/**
	 * Media controls are enabled again on each resume. This requests focus and recreates the
	 * session that onDestroy dropped, while registerRemoteControls keeps a session that still
	 * exists.
	 */
	@Override
	protected void onResume() {
		Log.d(TAG, "Java::onResume");

		if (gpsTracker != null) {
			gpsTracker.start();
		}

		if (mParams.containsKey("facebook")) {
			FacebookHelper.sharedHelper().onResume();
		}

		// handleOnStart runs here as well as in onStart, so it runs twice when the activity
		// starts.
		if (mParams.containsKey("gplus")) {
			GPlusHelper.sharedHelper().handleOnStart(this);
		}

		if (mParams.containsKey("mediaControls")) {
			setMediaControlsEnabled(true);
		}

		if (fullscreen) {
			setImmersiveMode(true);
		}

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Let the Facebook helper save its state
		if (mParams.containsKey("facebook")) {
			FacebookHelper.sharedHelper().onSaveInstanceState(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		Log.d(TAG, "Java::onStart");
		super.onStart();

		if (mParams.containsKey("gplus")) {
			GPlusHelper.sharedHelper().handleOnStart(this);
		}
	}

	@Override
	protected void onStop() {
		Log.d(TAG, "Java::onStop");
		super.onStop();

		if (mParams.containsKey("gplus")) {
			GPlusHelper.sharedHelper().handleOnStop();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.d(TAG, "Window Changed Focus = " + hasFocus);
		super.onWindowFocusChanged(hasFocus);

		if (hasFocus && fullscreen) {
			setImmersiveMode(true);
		}
	}

	/**
	 * Receives media button broadcasts and passes key releases to native code while
	 * IGNORE_MEDIA_EVENTS is false. registerRemoteControls clears that flag and
	 * unregisterRemoteControls sets it.
	 */
	public static class RemoteControlReceiver extends BroadcastReceiver {

		public static final String TAG = "CoreActivity.RemoteControlReceiver";
		/**
		 * Starts true, so buttons are ignored until registerRemoteControls runs. The flag is
		 * static and shared by every receiver instance.
		 */
		public static boolean IGNORE_MEDIA_EVENTS = true;

		/**
		 * Gives names for the log lines only. Codes outside the six media keys give UNKNOWN.
		 */
		private String getNameForKey(int keyCode) {

			String name = "UNKNOWN";
			switch (keyCode) {
			case KeyEvent.KEYCODE_MEDIA_PLAY:
				name = "PLAY";
				break;
			case KeyEvent.KEYCODE_MEDIA_PAUSE:
				name = "PAUSE";
				break;
			case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
				name = "PLAY_PAUSE";
				break;
			case KeyEvent.KEYCODE_MEDIA_STOP:
				name = "STOP";
				break;
			case KeyEvent.KEYCODE_MEDIA_NEXT:
				name = "NEXT";
				break;
			case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
				name = "PREVIOUS";
				break;
			default:
				break;
			}

			return name;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			if (intentAction == null) {
				return;
			}

			if (intentAction.equals(Intent.ACTION_MEDIA_BUTTON)) {
				KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
				if (event != null) {
					// Only the key release is acted on, so one press gives one native event rather
					// than one for down and one for up.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						int keyCode = event.getKeyCode();
						String keyName = getNameForKey(keyCode);

						if (IGNORE_MEDIA_EVENTS) {
							Log.d(TAG, "Ignoring remote media button event with name: " + keyName);
						} else {
							Log.d(TAG, "Received remote media button event with name: " + keyName);

							// A key outside the six media codes matches no case and is only
							// logged. An exception from native code is logged instead of escaping
							// the receiver.
							try {
								switch (keyCode) {
								case KeyEvent.KEYCODE_MEDIA_PLAY:
									handleRemotePlayEvent();
									break;
								case KeyEvent.KEYCODE_MEDIA_PAUSE:
									handleRemotePauseEvent();
									break;
								case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
									handleRemoteToggleEvent();
									break;
								case KeyEvent.KEYCODE_MEDIA_STOP:
									handleRemoteStopEvent();
									break;
								case KeyEvent.KEYCODE_MEDIA_NEXT:
									handleRemoteNextEvent();
									break;
								case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
									handleRemotePrevEvent();
									break;
								}
							} catch (Exception e) {
								Log.e(TAG, "Error handling remote media button event: " + e.getMessage());
							}
						}
					}
				}
			}
		}
	}

}
