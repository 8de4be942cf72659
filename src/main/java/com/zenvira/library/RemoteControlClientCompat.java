package com.zenvira.library;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock-screen and media-button remote control of MediaSessionHelper, on Android's
 * RemoteControlClient. The client only shows anything once RemoteControlHelper registers it with
 * the AudioManager.
 */
@SuppressWarnings("deprecation")
public class RemoteControlClientCompat
{
    /**
     * Package-visible so that RemoteControlHelper can register this exact client with the
     * AudioManager.
     */
    final RemoteControlClient mClient;

    /**
     * @param mediaButtonIntent Broadcast sent for the media buttons pressed on the remote control
     */
    public RemoteControlClientCompat(PendingIntent mediaButtonIntent)
    {
        mClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * @param startEmpty true drops the metadata already set, false edits on top of it
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty)
    {
        // Each call wraps a new editor. What is put through it reaches the client only on that
        // editor's apply().
        return new MetadataEditorCompat(mClient.editMetadata(startEmpty));
    }

    /**
     * @param state One of RemoteControlClient's PLAYSTATE_ values
     */
    public void setPlaybackState(int state)
    {
        mClient.setPlaybackState(state);
    }

    /**
     * @param flags RemoteControlClient's FLAG_KEY_MEDIA_ values: the buttons the remote shows
     */
    public void setTransportControlFlags(int flags)
    {
        mClient.setTransportControlFlags(flags);
    }

    /**
     * Collects metadata changes; nothing reaches the remote control until apply().
     */
    public static class MetadataEditorCompat
    {
        private final RemoteControlClient.MetadataEditor mEditor;

        MetadataEditorCompat(RemoteControlClient.MetadataEditor editor)
        {
            mEditor = editor;
        }

        public void putString(int key, String value)
        {
            mEditor.putString(key, value);
        }

        public void putBitmap(int key, Bitmap bitmap)
        {
            mEditor.putBitmap(key, bitmap);
        }

        public void apply()
        {
            // Sends everything put since editMetadata to the remote control in one step.
            mEditor.apply();
        }
    }
}
