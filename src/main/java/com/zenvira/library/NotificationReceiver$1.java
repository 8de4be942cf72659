package com.zenvira.library;

import android.media.MediaPlayer;

/**
 * Frees the MediaPlayer that NotificationReceiver made for a single notification sound.
 */
class NotificationReceiver$1 implements MediaPlayer.OnCompletionListener {

   final NotificationReceiver receiver;

   NotificationReceiver$1(NotificationReceiver receiver) {
      this.receiver = receiver;
   }

   public void onCompletion(MediaPlayer player) {
      // A player that started is released here, after playback completes.
      player.release();
   }
}
