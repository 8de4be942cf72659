/*
 * Connects an app's audio playback to the system's media controls and builds a matching media
 * notification. The caller registers controls with a receiver component, then pushes title, text
 * and art through setMediaInfo and playback state through setPlaybackState. Each public call goes
 * either to a MediaSessionCompat or to a RemoteControlClientCompat, as useMediaSession decides.
 * The stored title, text, large art and state are read later by buildMediaNotification. Its Prev,
 * Play/Pause and Next buttons broadcast package-prefixed actions, which MediaNotificationReceiver
 * passes on to the MediaSessionListener, as session callbacks also do. registerRemoteControls
 * should come first, because the compat setters do nothing while no client exists.
 */
package com.zenvira.library;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.RatingCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import java.io.InputStream;

@SuppressWarnings("unused")
public class MediaSessionHelper
{
    /**
     * Used as the log tag, and also as the tag given to the MediaSessionCompat constructor in
     * registerMediaSession.
     */
    public static final String TAG = "MediaSessionHelper";
    /**
     * The two states callers pass to setPlaybackState. The compat path treats any non-zero value
     * as playing, while the session path maps any value other than these two to STATE_NONE.
     */
    public static final int PLAYBACK_STATE_STOPPED = 0;
    public static final int PLAYBACK_STATE_PLAYING = 1;
    /**
     * Action suffixes. The full broadcast action is the package name, a dot and the suffix, for
     * example "<package>.ACTION_PREV", both when the notification is built and when the receiver
     * is registered and matched.
     */
    public static final String MEDIA_ACTION_PLAYPAUSE = "ACTION_PLAYPAUSE";
    public static final String MEDIA_ACTION_NEXT = "ACTION_NEXT";
    public static final String MEDIA_ACTION_PREV = "ACTION_PREV";
    /**
     * Only stored and returned, never passed to the system. It starts as "" and setMediaTag turns
     * null into "".
     */
    private String mSessionTag;
    /**
     * The application context is kept rather than the one passed in, so the helper does not hold
     * on to a shorter-lived context.
     */
    private Context mContext;
    /**
     * Kept so unregisterRemoteControlsCompat can unregister the same component from AudioManager.
     */
    private ComponentName mRemoteReceiver;
    private RemoteControlClientCompat mRemoteControlClient;
    private MediaControllerCompat mMediaController;
    private MediaSessionCompat mMediaSession;
    private MediaNotificationReceiver mNotificationReceiver;
    /**
     * Read by buildMediaNotification to decide the ongoing flag and whether the middle button
     * shows Play or Pause.
     */
    private int mPlaybackState;
    /**
     * Title and text must both be non-null and non-empty, or buildMediaNotification returns null.
     */
    private String mContentTitle;
    private String mContentText;
    private String mAlbumArt;
    private String mLargeArt;
    private static boolean MEDIA_SESSION_ENABLED = false;
    /**
     * Package-private so MediaNotificationReceiver can reach it through mHelper. It may be null,
     * and every dispatch checks it first.
     */
    MediaSessionListener mListener;

    /**
     * Every text field starts empty, so buildMediaNotification returns null until setMediaInfo
     * supplies a non-empty title and text.
     */
    public MediaSessionHelper(Context context)
    {
        mSessionTag = "";
        mPlaybackState = PLAYBACK_STATE_STOPPED;
        mContentTitle = "";
        mContentText = "";
        mAlbumArt = "";
        mLargeArt = "";
        mContext = context.getApplicationContext();
    }

    /**
     * Loads a bitmap from the APK assets. Any exception is logged and null is returned, so callers
     * must accept a missing image.
     */
    private Bitmap decodeMediaAsset(String asset)
    {
        Bitmap bm = null;
        try
        {
            if (asset == null)
            {
                // A null name becomes an empty string and goes on to open, where any failure lands
                // in the catch below.
                asset = "";
            }

            // replace removes every "assets/" in the name, not only a leading one. For example,
            // "assets/art/cover.png" becomes "art/cover.png", which AssetManager resolves relative
            // to the assets root.
            asset = asset.replace("assets/", "");
            InputStream is = mContext.getAssets().open(asset);
            bm = BitmapFactory.decodeStream(is);
            is.close();
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to load bitmap: " + e.getMessage());
        }
        return bm;
    }

