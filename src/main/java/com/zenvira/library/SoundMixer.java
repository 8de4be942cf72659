/*
 * Plays bundled assets, local files and network streams through one MediaPlayer per name, held in
 * a map of SoundPlayer records that also measure playback time by wall clock. setupSound creates
 * the record and player; local sources are prepared synchronously and URLs asynchronously.
 * playSound then toggles start and pause on the UI thread, and the query methods read status,
 * position and duration from the record. A completion callback only flags the record. checkup, run
 * by the status, seek and play paths, releases the player once the measured time reaches the
 * duration. stopSound and stopSounds release players and drop records, so a later play rebuilds
 * them.
 */
package com.zenvira.library;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Keeps one SoundPlayer per file name. Every public instance method is synchronized on the mixer,
 * because players are also touched from UI-thread callbacks.
 */
public class SoundMixer {
	Activity mContext;
	Map soundPlayers = new HashMap();
	public String soundDir;

	
	static String TAG = "SoundMixer";
	/**
	 * Shared by all mixers. An empty agent means network sources are opened with no custom
	 * headers, and the referer is only sent together with a non-empty agent.
	 */
	private static String AGENT = "";
	private static String REFERER = "";
	
	/**
	 * Matched as case-sensitive suffixes in getSounds, so a name ending in ".MP3" is not listed.
	 */
	static String[] SUPPORTED_FORMATS = {".mp3",".wav",".3gp",".flac",".ogg",
		                                 ".mp4",".m4a",".aac"};
	
	public static synchronized void setUserAgent(String agent) {
		Log.d(TAG, "Java::setUserAgent "+agent);
		AGENT = agent;
	}
	public static synchronized void setReferer(String referer) {
		Log.d(TAG, "Java::setReferer "+referer);
		REFERER = referer;
	}
	
	public SoundMixer(Activity context) {
		mContext = context;
		
		// Ends with a separator so getSounds can append bare file names to it.
		soundDir = Environment.getExternalStorageDirectory().getAbsolutePath()+File.separatorChar+"SoundEffects"+File.separatorChar;
	}
	
