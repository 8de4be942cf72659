/*
 * Static logging facade that passes each message to Android's log and, when enabled, also appends
 * a formatted line to log.txt in the app's files directory. init must run first: it stores the
 * activity, package name and file flag that the level methods, appendLog and toast read. Each
 * level method builds its line with buildLogMessage and hands it to appendLog, which rotates the
 * file to log2.txt when it grows past about one mebibyte.
 */
package com.zenvira.library;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.FileWriter;
import java.util.Calendar;
import java.util.Locale;

public class Log {

	public static final String TAG = "Log"; 
	
	private static String mAppDataPath;
	private static String mAppPackageName;
	
	/**
	 * Static default is false and only init sets it, so calls made before init go to Android's log
	 * only.
	 */
	private static boolean mWriteFile;
		
	static Activity mContext; 
	
	/**
	 * Opens, writes and closes the file on every call, so each line reaches disk at once. Any
	 * failure is reported to Android's log only and never thrown to the caller.
	 */
	private static void appendLog(String logMessage)
	{
		if(mWriteFile && mAppDataPath != null && mAppDataPath.length() > 0) {
    		try {
    			File logFile = new File( mAppDataPath + File.separatorChar + "log.txt" );
    			File backupFile = new File( mAppDataPath + File.separatorChar + "log2.txt" );
    			
    			// length/1024 counts whole KiB, so rotation starts once the file reaches 1025 ×
    			// 1024 = 1,049,600 bytes. The old log2.txt is deleted first, so only one older
    			// file is kept.
    			if(logFile.exists() && ( logFile.length() / 1024 ) > 1024) {
    				android.util.Log.d(TAG, "Rotating logs");
    				backupFile.delete();
    				logFile.renameTo(backupFile);
    			}
    			
    			// Opened in append mode, so earlier lines are kept.
    			FileWriter logWriter = new FileWriter( logFile, true );
    			try {
        			logWriter.write( logMessage );
        			logWriter.flush();
    			} finally {
        			logWriter.close();
    			}
    		} catch(Exception e) {
    			android.util.Log.d(TAG, "Error appending log message: " + e.getMessage());
    		}
		}
	}
	
	/**
	 * Builds one line of fields each followed by two spaces: level letter, zero-padded month-day,
	 * time to three-digit milliseconds, process id, thread id and package name. The tag, a tab and
	 * the message with a newline come last.
	 */
	private static String buildLogMessage(String level, String tag, String message)
	{
		Calendar cal = Calendar.getInstance();
        
        // Calendar months are zero-based, hence the +1.
        int month = cal.get(Calendar.MONTH) + 1;
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);
        int millis = cal.get(Calendar.MILLISECOND);
        
        // Locale.US keeps the digits ASCII whatever the device locale.
        String sMonth = String.format(Locale.US, "%02d", month);
        String sDay = String.format(Locale.US, "%02d", day);
        String sHour = String.format(Locale.US, "%02d", hour);
        String sMinute = String.format(Locale.US, "%02d", minute);
        String sSecond = String.format(Locale.US, "%02d", second);
        String sMillis = String.format(Locale.US, "%03d", millis);
        
        String sLevel = level + "  ";
        
        String sTime = sMonth + "-" + sDay + " ";
        sTime += sHour + ":" + sMinute + ":" + sSecond + "." + sMillis + "  ";
        
        int myPid = android.os.Process.myPid();
        int myTid = android.os.Process.myTid();
        
        String sPid = myPid + "  ";        
        String sTid = myTid + "  ";

        String sPackage = mAppPackageName + "  ";
        
        String sTag = tag + "\t";
        
        String sMessage = message + "\n";
        
        return sLevel + sTime + sPid + sTid + sPackage + sTag + sMessage;						
	}
	
	/**
	 * d, e, i, v and w differ only in the Android call and the level letter written to the file.
	 */
	public static void d(String tag, String message)
	{
		android.util.Log.d(tag, message);
		if( mWriteFile ) { 
			String logMessage = buildLogMessage("D", tag, message);
			appendLog(logMessage);
		}		
	}

	public static void e(String tag, String message)
	{
		android.util.Log.e(tag, message);
		if( mWriteFile ) { 
			String logMessage = buildLogMessage("E", tag, message);
			appendLog(logMessage);
		}		
	}

	public static void i(String tag, String message)
	{
		android.util.Log.i(tag, message);
		if( mWriteFile ) { 
			String logMessage = buildLogMessage("I", tag, message);
			appendLog(logMessage);
		}		
	}	
	
	/**
	 * The files-directory lookup is wrapped so that a failure turns file logging off instead of
	 * propagating. File logging stays on only if a path was obtained.
	 */
	public static void init(Activity context, boolean write)
	{
		mContext = context;
		mAppPackageName = context.getPackageName();
		mWriteFile = write;
		if(mWriteFile) {
			try {			
				mAppDataPath = context.getFilesDir().getAbsolutePath();
				mWriteFile = (mAppDataPath != null); 
			} catch(Exception e) {
				android.util.Log.e( TAG, "Error setting up log directory " + mAppDataPath + " Error: " + e.getMessage() );
				mWriteFile = false;
			}
		}
	}
	
	/**
	 * An exception with a null or empty message is logged as an unknown cause and its stack trace
	 * is printed to standard error; otherwise only the message is logged.
	 */
	public static void logException(String tag, String what, Exception e)
	{
		String message = e.getMessage();
		boolean printStackTrace = (message == null || message.length() <= 0);
		e(tag, what + ": " + ((printStackTrace) ? "Unknown cause, printing stack trace." : message));
		if(printStackTrace) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Posted to the UI thread, where Toast must be shown. Any exception from showing it is
	 * swallowed. This relies on init having set mContext.
	 */
	public static void toast(final String message) {
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				try {
					Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				} catch(Exception e) { }
			}
		});
	}
	
	public static void v(String tag, String message)
	{
		android.util.Log.v(tag, message);
		if( mWriteFile ) { 
			String logMessage = buildLogMessage("V", tag, message);
			appendLog(logMessage);
		}		
	}

	public static void w(String tag, String message)
	{
		android.util.Log.w(tag, message);
		if( mWriteFile ) { 
			String logMessage = buildLogMessage("W", tag, message);
			appendLog(logMessage);
		}		
	}

}