    /**
     * Session path: builds and activates a MediaSessionCompat, then routes its transport callbacks
     * to mListener.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void registerMediaSession(ComponentName component)
    {
        Log.d(TAG, "Registering Media Session");
        // Media button events are routed to the given receiver component. The two calls that
        // follow set the session flags and the local audio stream before it is activated.
        mMediaSession = new MediaSessionCompat(mContext, TAG, component, null);

        mMediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

        mMediaSession.setPlaybackToLocal(AudioManager.STREAM_MUSIC);

        mMediaSession.setActive(true);
        // The callbacks map to listener methods. Pause and stop both call onSessionStop, fast
        // forward and rewind map to the seek methods, and skip calls next or previous. Seek,
        // rating and media-button events only defer to the superclass.
        mMediaSession.setCallback(new MediaSessionCompat.Callback()
        {
            @Override
            public void onCommand(String command, Bundle extras, ResultReceiver cb)
            {
                super.onCommand(command, extras, cb);
                Log.d(TAG, "Received command: " + command);

            }

            @Override
            public void onFastForward()
            {
                super.onFastForward();
                Log.d(TAG, "Session Fast Forward");
                if (mListener != null)
                {
                    mListener.onSessionSeekForward();
                }
            }

            @Override
            public boolean onMediaButtonEvent(Intent mediaButtonEvent)
            {
                return super.onMediaButtonEvent(mediaButtonEvent);
            }

            @Override
            public void onPause()
            {
                super.onPause();
                Log.d(TAG, "Session Pause");
                if (mListener != null)
                {
                    mListener.onSessionStop();
                }
            }

            @Override
            public void onPlay()
            {
                super.onPlay();
                Log.d(TAG, "Session Play");
                if (mListener != null)
                {
                    mListener.onSessionPlay();
                }
            }

            @Override
            public void onRewind()
            {
                super.onRewind();
                Log.d(TAG, "Session Rewind");
                if (mListener != null)
                {
                    mListener.onSessionSeekBackward();
                }
            }

            @Override
            public void onSeekTo(long expectedTime)
            {
                super.onSeekTo(expectedTime);
            }

            @Override
            public void onSetRating(RatingCompat userRating)
            {
                super.onSetRating(userRating);
            }

            @Override
            public void onSkipToNext()
            {
                super.onSkipToNext();
                Log.d(TAG, "Session Skip to Next");
                if (mListener != null)
                {
                    mListener.onSessionNext();
                }
            }

            @Override
            public void onSkipToPrevious()
            {
                super.onSkipToPrevious();
                Log.d(TAG, "Session Skip to Previous");
                if (mListener != null)
                {
                    mListener.onSessionPrevious();
                }
            }

            @Override
            public void onStop()
            {
                super.onStop();
                Log.d(TAG, "Session Stop");
                if (mListener != null)
                {
                    mListener.onSessionStop();
                }
            }
        });

        // The controller only gates setSessionMediaInfo. If building it fails, the field stays
        // null and metadata updates on the session path are skipped.
        try
        {
            mMediaController = new MediaControllerCompat(mContext, mMediaSession.getSessionToken());
        }
        catch (Exception e)
        {
            Log.e(TAG, "Failed to create media controller: " + e.getMessage());
            mMediaController = null;
        }
    }

    /**
     * Compat path: registers the component for media buttons, wraps an ACTION_MEDIA_BUTTON
     * broadcast aimed at it in a PendingIntent, and registers a client that advertises next,
     * previous and play/pause.
     */
    private void registerRemoteControlsCompat(ComponentName remoteControlReceiver)
    {
        Log.d(TAG, "Registering remote control client and receiver with component: " + remoteControlReceiver);
        mRemoteReceiver = remoteControlReceiver;
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        manager.registerMediaButtonEventReceiver(mRemoteReceiver);
        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(mRemoteReceiver);
        // The intent's explicit component makes media-button presses reach only the given
        // receiver.
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0);
        mRemoteControlClient = new RemoteControlClientCompat(mediaPendingIntent);
        mRemoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE);
        RemoteControlHelper.registerRemoteControlClient(manager, mRemoteControlClient);
    }

    /**
     * The info string goes in the artist slot and the title in the title slot. A null artwork is
     * passed through unchanged.
     */
    private void setMediaInfoCompat(String title, String info, Bitmap artwork)
    {
        if (mRemoteControlClient != null)
        {
            RemoteControlClientCompat.MetadataEditorCompat metadataEditor = mRemoteControlClient.editMetadata(false);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, info);
            metadataEditor.putString(MediaMetadataRetriever.METADATA_KEY_TITLE, title);
            metadataEditor.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, artwork);
            metadataEditor.apply();
        }
    }

    /**
     * Maps the helper's two-value state onto RemoteControlClient states. Stopped becomes paused,
     * and any other value becomes playing, so a state of 2 would also show as playing.
     */
    private void setPlaybackStateCompat(int state)
    {
        if (mRemoteControlClient != null)
        {
            // This initial value is replaced in both branches below.
            int playbackState = RemoteControlClient.PLAYSTATE_PAUSED;
            if (state == PLAYBACK_STATE_STOPPED)
            {
                playbackState = RemoteControlClient.PLAYSTATE_PAUSED;
            }
            else
            {
                playbackState = RemoteControlClient.PLAYSTATE_PLAYING;
            }

            mRemoteControlClient.setPlaybackState(playbackState);
        }
    }

    /**
     * Needs both a controller and a session, so a failed controller creation skips every metadata
     * update even though the session exists.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSessionMediaInfo(String title, String info, Bitmap artwork)
    {
        if (mMediaController != null)
        {
            if (mMediaSession != null)
            {
                MediaMetadataCompat.Builder metaDataBuilder = new MediaMetadataCompat.Builder();
                metaDataBuilder.putString(MediaMetadata.METADATA_KEY_ARTIST, info);
                metaDataBuilder.putString(MediaMetadata.METADATA_KEY_TITLE, title);

                metaDataBuilder.putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, artwork);
                MediaMetadataCompat metaData = metaDataBuilder.build();
                mMediaSession.setMetadata(metaData);
            }
        }
    }

    /**
     * Maps STOPPED to STATE_PAUSED at speed 0, PLAYING to STATE_PLAYING at speed 1, and any other
     * value to STATE_NONE at speed 0. The position is always reported as unknown.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSessionPlaybackState(int state)
    {
        if (mMediaSession != null)
        {
            PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
            int playState = PlaybackState.STATE_NONE;
            float speed = 0.f;
            if (state == PLAYBACK_STATE_STOPPED)
            {
                playState = PlaybackState.STATE_PAUSED;
            }
            else if (state == PLAYBACK_STATE_PLAYING)
            {
                playState = PlaybackState.STATE_PLAYING;
                speed = 1.f;
            }

            stateBuilder.setState(playState, PlaybackState.PLAYBACK_POSITION_UNKNOWN, speed);
            mMediaSession.setPlaybackState(stateBuilder.build());
        }
    }

    /**
     * No body, so setTransportControlFlags has no effect on the session path.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setSessionTransportControlFlags(int flags)
    {
    }

    private void setTransportControlFlagsCompat(int flags)
    {
        if (mRemoteControlClient != null)
        {
            mRemoteControlClient.setTransportControlFlags(flags);
        }
    }

    /**
     * Deactivates before releasing, then clears the field so a second call does nothing.
     * mMediaController is left as it is.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void unregisterMediaSession()
    {
        if (mMediaSession != null)
        {
            Log.d(TAG, "Unregistering Media Session");
            mMediaSession.setActive(false);
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    /**
     * The client and the receiver component are released separately, each behind its own null
     * check, so either may be missing and a repeated call does nothing.
     */
    private void unregisterRemoteControlsCompat()
    {
        AudioManager manager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        if (mRemoteControlClient != null)
        {
            Log.d(TAG, "Unregistering remote control client");
            RemoteControlHelper.unregisterRemoteControlClient(manager, mRemoteControlClient);
            mRemoteControlClient = null;
        }

        if (mRemoteReceiver != null)
        {
            Log.d(TAG, "Unregistering remote control receiver");
            manager.unregisterMediaButtonEventReceiver(mRemoteReceiver);
            mRemoteReceiver = null;
        }
    }

    /**
     * MEDIA_SESSION_ENABLED is a static false that nothing in this class changes, so every path
     * goes through the RemoteControlClient compat branch, even on Lollipop and later.
     */
    private boolean useMediaSession()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            return MEDIA_SESSION_ENABLED;
        }
        return false;
    }

    /**
     * Construct a media notification using the current MediaSessionHelper set information.
     *
     * @param appName A custom app name to override the embedded name
     * @return A media notification object built from the internal data
     */
    public Notification buildMediaNotification(String appName)
    {
        // Stays null when the title or the text is null or empty, and the caller gets null back.
        Notification result = null;
        if (mContentTitle != null && mContentText != null)
        {
            if (mContentTitle.length() > 0 && mContentText.length() > 0)
            {
                NotificationHelper notificationHelper = new NotificationHelper(mContext);
                NotificationHelper.BuilderInterface builder = notificationHelper.getBuilder();
                builder.setWhen(0);
                builder.setContentInfo("");
                builder.setContentTitle(mContentTitle);
                builder.setContentText(mContentText);
                builder.setVisibility(Notification.VISIBILITY_PUBLIC);
                builder.setPriority(Notification.PRIORITY_HIGH);

                String packageName = mContext.getPackageName();

                // getIdentifier returns 0 when no drawable named ic_notification exists, and then
                // no small icon is set.
                int resId = mContext.getResources().getIdentifier("ic_notification", "drawable", packageName);
                if (resId != 0)
                {
                    builder.setSmallIcon(resId);
                }

                // Only the large art is decoded here. The album art was decoded when setMediaInfo
                // ran.
                Bitmap largeImage = decodeMediaAsset(mLargeArt);
                if (largeImage != null)
                {
                    builder.setLargeIcon(largeImage);
                }
                // The tapped notification opens class "<package>.<activityName>". The name comes
                // from the app_name string resource unless a non-empty appName replaces it. For
                // package p and appName "MainActivity", the target is "p.MainActivity".
                resId = mContext.getResources().getIdentifier("app_name", "string", packageName);

                String activityName = "";
                if (resId != 0)
                {
                    activityName = mContext.getResources().getString(resId);
                }

                if (appName != null)
                {
                    if (appName.length() > 0)
                    {
                        Log.d(TAG, "Overriding App Name with " + appName);
                        activityName = appName;
                    }
                }

                Intent open = new Intent();
                open.setClassName(mContext.getPackageName(), mContext.getPackageName() + "." + activityName);
                open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_UPDATE_CURRENT with request code 0 makes a rebuilt notification refresh the
                // extras of the existing content PendingIntent.
                PendingIntent openIntent = PendingIntent.getActivity(mContext, 0, open, PendingIntent.FLAG_UPDATE_CURRENT);
                builder.setContentIntent(openIntent);
                // The notification can be dismissed only while not playing.
                builder.setOngoing(mPlaybackState == PLAYBACK_STATE_PLAYING);

                int iconPrev;
                int iconNext;
                int iconPlayPause;
                // Setup actions
                Intent previous = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_PREV);
                Intent next = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_NEXT);
                Intent playPause = new Intent(mContext.getPackageName() + "." + MEDIA_ACTION_PLAYPAUSE);

                // All three use request code 0, but their distinct actions keep them apart.
                // FLAG_CANCEL_CURRENT cancels the matching PendingIntent from an earlier build and
                // creates a fresh one.
                PendingIntent pendingPrevious = PendingIntent.getBroadcast(mContext, 0, previous, PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent pendingNext = PendingIntent.getBroadcast(mContext, 0, next, PendingIntent.FLAG_CANCEL_CURRENT);
                PendingIntent pendingPlayPause = PendingIntent.getBroadcast(mContext, 0, playPause, PendingIntent.FLAG_CANCEL_CURRENT);

                String titlePlay;
                // The middle button offers the opposite of the current state: Pause while playing,
                // Play otherwise. Either press sends the same toggle broadcast.
                if (mPlaybackState == PLAYBACK_STATE_PLAYING)
                {
                    titlePlay = "Pause";
                    iconPlayPause = mContext.getResources().getIdentifier("ic_action_pause", "drawable", packageName);
                }
                else
                {
                    titlePlay = "Play";
                    iconPlayPause = mContext.getResources().getIdentifier("ic_action_play", "drawable", packageName);
                }

                // Any of these lookups may return 0 if the drawable is absent, and the id is
                // passed to addAction as it is.
                iconPrev = mContext.getResources().getIdentifier("ic_action_rewind", "drawable", packageName);
                iconNext = mContext.getResources().getIdentifier("ic_action_ff", "drawable", packageName);
                builder.addAction(iconPrev, "Prev", pendingPrevious);
                builder.addAction(iconPlayPause, titlePlay, pendingPlayPause);
                builder.addAction(iconNext, "Next", pendingNext);
                // The indices 0, 1 and 2 follow the addAction order: Prev, Play/Pause, Next.
                // CompatBuilder ignores this call.
                builder.setShowActionsInCompactView(0, 1, 2);

                result = builder.build();
            }
        }
        return result;
    }

    public String getSessionTag()
    {
        return mSessionTag;
    }

    /**
     * Returns null on the compat path or before a session is registered, so callers must handle a
     * missing token.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public MediaSessionCompat.Token getSessionToken()
    {
        if (useMediaSession())
        {
            if (mMediaSession != null)
            {
                return mMediaSession.getSessionToken();
            }
        }
        return null;
    }

    /**
     * Activate remote controls using internal techniques.
     *
     * @param remoteControlReceiver
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void registerRemoteControls(ComponentName remoteControlReceiver)
    {
        // The notification receiver is registered at most once, guarded by the null check, even if
        // this method is called again. The chosen control path is registered again on each call.
        if (useMediaSession())
        {
            registerMediaSession(remoteControlReceiver);
        }
        else
        {
            registerRemoteControlsCompat(remoteControlReceiver);
        }

        if (mNotificationReceiver == null)
        {
            mNotificationReceiver = new MediaNotificationReceiver(this);
            String packageName = mContext.getPackageName();
            IntentFilter filter = new IntentFilter();
            filter.addAction(packageName + "." + MEDIA_ACTION_PLAYPAUSE);
            filter.addAction(packageName + "." + MEDIA_ACTION_NEXT);
            filter.addAction(packageName + "." + MEDIA_ACTION_PREV);
            // Dock events and audio-becoming-noisy broadcasts are listened for together with the
            // notification actions, and the receiver turns them into onSessionPause.
            filter.addAction(Intent.ACTION_DOCK_EVENT);
            filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            mContext.registerReceiver(mNotificationReceiver, filter);
        }
    }

    /**
     * Set the media information to display throughout the system. <br>
     * Use this in conjunction with setPlaybackState().
     * <p>
     * Do not use this more than necessary.
     *
     * @param contentTitle
     * @param contentText
     * @param albumArt     Art passed to the remote control or session metadata
     * @param largeArt     Large icon shown in the media notification
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setMediaInfo(String contentTitle, String contentText, String albumArt, String largeArt)
    {
        // The values are stored before any client check, so buildMediaNotification can use them
        // even when no controls are registered.
        mContentTitle = contentTitle;
        mContentText = contentText;
        mAlbumArt = albumArt;
        mLargeArt = largeArt;

        // The album art is read from assets again on every call. Null or unreadable art reaches
        // the metadata setters as a null bitmap.
        Bitmap artwork = decodeMediaAsset(mAlbumArt);
        if (useMediaSession())
        {
            setSessionMediaInfo(contentTitle, contentText, artwork);
        }
        else
        {
            setMediaInfoCompat(contentTitle, contentText, artwork);
        }
    }

    public void setMediaSessionListener(MediaSessionListener listener)
    {
        mListener = listener;
    }

    /**
     * Set an arbitrary media tag to associate with the current active session.
     *
     * @param sessionTag
     */
    public void setMediaTag(String sessionTag)
    {
        if (sessionTag == null)
        {
            sessionTag = "";
        }

        mSessionTag = sessionTag;
    }

    /**
     * Set the current playback state, this should be called immediately after a state change.<br>
     * One of: {PLAYBACK_STATE_STOPPED, PLAYBACK_STATE_PLAYING}
     *
     * @param playbackState The playback state, one of {PLAYBACK_STATE_STOPPED, PLAYBACK_STATE_PLAYING}
     */
    public void setPlaybackState(int playbackState)
    {
        // Stored first so a later buildMediaNotification reflects it, whichever control path is
        // active.
        mPlaybackState = playbackState;
        if (useMediaSession())
        {
            setSessionPlaybackState(mPlaybackState);
        }
        else
        {
            setPlaybackStateCompat(mPlaybackState);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void setTransportControlFlags(int value)
    {
        if (useMediaSession())
        {
            setSessionTransportControlFlags(value);
        }
        else
        {
            setTransportControlFlagsCompat(value);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void unregisterRemoteControls()
    {
        if (useMediaSession())
        {
            unregisterMediaSession();
        }
        else
        {
            unregisterRemoteControlsCompat();
        }

        // The field is cleared after unregistering, so a later registerRemoteControls registers a
        // new receiver.
        if (mNotificationReceiver != null)
        {
            mContext.unregisterReceiver(mNotificationReceiver);
            mNotificationReceiver = null;
        }
    }

    /**
     * Static nested receiver that holds the helper explicitly. It reads the helper's listener at
     * the moment each broadcast arrives.
     */
    public static class MediaNotificationReceiver extends BroadcastReceiver
    {
        final MediaSessionHelper mHelper;

        public MediaNotificationReceiver(MediaSessionHelper helper)
        {
            mHelper = helper;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts with a null action or an action that does not match are ignored.
            String action = intent.getAction();
            if (action != null)
            {
                Log.d(MediaSessionHelper.TAG, "Received media notification action: " + action);
                // Uses the receiving context's package name, the same prefix used when the
                // notification intents and the filter were built.
                String packageName = context.getPackageName();
                if (action.equals(packageName + "." + MediaSessionHelper.MEDIA_ACTION_PLAYPAUSE))
                {
                    if (mHelper.mListener != null)
                    {
                        mHelper.mListener.onSessionTogglePlay();
                    }
                }
                else if (action.equals(packageName + "." + MediaSessionHelper.MEDIA_ACTION_NEXT))
                {
                    if (mHelper.mListener != null)
                    {
                        mHelper.mListener.onSessionNext();
                    }
                }
                else if (action.equals(packageName + "." + MediaSessionHelper.MEDIA_ACTION_PREV))
                {
                    if (mHelper.mListener != null)
                    {
                        mHelper.mListener.onSessionPrevious();
                    }
                }
                else if (action.equals(Intent.ACTION_DOCK_EVENT) || action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
                {
                    if (mHelper.mListener != null)
                    {
                        mHelper.mListener.onSessionPause();
                    }
                }
            }
        }
    }

    /**
     * Callbacks the helper raises. onSessionTogglePlay comes from the notification's play/pause
     * button, and onSessionPause from dock or noisy-audio broadcasts. onSessionStop is raised for
     * both session pause and session stop.
     */
    public interface MediaSessionListener
    {
        /**
         * Called when the system wants to stop audio playback.
         */
        void onSessionStop();

        /**
         * Called when the system wants to pause audio playback.
         */
        void onSessionPause();

        /**
         * Called when the system wants to play audio.
         */
        void onSessionPlay();

        /**
         * Called when the system wants to toggle audio playback.
         */
        void onSessionTogglePlay();

        /**
         * Called when the system wants to ffwd audio.
         */
        void onSessionSeekForward();

        /**
         * Called when the system wants to rewind audio.
         */
        void onSessionSeekBackward();

        /**
         * Called when the system has an active session and the next song is requested.
         */
        void onSessionNext();

        /**
         * Called when the system has an active session and the prev song is requested.
         */
        void onSessionPrevious();
    }
}
