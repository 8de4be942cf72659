/*
 * Plays sounds through CoreActivity's static sound calls after the game starts with the soundmixer
 * parameter, with Robolectric's MediaPlayer shadow giving every source a 3 second length. A local
 * HTTP server records the User-Agent and Referer of stream requests. The shadow below makes
 * setDataSource really send a request so those headers reach the server. As the tests show, status
 * 0 means stopped, 1 playing, 2 paused, 3 failed and 4 a stream still preparing. play idles
 * because playSound is carried out on the UI thread.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;
import com.zenvira.compulsive.CompulsiveTestBase;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The sound mixer (params "soundmixer") as the C++ game drives it through CoreActivity. */
@Config(shadows = SoundMixerTest.ShadowStreamingMediaPlayer.class)
public class SoundMixerTest extends CompulsiveTestBase {

    /** The host's media stack: a stream is requested from its server with the headers it was given. */
    @Implements(MediaPlayer.class)
    public static class ShadowStreamingMediaPlayer extends ShadowMediaPlayer {
        /**
         * Sends a real request with the given headers so the test server sees them, then lets the
         * shadow carry on as usual; the response itself is ignored.
         */
        @Implementation
        protected void setDataSource(Context context, Uri uri, Map<String, String> headers) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            headers.forEach(connection::setRequestProperty);
            // Reading the response code is what sends the request; without it the server would
            // record nothing.
            connection.getResponseCode();
            connection.disconnect();
            super.setDataSource(context, uri, headers);
        }
    }

    /**
     * Written by the server's handler thread and read by the test thread.
     */
    private final Map<String, String> received = new ConcurrentHashMap<>();
    private HttpServer server;
    private String url;
    private String file;

    @Before
    public void setUp() throws Exception {
        // Every source lasts 3000 ms and prepares with no delay, so durations read as 3 seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        CoreActivity.setUserAgent("");
        CoreActivity.setReferer("");
        // Port 0 lets the system pick a free port, which is read back to build url.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            received.put("agent", ex.getRequestHeaders().getFirst("User-Agent"));
            received.put("referer", ex.getRequestHeaders().getFirst("Referer"));
            // Status 200 with length -1 sends no body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        file = File.createTempFile("song", ".mp3").getPath();
        start("", "soundmixer");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static int status(String sound) {
        return CoreActivity.getSoundStatus(sound);
    }

    private static void play(String sound) {
        CoreActivity.playSound(sound);
        idle();
    }

    @Test
    public void playsAnAssetAFileAndAStreamSentWithTheGamesHeaders() {
        CoreActivity.setUserAgent("Compulsive/1.0");
        CoreActivity.setReferer("https://game.test/");
        CoreActivity.setupSound(url);
        idle();
        for (String sound : new String[] {"click.wav", file, url}) {
            play(sound);
            assertEquals(sound, 1, status(sound));
            assertEquals(sound, 3f, CoreActivity.getSoundDuration(sound), 0);
        }
        assertEquals("Compulsive/1.0", received.get("agent"));
        assertEquals("https://game.test/", received.get("referer"));
    }

    @Test
    public void statusFollowsPlayPauseStopEndAndErrors() throws Exception {
        CoreActivity.setupSound(file);
        assertEquals(0, status(file));
        play(file);
        assertEquals(1, status(file));
        // Playing a sound that is already playing pauses it, and the next play resumes it.
        play(file);
        assertEquals(2, status(file));
        play(file);
        assertEquals(1, status(file));
        CoreActivity.stopSound(file);
        assertEquals(0, status(file));
        // After a stop the duration reads 0 rather than 3.
        assertEquals(0f, CoreActivity.getSoundDuration(file), 0);

        // The game's thread stops a sound before the UI thread got to start it.
        Thread game = new Thread(() -> {
            CoreActivity.playSound(file);
            CoreActivity.stopSound(file);
        });
        game.start();
        game.join();
        idle();
        // No error toast and status 0: the early stop cancels the start that was still pending.
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, status(file));

        // Played to its end: the player is let go.
        play(file);
        // Seeking to the 3 second end counts as played out.
        CoreActivity.setSoundPos(file, 3f);
        idle();
        assertEquals(0, status(file));

        // A stream prepares first, and a play asked for meanwhile is dropped.
        CoreActivity.setupSound(url);
        assertEquals(4, status(url));
        // The stream is still preparing (status 4), so this play is dropped and status falls to 0;
        // the next play, after preparing, starts it.
        play(url);
        assertEquals(0, status(url));
        play(url);
        assertEquals(1, status(url));
        CoreActivity.stopSounds();
        assertEquals(0, status(url));

        // A missing asset fails on play and a missing file fails already on setup, and both read
        // 3.
        play("missing.wav");
        assertEquals(3, status("missing.wav"));
        CoreActivity.setupSound(file + ".gone");
        assertEquals(3, status(file + ".gone"));
    }

    @Test
    public void positionIsInSecondsWithinTheSound() {
        CoreActivity.setupSound(file);
        CoreActivity.setSoundPos(file, 1.5f);
        assertEquals(1.5f, CoreActivity.getSoundPos(file), 0);
        // Positions are clamped to the sound: 5 gives the 3 second end, -1 gives 0, and an unknown
        // sound reads 0.
        CoreActivity.setSoundPos(file, 5f);
        assertEquals(3f, CoreActivity.getSoundPos(file), 0);
        CoreActivity.setSoundPos(file, -1f);
        assertEquals(0f, CoreActivity.getSoundPos(file), 0);
        assertEquals(0f, CoreActivity.getSoundPos("unknown.wav"), 0);
    }

    @Test
    public void getSoundsListsTheSupportedFilesOfTheSoundFolder() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "SoundEffects");
        folder.mkdirs();
        new File(folder, "theme.ogg").createNewFile();
        new File(folder, "notes.txt").createNewFile();
        // Only supported types are listed, so notes.txt is left out and the single file gives just
        // its full path.
        assertEquals(folder.getPath() + "/theme.ogg", CoreActivity.getSounds());
    }
}
