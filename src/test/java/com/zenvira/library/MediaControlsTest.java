/*
 * Checks what the "mediaControls" define sets up: a remote-control client with a media session, a
 * media notification, media buttons and audio-focus handling. These report to the game as the
 * native calls that nativeCalls() returns. setUp resets CoreActivity's static helper and
 * interrupted flag before each start, so nothing one test leaves behind reaches the next. Tests
 * drive the game side through the setMedia calls and the system side through pending intents,
 * broadcasts and the focus listener, then compare the recorded calls.
 */
package com.zenvira.library;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.zenvira.compulsive.CompulsiveTestBase;
import com.zenvira.compulsive.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/** Media controls (define "mediaControls"): remote control, media notification, buttons, audio focus. */
@SuppressWarnings("deprecation")
public class MediaControlsTest extends CompulsiveTestBase {

    /**
     * Game callbacks expected in nativeCalls().
     */
    private static final String PAUSE = "handleRemotePauseEvent";
    private static final String PLAY = "handleRemotePlayEvent";

    @Before
    public void setUp() {
        // Every sound reports 3000 ms, so playSound can load a file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        // These statics outlive the activity; a helper or interrupted flag left over would change
        // what start sets up and what focus regain resumes.
        ReflectionHelpers.setStaticField(CoreActivity.class, "mediaSessionHelper", null);
        ReflectionHelpers.setStaticField(CoreActivity.class, "mMediaInterrupted", false);
        start("mediaControls", "soundmixer");
        // Drops calls made during start so each test sees only its own.
        nativeCalls().clear();
    }

    /** The remote-control client that MediaSessionHelper registered, or null. */
    private static RemoteControlClient client() {
        Object helper = ReflectionHelpers.getStaticField(CoreActivity.class, "mediaSessionHelper");
        // The framework client sits inside the compat wrapper the helper holds.
        return helper == null ? null : ReflectionHelpers.<RemoteControlClientCompat>getField(helper, "mRemoteControlClient").mClient;
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(CoreActivity.MEDIA_NOTIFICATION_ID);
    }

    private ShadowAudioManager audio() {
        return shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
    }

    private void press(RemoteControlClient client, int key) throws Exception {
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            // Each key is sent as a down and an up event through the client's media-button intent,
            // like a hardware button.
            client.getRcMediaIntent().send(activity, 0, new Intent().putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, key)));
        }
        idle();
    }

    @Test
    public void mediaControlsFollowTheGameAndComeBackOnResume() {
        RemoteControlClient client = client();
        assertNotNull(client.getMediaSession());
        // The activity itself must be the focus listener.
        assertSame(activity, audio().getLastAudioFocusRequest().listener);

        CoreActivity.setMediaInfo("Song", "Band", "", "");
        CoreActivity.setMediaStatePlaying(true);
        MediaMetadata metadata = ReflectionHelpers.getField(client, "mMediaMetadata");
        assertEquals("Song", metadata.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("Band", metadata.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, (int) ReflectionHelpers.getField(client, "mPlaybackState"));
        assertEquals("Song", notification().extras.getString(Notification.EXTRA_TITLE));

        // Disabling must remove the notification, release the session and helper and give up
        // focus.
        CoreActivity.setMediaControlsEnabled(false);
        assertNull(notification());
        assertNull(client.getMediaSession());
        assertNull(client());
        assertSame(activity, audio().getLastAbandonedAudioFocusListener());

        // A pause and resume recreates the controls.
        controller.pause().resume();
        assertNotNull(client().getMediaSession());
    }

    @Test
    public void theNotificationShowsTheSongWithPrevPlayPauseNext() {
        CoreActivity.setMediaInfo("Song", "Band", "", "");
        Notification shown = notification();
        assertEquals("Band", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_notification, shown.getSmallIcon().getResId());
        // When not playing, the notification is not ongoing, so it can be dismissed.
        assertEquals(0, shown.flags & Notification.FLAG_ONGOING_EVENT);
        assertEquals("com.zenvira.compulsive.Compulsive", shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
        String[] titles = {"Prev", "Play", "Next"};
        int[] icons = {R.drawable.ic_action_rewind, R.drawable.ic_action_play, R.drawable.ic_action_ff};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], shown.actions[i].title);
            assertEquals(icons[i], shown.actions[i].getIcon().getResId());
        }

        // Playing swaps Play for Pause and makes the notification ongoing.
        CoreActivity.setMediaStatePlaying(true);
        shown = notification();
        assertEquals("Pause", shown.actions[1].title);
        assertEquals(R.drawable.ic_action_pause, shown.actions[1].getIcon().getResId());
        assertEquals(Notification.FLAG_ONGOING_EVENT, shown.flags & Notification.FLAG_ONGOING_EVENT);

        // An empty artist removes the notification.
        CoreActivity.setMediaInfo("Song", "", "", "");
        assertNull(notification());
    }

    @Test
    public void buttonsNotificationActionsAndNoisyAudioReachTheGame() throws Exception {
        RemoteControlClient client = client();
        CoreActivity.setMediaInfo("Song", "Band", "", "");
        Notification shown = notification();
        press(client, KeyEvent.KEYCODE_MEDIA_NEXT);
        for (Notification.Action action : shown.actions) {
            action.actionIntent.send();
        }
        activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        // Order: the button's next, then the three actions prev, toggle and next, then noisy audio
        // pauses.
        assertEquals(asList("handleRemoteNextEvent", "handleRemotePrevEvent", "handleRemoteToggleEvent", "handleRemoteNextEvent", PAUSE), nativeCalls());

        CoreActivity.setMediaControlsEnabled(false);
        nativeCalls().clear();
        // After disabling, neither the old button intent nor an old action reaches the game.
        press(client, KeyEvent.KEYCODE_MEDIA_PLAY);
        shown.actions[1].actionIntent.send();
        idle();
        assertEquals(asList(), nativeCalls());
    }

    @Test
    public void losingFocusPausesAndRegainingItResumesWhatWasPlaying() throws Exception {
        AudioManager.OnAudioFocusChangeListener focus = audio().getLastAudioFocusRequest().listener;
        CoreActivity.setMediaInfo("Song", "Band", "", "");
        CoreActivity.setMediaStatePlaying(true);
        // A lasting loss pauses and shows Play; the transient loss pauses again, but regaining
        // focus resumes nothing, since no sound was playing.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals("Play", notification().actions[1].title);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(asList(PAUSE, PAUSE), nativeCalls());

        String sound = File.createTempFile("song", ".mp3").getPath();
        // With the sound mixer playing a file, a transient loss pauses and regaining focus plays
        // again.
        CoreActivity.playSound(sound);
        idle();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(asList(PAUSE, PAUSE, PAUSE, PLAY), nativeCalls());

        // Media controls without the sound mixer: nothing was playing to resume.
        controller.pause().stop().destroy();
        start("mediaControls", "");
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Only the pause is reported.
        assertEquals(asList(PAUSE), nativeCalls());
    }
}
