package com.zenvira.library;

import android.media.AudioManager;

/**
 * Registers a RemoteControlClientCompat with the system's audio manager, which then shows it and
 * routes the media buttons to its intent.
 */
@SuppressWarnings("deprecation")
public class RemoteControlHelper
{
    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client)
    {
        audioManager.registerRemoteControlClient(client.mClient);
    }

    public static void unregisterRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat client)
    {
        // Must be given the same compat instance that was registered, since both calls use its
        // mClient.
        audioManager.unregisterRemoteControlClient(client.mClient);
    }
}
