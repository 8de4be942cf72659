/*
 * Queues URL downloads, runs a capped number of them at once on background threads, and reports
 * their state to a poller as text. requestDownload and requestImage add a DownloadRequest to the
 * shared list and call scheduleDownloads. That method posts start for waiting requests to the UI
 * thread, and each start spawns a thread running a DownloadTask. The task either streams the body
 * to a temp file that is renamed at the end, or decodes a bitmap and saves it as PNG with an
 * optional thumbnail. When a task finishes, it records the result, may purge finished requests,
 * and calls scheduleDownloads again to fill the freed slot. List access is synchronized on the
 * list itself, while the updated flags and request fields are written without a lock.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class Downloader {
	static String				TAG				= "Downloader";

	public String				downloadDir;
	/**
	 * Cap on requests counted as active at once; setMaxTransfers clamps it to at least 1.
	 */
	private int					mMaxTransfers	= 2;
	Activity					mContext;
	/**
	 * Controller-level change flag, set by requestDownload, resetDownload and auto-cleanup, and
	 * consumed by isDownloadUpdated.
	 */
	boolean						updated			= false;
	/**
	 * Installed as the process-wide default CookieHandler at the start of each file download, so
	 * cookies carry across downloads until cleanupCookies empties the store.
	 */
	CookieManager				cookieManager;
	/**
	 * When true, every completed task removes all finished requests, so their URLs can be
	 * requested again.
	 */
	public boolean				autoCleanup		= false;

	/**
	 * Raw list of DownloadRequest entries; an entry stays after it completes until resetDownload
	 * or resetAllFinished removes it.
	 */
	private ArrayList			downloadRequests;

	public Downloader(Activity context) {
		downloadRequests = new ArrayList();
		cookieManager = new CookieManager();

		mContext = context;
		File dir = Environment.getExternalStorageDirectory();
		downloadDir = dir.getAbsolutePath() + File.separatorChar + ".Downloads" + File.separatorChar;
	}
	
	public void cleanupCookies()
	{
		// Counted only for the log line; removeAll runs whenever the store holds at least one
		// cookie.
		int cookies = cookieManager.getCookieStore().getCookies().size();
		if ( cookies > 0 )
		{
			Log.i(TAG, "Deleting " + cookies + " cookies");
			cookieManager.getCookieStore().removeAll();
		} else
		{
			Log.d(TAG, "No cookies to delete");
		}
	}

	/**
	 * Clears the controller flag and every request flag without reporting them, so the next
	 * isDownloadUpdated returns false until something changes.
	 */
	public void clearDownloadUpdated() {
		Log.d(TAG, "Java::clearDownloadUpdated");
		updated = false;
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				if ( req.updated )
					req.updated = false;
			}
		}
	}

	/**
	 * Linear search for the first request whose URL equals the argument; a null argument throws
	 * when equals is called on it.
	 */
	public DownloadRequest getDownload(String url) {
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				if (url.equals(req.url))
					return req;
			}
		}
		return null;
	}

	/**
	 * Builds one line per request as "code,progress,updated,url". For example, a running request
	 * at 42% that changed since the last poll gives "0,42,1,<url>". Each request's flag is cleared
	 * as it is read, so a second call reports 0 until the task writes again. An empty list gives
	 * an empty string.
	 */
	public String getDownloads() {
		Log.d(TAG, "Java::getDownloads");
		
		StringBuilder b = new StringBuilder();
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				int wasUpdated = req.updated ? 1 : 0;
				b.append(req.code);
				b.append(",");
				b.append(req.progress);
				b.append(",");
				b.append(wasUpdated);
				b.append(",");
				b.append(req.url);
				b.append("\n");
				req.updated = false;
			}
		}
		Log.d(TAG, "Java::getDownloads done - " + b.toString());
		return b.toString();
	}

	public int getTotalActiveDownloads() {
		int total = 0;
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				if (req.active())
					total++;
			}
		}
		return total;
	}

	public int getTotalWaitingDownloads() {
		int total = 0;
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				if (req.waiting())
					total++;
			}
		}
		return total;
	}

	/**
	 * If the controller flag is set, it is cleared and true is returned. Otherwise the method
	 * returns true when any request flag is set, leaving those flags for getDownloads to clear.
	 */
	public boolean isDownloadUpdated() {
		if (!updated) {
			synchronized (downloadRequests) {
				Iterator it = downloadRequests.iterator();
				while (it.hasNext()) {
					DownloadRequest req = (DownloadRequest) it.next();
					if (req.updated) {
						Log.d(TAG, "Java::isDownloadUpdated - YES");
						return true;
					}
				}
			}
			return false;
		}
		updated = false;
		return true;
	}

	/**
	 * Stops at the first active request.
	 */
	public boolean isDownloading() {
		Log.d(TAG, "Java::isDownloading");
		boolean blocked = false;
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				if (req.active()) {
					blocked = true;
					break;
				}
			}
		}
		return blocked;
	}

	public void requestDownload(String url, String saveToFile) {
		requestDownload(url, saveToFile, "");
	}

	/**
	 * Duplicates are detected by URL, so a finished request with the same URL still blocks a new
	 * one until it is removed. The new request waits in the list until scheduleDownloads posts its
	 * start.
	 */
	public void requestDownload(String url, String saveToFile, String action) {
		if (getDownload(url) != null) {
			Log.d(TAG, "Java::requestDownload already issued");
			return;
		}

		Log.d(TAG, "Java::requestDownload " + url + " to " + saveToFile);

		DownloadRequest req = new DownloadRequest(this);
		req.url = url;
		req.saveToFile = saveToFile;
		req.notification = action;
		synchronized (downloadRequests) {
			downloadRequests.add(req);
		}
		scheduleDownloads();
		updated = true;
	}

	public void requestImage(String url, String saveToFile, String saveToThumbnail, int thumbSize) {
		requestImage(url, saveToFile, saveToThumbnail, thumbSize, "");
	}

	/**
	 * Same as requestDownload but marks the request as a photo fetch. It leaves the controller
	 * flag alone, so pollers learn of it once start sets the request's own flag.
	 */
	public void requestImage(String url, String saveToFile, String saveToThumbnail, int thumbSize, String action) {
		if (getDownload(url) != null) {
			Log.d(TAG, "Java::requestImage already issued");
			return;
		}

		Log.d(TAG, "Java::requestImage " + url + " to " + saveToFile);

		DownloadRequest req = new DownloadRequest(this);
		req.url = url;
		req.saveToFile = saveToFile;
		req.fetchPhoto = true;
		req.saveToThumbnail = saveToThumbnail;
		req.thumbSize = thumbSize;
		req.notification = action;
		synchronized (downloadRequests) {
			downloadRequests.add(req);
		}
		scheduleDownloads();
	}

	/**
	 * Removes every request that has a code, an error or a cancel mark, including both successes
	 * and failures.
	 */
	public void resetAllFinished() {
		Log.d(TAG, "Java::resetAllFinished resetting finished downloads");
		
		int resetCount = 0;
		synchronized (downloadRequests) {
			int total = downloadRequests.size();
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				DownloadRequest req = (DownloadRequest) it.next();
				if (req.finished()) {
					resetCount++;
					it.remove();
					continue;
				}
			}
			Log.d(TAG, "Java::resetAllFinished reset " + resetCount + " downloads leaving " + total);
		}
	}

	/**
	 * getDownload locks the same list again, which is allowed because Java monitors are reentrant.
	 * A started file download sees the cancel mark at its next read and deletes its temp file,
	 * even though the request is already gone from the list.
	 */
	public void resetDownload(String url) {
		Log.d(TAG, "Java::resetDownload removing download " + url);

		synchronized (downloadRequests) {
			DownloadRequest req = getDownload(url);
			if (req != null) {
				if (req.task != null) {
					// The running task checks this flag and stops itself
					req.cancel = true;
					Log.d(TAG, "Java::resetDownload marked as cancelled for " + url);
				}
				downloadRequests.remove(req);
			} else
				Log.w(TAG, "Java::resetDownload failed to find request for " + url);
		}
		updated = true;
	}

	/**
	 * Counts are taken in separate lock sections before the scheduling pass. For example, with a
	 * cap of 2, one active and three waiting requests, one start is posted and the loop breaks
	 * because 1 + 1 reaches 2.
	 */
	public void scheduleDownloads() {
		int active = getTotalActiveDownloads();
		int waiting = getTotalWaitingDownloads();

		if (active >= mMaxTransfers) {
			Log.d(TAG, "Waiting for active downloads to finish (Active: " + active + " Max: " + mMaxTransfers + " Waiting: " + waiting + ")");
			return;
		}

		Log.d(TAG, "Scheduling next batch of downloads (Active: " + active + " Max: " + mMaxTransfers + " Waiting: " + waiting + ")");

		int scheduled = 0;
		synchronized (downloadRequests) {
			Iterator it = downloadRequests.iterator();
			while (it.hasNext()) {
				final DownloadRequest req = (DownloadRequest) it.next();
				if (req.waiting()) {
					Log.d(TAG, "Start new async request for " + req.url);

					// Only start runs on the UI thread; it spawns the worker thread. Until the
					// posted start runs, the request still counts as waiting, so a second
					// scheduling pass can post it again. start's started check turns that repeat
					// into a logged no-op.
					mContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try {
								req.start();
							} catch ( Exception e )
							{
								Log.e(TAG, "Java::Exception DownloadTask: " + e.getMessage());
								// A failure during start keeps an HTTP status already recorded,
								// but replaces 0 or 200 with 1. Setting error makes the request
								// finished, so it is never scheduled again.
								if ( req.code == 0 || req.code == 200 )
									req.code = 1;
								req.error = e.getMessage();
								req.task = null;
							}
						}
					});
					
					scheduled++;
					// Stops once the requests already active plus those posted in this pass reach
					// the cap.
					if (active + scheduled >= mMaxTransfers)
						break;
				}
			}
			Log.d(TAG, "Started " + scheduled + " download(s)");
		}

	}

	public void setMaxTransfers(int max) {
		// Zero or negative values become 1; new slots are filled only on the next
		// scheduleDownloads call.
		mMaxTransfers = max > 0 ? max : 1;
	}

	/**
	 * Per-URL state read by the polling methods. A request is waiting before start, active while
	 * running, and finished once it has any code, error or cancel mark. A code of 0 means no
	 * result yet, 200 means success, and any other value is an HTTP status or 1 for another
	 * failure.
	 */
	static class DownloadRequest {
		final Downloader	downloader;
		public String		url;
		public String		saveToFile;
		public String		tempFilename;
		DownloadTask		task;
		public String		error;
		public int			code;
		public long			totalSize;
		public long			currentSize;
		public int			progress;
		public boolean		updated;
		public boolean		started;
		public boolean		fetchPhoto;
		public String		saveToThumbnail;
		public int			thumbSize;
		public boolean		cancel;
		public String		notification;

		DownloadRequest(Downloader downloader) {
			this.downloader = downloader;
			task = null;
			error = "";
			code = 0;
			totalSize = 0;
			currentSize = 0;
			progress = 0;
			updated = false;
			started = false;
			fetchPhoto = false;
			thumbSize = 0;
			cancel = false;
		}

		boolean active() {
			// A successful run sets code to 200, which ends the active state even before progress
			// is read.
			return started && progress < 100 && code == 0 && error.length() == 0 && !cancel;
		}

		boolean finished() {
			return code != 0 || error.length() > 0 || cancel;
		}

		/**
		 * Progress is set to 1 so pollers see a started request as non-zero. Priority 3 is below
		 * Thread.NORM_PRIORITY, so downloads yield to normal threads.
		 */
		void start() {
			if (started) {
				Log.e(Downloader.TAG, "Attempted re-download of " + url);
			} else {
				Log.d(Downloader.TAG, "Starting new download of " + url);
				started = true;
				code = 0;
				progress = 1;
				task = new DownloadTask(downloader, downloader.mContext, this);
				Thread downloadThread = new Thread(task);
				downloadThread.setPriority(3);
				downloadThread.start();
				updated = true;
			}
		}

		boolean waiting() {
			return !started && code == 0 && error.length() == 0 && !cancel;
		}
	}

	/**
	 * Body run on the worker thread spawned by DownloadRequest.start.
	 */
	static class DownloadTask implements Runnable {
		final Downloader	downloader;
		private Context		context;
		private DownloadRequest		request;

		public DownloadTask(Downloader downloader, Context context, DownloadRequest request) {
			this.downloader = downloader;
			this.context = context;
			this.request = request;
		}

		/**
		 * Returns null on success or a message on failure. The wake lock is taken only if the
		 * permission is held, and it is released in the finally block.
		 */
		private String downloadFile() {
			PowerManager.WakeLock wakeLock = null;
			
			if ( context.checkCallingOrSelfPermission(android.Manifest.permission.WAKE_LOCK) == PackageManager.PERMISSION_GRANTED )
			{
				// Take the wake lock if available since we will be downloading in the
				// background of the app.
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
				wakeLock.acquire();
			}
			InputStream input = null;
			OutputStream output = null;
			HttpURLConnection connection = null;
			try {
				CookieHandler.setDefault(downloader.cookieManager);
				
				URL url = new URL(request.url);
				String userInfo = url.getUserInfo();
				if ( userInfo != null && userInfo.length() > 0 )
				{
					// Credentials are taken out of the URL and rebuilt without them. The user info
					// is split at its first colon and both halves are percent-decoded. With no
					// colon, or an empty username, no authenticator is installed.
					url = new URL(url.getProtocol(), url.getHost(), url.getPort(), url.getFile());
					Log.d(Downloader.TAG, "Created New URL: [" + url.toString() + "] with user info: [***]");
					int	index = userInfo.indexOf(":");
					if ( index > 0 )
					{
						final String username = URLDecoder.decode(userInfo.substring(0, index), "UTF-8"); 
						final String password = URLDecoder.decode(userInfo.substring(index + 1), "UTF-8"); 
						// The authenticator is process-wide and answers only once per instance,
						// returning null on a second challenge to stop repeated attempts with the
						// same credentials.
						Authenticator.setDefault(new Authenticator() {
							int tries = 0;
						    @Override
						    protected PasswordAuthentication getPasswordAuthentication() {
						    	if ( tries > 0 )
						    		return null;
						    	tries++;
						    	Log.d(Downloader.TAG, "Authenticator being used for user [" + username + "] pw: [***] try #" + tries);
						        return new PasswordAuthentication(username, password.toCharArray());
						    }
						});
					}
				}
				connection = (HttpURLConnection) url.openConnection();
				connection.connect();

				// expect HTTP 200 OK, so we don't mistakenly save error report
				// instead of the file
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					// The HTTP status is kept as the request code, and run keeps it because it is
					// neither 0 nor 200; for example, a 404 stays 404.
					request.code = connection.getResponseCode();
					Log.e(Downloader.TAG, "Response for URL " + url + " failed with " + request.code);
					return "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage();
				}

				// If the length is unknown, getContentLength returns -1, and progress stays at 1
				// until run sets it to 100.
				request.totalSize = connection.getContentLength();
				Log.d(Downloader.TAG, "Server returned: " + connection.getResponseCode() + " total size reported: " + request.totalSize);

				// Create temp file
				File temp = new File(request.saveToFile.concat(".temp"));

				// download the file
				input = connection.getInputStream();
				output = new FileOutputStream(temp);
				Log.d(Downloader.TAG, "Created temp file " + temp.getPath() + " for download of content length: " + request.totalSize);
				byte data[] = new byte[4096];
				int count;
				request.currentSize = 0;
				while ((count = input.read(data)) != -1) {
					// Checked after each read and before the write, so a cancelled download leaves
					// no temp file behind.
					if (request.cancel) {
						output.close();
						output = null;
						boolean deleted = temp.delete();
						Log.i(Downloader.TAG, "User cancelled download. Deleting temp file = " + deleted);
						return "User cancelled";
					}
					request.currentSize += count;
					if (request.totalSize > 0) {
						// For example, 2048 of 10000 bytes gives 20. A first 4096-byte chunk of a
						// 1,000,000-byte body gives 0, which is clamped to 1. The cap of 99 leaves
						// 100 to run, after rename.
						int newProgress = (int) (request.currentSize * 100 / request.totalSize);
						if (newProgress < 1)
							newProgress = 1;
						if (newProgress > 99)
							newProgress = 99;
						if (request.progress != newProgress) {
							request.progress = newProgress;
							request.updated = true;
						}
					}
					output.write(data, 0, count);
				}

				// Done downloading
				if (output != null) {
					output.close();
					output = null;
				}

				// A size mismatch is only logged and does not count as an error.
				if (request.currentSize != temp.length()) {
					Log.w(Downloader.TAG, "Downloaded file appears corrupt " + request.currentSize + " != " + temp.length());
				}

				// Rename to non temp file
				String renamed = temp.getPath();
				// Strips the last ".temp" to recover the saveToFile path.
				renamed = renamed.substring(0, renamed.lastIndexOf(".temp"));
				Log.d(Downloader.TAG, "Renaming temp file " + temp.getPath() + " to " + renamed);
				// A failed rename is only logged, and the method still reports success.
				if (!temp.renameTo(new File(renamed))) {
					Log.e(Downloader.TAG, "Failed to rename temp file to " + renamed);
				} else {
					Log.d(Downloader.TAG, "Download of file successful. Filename: " + renamed + " Size: " + request.currentSize);
				}
				return null;
			} catch (Exception e) {
				Log.e(Downloader.TAG, "Exception: " + e.getMessage());
				return e.toString();
			} finally {
				try {
					if (output != null)
						output.close();
					if (input != null)
						input.close();
					if (connection != null)
						connection.disconnect();
				} catch (IOException ignored) {
				}
				if (wakeLock != null)
					wakeLock.release();
			}
		}
		
		/**
		 * Reads the status through Apache HttpClient without checking it; success depends on a
		 * positive content length and a decodable bitmap. The method writes request.error itself
		 * and returns it.
		 */
		private String downloadImage()
		{
			try
			{
				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(new HttpGet(request.url));
				HttpEntity ent = response.getEntity();
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(ent);
				// The body is now held in memory, so the client's connections are closed
				httpclient.getConnectionManager().shutdown();
			
				InputStream input;
				// Read the content length
				request.totalSize = bufHttpEntity.getContentLength();
				Log.d(Downloader.TAG, "Received response for photo with content length: " + request.totalSize);
				if ( request.totalSize > 0 )
				{
					input = bufHttpEntity.getContent();
					Bitmap bitmap = BitmapFactory.decodeStream(input);
					if ( bitmap != null )
					{
						File file = new File(request.saveToFile);
						FileOutputStream output = new FileOutputStream(file);
						// PNG is lossless, so Android ignores the quality value of 60.
						bitmap.compress(CompressFormat.PNG, 60, output);
						output.close();
						Log.d(Downloader.TAG, "Saved photo to: " + file.getAbsolutePath());
						
						// Create the thumbnail?
						if ( request.saveToThumbnail != null && request.saveToThumbnail.length() > 0 && request.thumbSize > 0 )
						{
							// The thumbnail is square at thumbSize on both sides, so the aspect
							// ratio is not preserved.
							Bitmap thumbnail = Bitmap.createScaledBitmap(bitmap, request.thumbSize, request.thumbSize, true);
							if ( thumbnail != null )
							{
								File thumbFile = new File(request.saveToThumbnail);
								FileOutputStream thumbOutput = new FileOutputStream(thumbFile);
								thumbnail.compress(CompressFormat.PNG, 60, thumbOutput);
								thumbOutput.close();
								Log.d(Downloader.TAG, "Saved thumbnail " + request.thumbSize + "x" + request.thumbSize + " to: " + thumbFile.getAbsolutePath());
								// createScaledBitmap can return the source bitmap itself. This
								// check keeps the original from being recycled here before its own
								// recycle below.
								if ( thumbnail != bitmap )
									thumbnail.recycle();
							} else
							{
								request.error = "Failed to create thumbnail photo.";
							}
						}
						bitmap.recycle();
					} else
					{
						request.error = "Failed to retrieve photo.";
					}
					input.close();
				} else
				{
					request.error = "Failed to download image.";
				}
			}
			catch (ClientProtocolException e) 
			{
				request.error = "Error fetching user photo: " + e.getMessage();
			} catch (IOException e) 
			{
				request.error = "Error fetching user photo: " + e.getMessage();
			} catch (Exception e)
			{
				request.error = "Error fetching user photo: " + e.getMessage();
			}
			// The error starts as an empty string, so this is always true. On success an empty
			// string is returned, which run treats as success because its length is 0.
			if ( request.error != null )
				Log.e(Downloader.TAG, request.error);
			return request.error;
		}

		@Override
		public void run() {
			String error;
			if ( !request.fetchPhoto )
				error = downloadFile();
			else
				error = downloadImage();

			if (error != null && error.length() > 0) {
				request.error = error;
				if ( request.code == 0 || request.code == 200 )
					request.code = 1;
				Log.e(Downloader.TAG,  "onPostExecute: Error: " + request.code );
			} else {
				request.progress = 100;
				request.code = 200;
				Log.d(Downloader.TAG,  "onPostExecute: Success" );
				if( request.notification != null && request.notification.length() > 0 )
				{
					CoreActivity.dispatchCustomEvent(request.notification);
				}
			}
			request.updated = true;
			if (downloader.autoCleanup) {
				downloader.resetAllFinished();
				downloader.updated = true;
			}
			downloader.scheduleDownloads();
		}
	}

}