	/**
	 * Only a player that is playing right now counts; paused, preparing or released ones do not.
	 */
	public synchronized boolean areSoundsPlaying() {
		Log.d(TAG,"Java::areSoundsPlaying");
		Iterator it = soundPlayers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			String key = (String)pairs.getKey();
			SoundPlayer sp = (SoundPlayer)pairs.getValue();
			if (sp.mp != null && sp.mp.isPlaying()) {
				return true;
			}
		}
		return false;
	}

	public synchronized float getSoundDuration(String fileName) {
		SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
		if (sp == null) {
			return 0;
		}
		// duration is in milliseconds, so 2500 gives 2.5 seconds. The result is 0 for an unknown
		// name or a stream still preparing.
		return (float)sp.duration / 1000;
	}

	public synchronized float getSoundPos(String fileName) {
		
		float pos = 0;
		SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
		
		if (sp != null && sp.mp != null) {
			// Position comes from the record's wall-clock measure, not from MediaPlayer, and is
			// clamped to 0..duration before conversion. For example, elapsed 3200 with duration
			// 3000 returns 3.0.
			pos = sp.elapsed();
			if (pos < 0) {
				pos = 0;
			}
			if (pos > sp.duration) {
				pos = sp.duration;
			}
			pos = pos / 1000; 
		}
		return pos;
	}

	public synchronized int getSoundStatus(String fileName) {
		SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
		if (sp == null) {
			return 0;
		} else {
			// checkup runs first, so a sound whose measured time has reached its duration reports
			// 0 instead of a stale 1.
			sp.checkup();
			return sp.status;
		}
	}
	
	public synchronized String getSounds() {
		File file = new File(soundDir);
		// If the directory cannot be created, the isDirectory check fails and an empty string is
		// returned.
		file.mkdirs();
		Log.d(TAG, "Java::getSounds external directory: "+soundDir);
		file = new File(soundDir);
		StringBuilder sb = new StringBuilder();

		if (!file.isDirectory()) {
			return sb.toString();
		}
		
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File f, String s) {
				int x;
				boolean result = false;
				for (x=0; x<SUPPORTED_FORMATS.length; x++) {
					if (s.endsWith(SUPPORTED_FORMATS[x])) {
						result = true;
						break;
					}
				}
				return result;
			}
		};
		
		// The result is comma-separated full paths, soundDir plus each name, in the order
		// File.list gives, which is not sorted.
		String[] items = file.list(filter);
		if (items != null) {
			for (int x=0; x<items.length; x++) {
				Log.d(TAG, "Java::getSounds found: "+items[x]);
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(soundDir);
				sb.append(items[x]);
			}
		}
		return sb.toString();
	}

	public synchronized void pauseSounds() {
		Log.d(TAG,"Java::pauseSounds");
		Iterator it = soundPlayers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			String key = (String)pairs.getKey();
			SoundPlayer sp = (SoundPlayer)pairs.getValue();
			if (sp.mp != null) {
				try {
					if (sp.mp.isPlaying()) {
						Log.d(TAG,"Java::pauseSound "+sp.filename);
						sp.mp.pause();
						// Status stays 1 here, so resumeSounds restarts exactly these players.
						// sp.pause folds the running time into totalTime so the position stops
						// advancing.
						sp.pause();
					}
				} catch(Exception e) {
					
				}
			}
		}
	}
	
	public synchronized void playSound(final String fileName) {
		Log.d(TAG, "Java::playSound "+fileName);
		SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
		if (sp != null) {
			sp.checkup();
		}
		
		// A missing record, or one whose player was released by checkup or by an error, is
		// rebuilt; for a local source this prepares it again.
		if (sp == null || sp.mp == null) {
			setupSound(fileName);
			sp = (SoundPlayer)soundPlayers.get(fileName);
		}
		
		if (sp == null || sp.mp == null) {
			Log.e(TAG, "Java::playSound failed to setup sound player");
			return;
		}

		// While a network source is still preparing, the request is dropped, and the caller must
		// call again after onPrepared has run.
		if (sp.preparing) {
			Log.w(TAG,"Java::playSound waiting for async prepare to complete");
			return;
		}
		
		// Status is set before the UI-thread hop, so a status query made right after this call
		// already sees 1.
		if (sp.status == 0) {
			sp.status = 1;
		}
		
		// MediaPlayer calls run on the UI thread, holding the mixer's lock like the public methods.
		// The player is looked up again inside run because the map may have changed by then; a
		// sound stopped in the meantime is left alone.
		mContext.runOnUiThread(new Runnable() {
			public void run() {
				synchronized (SoundMixer.this) {
					SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
					if (sp == null || sp.mp == null) {
						return;
					}

					try {
						// The listener only flags completion; the player is released later by
						// checkup, once the measured time has reached the duration.
						sp.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								Log.d(TAG,"Java::playSound finished: "+fileName);
								synchronized (SoundMixer.this) {
									SoundPlayer player = (SoundPlayer) soundPlayers.get(fileName);
									if (player != null) {
										player.complete = true;	
									}
								}
							}
						});

						// A call on a sound that is already playing pauses it with status 2, so
						// the same call toggles between play and pause.
						if (sp.mp.isPlaying()) {
							Log.d(TAG,"Java::playSound pause sound: "+fileName);
							sp.mp.pause();
							sp.status = 2;
							sp.pause();
						} else {
							Log.d(TAG,"Java::playSound start sound: "+fileName);
							sp.mp.start();
							sp.status = 1;
							sp.start();
						}

						Log.d(TAG,"Java::playsound media state: "+sp.mp.isPlaying()+" player state: "+sp.status);
					} catch(Exception e) {
						Log.e(TAG,"Java::Exception playing sound "+e.getMessage());
						Toast.makeText(mContext, "Error playing sound", Toast.LENGTH_LONG).show();
					
						// After a failure the record keeps its entry with status 3 and no player,
						// so the next playSound goes through setupSound again.
						if (sp.mp != null) {
							sp.mp.release();
							sp.mp = null;
						}
						sp.status = 3;
					}
				}
			}
		});
	}

	public synchronized void resumeSounds() {
		Log.d(TAG,"Java::resumeSounds");
		Iterator it = soundPlayers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			String key = (String)pairs.getKey();
			SoundPlayer sp = (SoundPlayer)pairs.getValue();
			if (sp.mp != null) {
				try {
					// Only status 1 resumes. Sounds paused by pauseSounds keep 1, while sounds
					// paused by the playSound toggle carry 2 and stay paused.
					if (sp.status == 1 && !sp.mp.isPlaying()) {
						Log.d(TAG,"Java::resume "+sp.filename);
						sp.mp.start();
						sp.start();
					}
				} catch(Exception e) {
					
				}
			}
		}
		
	}
	
	public synchronized void setSoundPos(String fileName, float pos) {
		SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
		if (sp != null) {
			sp.checkup();
			if (sp.mp != null) {
				// Timing is cleared, then totalTime is seeded with the target, so a position of
				// 1.5 becomes 1500 ms and elapsed counts on from there. The timer restarts only if
				// the player is running, so a paused sound holds its new position.
				sp.reset();
				int ms = (int) (pos * 1000.0f);
				sp.totalTime = ms;
				sp.mp.seekTo(ms);
				if (sp.mp.isPlaying()) {
					sp.start();
				}
			}
		}
	}

	/**
	 * An existing record is reused, and a MediaPlayer is built only when none is attached.
	 */
	public synchronized void setupSound(final String fileName) {
		SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
		
		if (sp == null) {
			Log.d(TAG, "Java::setupSound "+fileName+" with new sound player");
			sp = new SoundPlayer(this);
			sp.filename = fileName;
			soundPlayers.put(fileName, sp);
		}
		
		if (sp.mp == null) {
			Log.d(TAG, "Java::setupSound "+fileName+" with new media player");
			try {
				sp.mp = new MediaPlayer();
			
				boolean localPlayback = false;
				
				// Determine if this is from the assets directory, a file or a URL
				if (!fileName.contains("/")) {
					AssetFileDescriptor afd = mContext.getAssets().openFd("sounds/"+fileName);
					sp.mp.setDataSource(afd.getFileDescriptor(),afd.getStartOffset(),afd.getLength());
					afd.close();
					localPlayback = true;
				} else 	if (fileName.contains("http:") || fileName.contains("https:")) {
					if (AGENT.length()==0) {
						Log.d(TAG, "Java::setupSound setDataSource with no custom user agent");
						sp.mp.setDataSource(fileName);
					} else {
						Log.d(TAG, "Java::setupSound setDataSource with agent: "+AGENT);
						Map info = new HashMap();
						info.put("User-Agent", AGENT);
						// The same agent string is sent in both the User-Agent and X-App headers.
						info.put("X-App", AGENT);
						if (REFERER.length()>0) {
							info.put("Referer", REFERER);
						}
						sp.mp.setDataSource(mContext,Uri.parse(fileName),info);
					}
				} else {
					// Assume local file so playback can be synchronous
					FileInputStream fis = new FileInputStream(fileName);
			        sp.mp.setDataSource(fis.getFD());
			        fis.close();
			        localPlayback = true;
				}
				
				sp.mp.setLooping(false);
				
				if (localPlayback) {
					Log.d(TAG, "Java::setupSound Local playback preparing audio now");
					// Local sources are prepared here, so the duration is known when setupSound
					// returns and status stays 0.
					sp.mp.prepare();
					sp.duration = sp.mp.getDuration();
				} else {
				    sp.mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						public void onPrepared(MediaPlayer mp) {
							Log.d(TAG,"Java::setupSound async finished prepare");
							synchronized (SoundMixer.this) {
								SoundPlayer sp = (SoundPlayer) soundPlayers.get(fileName);
								if (sp != null) {
									sp.duration = sp.mp.getDuration();
									sp.status = 0;
									sp.preparing = false;
								}
							}
						}
					});

					// Kick off loading the sound over the network
					Log.d(TAG, "Java::setupSound Network playback preparing audio async");
				    // preparing and status 4 block playSound until onPrepared clears them and sets
				    // status 0. The duration stays 0 until then.
				    sp.preparing = true;
					sp.status = 4; // preparing
					sp.mp.prepareAsync();
				}
				// Clears the timing counters, so a rebuilt player starts measuring from zero.
				sp.reset();
			} catch(Exception e) {
				Log.e(TAG,"Java::Exception during setup of sound "+e.getMessage());
				if (sp.mp != null) {
					sp.mp.release();
					sp.mp = null;
				}
				sp.status = 3; // error
			}
		}
	}
	
	public synchronized void stopSound(String fileName) { 
		SoundPlayer sp = (SoundPlayer)soundPlayers.get(fileName);
		if (sp != null && sp.mp != null) {
			try {
				Log.d(TAG, "Java::stopSound "+sp.filename);
				sp.mp.stop();
				sp.mp.release();
				sp.mp = null;
			} catch(Exception e) {
				Log.e(TAG,"SoundMixer::stopSound, failed to stop sound.");
				sp.mp.release();
				sp.mp = null;
			}
			// The record is removed, so status and duration for this name read 0 afterwards.
			soundPlayers.remove(fileName);
		}
	}

	
	public synchronized void stopSounds() {
		Log.d(TAG,"Java::stopSounds");
		Iterator it = soundPlayers.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry pairs = (Map.Entry)it.next();
			String key = (String)pairs.getKey();
			SoundPlayer sp = (SoundPlayer)pairs.getValue();
			if (sp.mp != null) {
				try {
					Log.d(TAG, "Java::stopSound "+sp.filename);
					sp.mp.stop();
					sp.mp.release();
				} catch(Exception e) {
					sp.mp.release();
				}
				// Release runs in the catch too, so a player that fails to stop is still freed
				// before its reference is dropped.
				sp.mp=null;
			}
		}
		// The map is cleared after the loop rather than through the iterator, so it is not changed
		// mid-iteration.
		soundPlayers.clear();
	}

	static class SoundPlayer {
		String filename;
		int status; // 0 = not playing, 1 = playing, 2 = paused, 3 = error, 4 = preparing
		MediaPlayer mp;
		/**
		 * duration is the MediaPlayer length in ms. startTime is the wall-clock ms of the current
		 * run, or 0 when not running. totalTime is the ms accumulated from earlier runs.
		 */
		long duration;
		long startTime;
		long totalTime;
		/**
		 * Set by the completion listener and consumed by checkup.
		 */
		boolean complete;
		boolean preparing;
		final SoundMixer mixer;
			
		SoundPlayer(SoundMixer parent) {
			mixer = parent;
			status=0;
			mp = null;
			duration = 0;
			startTime = 0;
			totalTime = 0;
			complete = false;
			preparing = false;
		}
		
		/**
		 * Release happens only when the complete flag is set and the measured time has reached the
		 * duration. Otherwise nothing changes, and a later call tries again.
		 */
		synchronized void checkup() {
			if (complete) {
				if (mp != null) {
					long elapsed = elapsed();
					if (elapsed >= duration) {
						Log.d(SoundMixer.TAG, "SoundPlayer::cleanup "+filename);
						mp.release();
						mp = null;
						status = 0;
						reset();
						complete = false;
						preparing = false;
					}
				}
			}
		}
		
		/**
		 * For example, totalTime 2000 with a run started 500 ms ago gives 2500.
		 */
		synchronized long elapsed() {
			if (startTime == 0) {
				// Return the amount of time that was last measured
				return totalTime;
			} else {
				// Return the previously measured time and
				// include the elapsed time measured since start() was called
				return totalTime + (System.currentTimeMillis() - startTime);
			}
		}
		
		synchronized void pause() {
			// The guard keeps a repeated pause from adding the same run twice.
			if (startTime != 0) {
				totalTime += System.currentTimeMillis() - startTime;
				startTime = 0;
			}		
		}
		
		synchronized void reset() {
			startTime = 0;
			totalTime = 0;
		}
		
		synchronized void start() {
			// A repeated start keeps the existing startTime, so a running measure is not
			// restarted.
			if (startTime <= 0) {
				startTime = System.currentTimeMillis();
			}		
		}	
	}
}
