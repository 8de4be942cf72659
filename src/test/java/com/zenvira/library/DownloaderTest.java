/*
 * Serves five paths from a local HttpServer and drives the downloader that initApp starts for the
 * "downloader" param. Downloads are queued through CoreActivity, and progress is read as lines
 * from getDownloads. Each line holds a status, a second number, a flag and the URL. The status is
 * the HTTP code when finished, 0 while running and 1 for a refused connection. The second number
 * is 100 when done and 50 halfway, and the flag is 1 only on the first read after the download
 * ends. The tests poll the main looper until the download threads finish. The /slow path holds
 * back its second half until the release latch opens.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenvira.compulsive.CompulsiveTestBase;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookieStore;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Downloads (params "downloader") from a local HTTP server, and the game services' photos. */
public class DownloaderTest extends CompulsiveTestBase {

    /**
     * Body length for /file and /slow; /slow sends it as two halves of 5000 bytes.
     */
    private static final int SIZE = 10000;
    private HttpServer server;
    private String base;
    /**
     * Holds /slow's second half until a test releases it. stopServer also opens it so blocked
     * handler threads can end.
     */
    private final CountDownLatch release = new CountDownLatch(1);

    private static void send(HttpExchange ex, int code, byte[] body) throws java.io.IOException {
        // Declaring the exact length before writing lets the client know where the body ends.
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/file", ex -> {
            // The cookie lets the file test check that the default CookieManager stored it and
            // that cleanupCookies empties it.
            ex.getResponseHeaders().add("Set-Cookie", "session=42");
            send(ex, 200, new byte[SIZE]);
        });
        server.createContext("/slow", ex -> {
            // The full length is announced up front but only half is written and flushed. The
            // client can then report 50 while the handler waits on the latch.
            ex.sendResponseHeaders(200, SIZE);
            OutputStream out = ex.getResponseBody();
            out.write(new byte[SIZE / 2]);
            out.flush();
            try {
                release.await();
            } catch (InterruptedException e) {
                // If interrupted while waiting, the handler returns without writing the second
                // half.
                return;
            }
            out.write(new byte[SIZE / 2]);
            ex.close();
        });
        server.createContext("/missing", ex -> send(ex, 404, new byte[0]));
        // Basic authentication accepts only player with p@ss; a request without credentials gets
        // 401.
        server.createContext("/secret", ex -> send(ex, 200, "secret".getBytes())).setAuthenticator(new BasicAuthenticator("game") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return user.equals("player") && password.equals("p@ss");
            }
        });
        server.createContext("/photo", ex -> {
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // An 80x40 PNG, so the saved full photo and the 32x32 thumbnail can be told apart by
            // size.
            ImageIO.write(new BufferedImage(80, 40, BufferedImage.TYPE_INT_RGB), "png", png);
            send(ex, 200, png.toByteArray());
        });
        // A cached pool lets several handlers block on release at once. With the default executor,
        // which uses the server's single thread, a waiting /slow handler would stall every other
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The game starts only after the server is up, so every test has the downloader plugin
        // running and a ready base URL.
        start("", "downloader");
    }

    @After
    public void stopServer() {
        // The latch is opened before stopping so handlers blocked in /slow can return.
        release.countDown();
        server.stop(0);
    }

    /** Runs the main thread's queue until done, then lets the download threads settle. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms, about five seconds, with no failure on timeout; the
        // assertions after it catch a miss.
        int tries = 0;
        do {
            idle();
            Thread.sleep(10);
        } while (!done.getAsBoolean() && ++tries < 500);
        // The extra sleep and idle deliver callbacks posted just after the condition turned true.
        Thread.sleep(50);
        idle();
    }

    private static void assertPng(String path, int width, int height) throws Exception {
        byte[] png = Files.readAllBytes(new File(path).toPath());
        // Bytes 1 to 3 of a PNG file's signature read "PNG".
        assertEquals("PNG", new String(png, 1, 3));
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    private String saved(String name) {
        return CoreActivity.getWritePath() + name;
    }

    @Test
    public void downloadsAFileAndReportsIt() throws Exception {
        CoreActivity.requestDownload(base + "/file", saved("level.dat"));
        // The updated flag is already true right after a request is queued.
        assertTrue(CoreActivity.isDownloadUpdated());
        waitFor(() -> !CoreActivity.isDownloading());
        // First read gives 200, 100 and flag 1. The second read repeats the line with flag 0,
        // since the end was already reported.
        assertEquals("200,100,1," + base + "/file\n", CoreActivity.getDownloads());
        assertEquals("200,100,0," + base + "/file\n", CoreActivity.getDownloads());
        assertEquals(SIZE, new File(saved("level.dat")).length());
        // The body is written under a .temp name and renamed when done, so no .temp file is left.
        assertFalse(new File(saved("level.dat.temp")).exists());
        CookieStore cookies = ((CookieManager) CookieHandler.getDefault()).getCookieStore();
        assertEquals("[session=42]", cookies.getCookies().toString());
        CoreActivity.cleanupCookies();
        assertTrue(cookies.getCookies().isEmpty());
    }

    @Test
    public void twoAtATimeWithProgressAndResetCancels() throws Exception {
        // Three /slow downloads; the query string keeps the three URLs distinct.
        for (int i = 1; i <= 3; i++) {
            CoreActivity.requestDownload(base + "/slow?" + i, saved("part" + i));
        }
        // Splitting on ",50," gives three pieces once two lines are halfway.
        waitFor(() -> CoreActivity.getDownloads().split(",50,").length == 3);
        assertTrue(CoreActivity.isDownloading());
        String lines = CoreActivity.getDownloads();
        // Only two downloads run at once: the first two are at 50, and the third is still at 0.
        assertTrue(lines, lines.contains("0,50,0," + base + "/slow?1\n0,50,0," + base + "/slow?2\n0,0,0," + base + "/slow?3\n"));
        // The first download is reset before release. It is cancelled, its file and .temp are
        // removed, and it is gone from the report. Only /slow?2 and the queued /slow?3 end with
        // 200.
        CoreActivity.resetDownload(base + "/slow?1");
        release.countDown();
        waitFor(() -> new File(saved("part3")).exists() && !new File(saved("part1.temp")).exists() && !CoreActivity.isDownloading());
        assertEquals("200,100,1," + base + "/slow?2\n200,100,1," + base + "/slow?3\n", CoreActivity.getDownloads());
        assertFalse(new File(saved("part1")).exists());
        assertFalse(new File(saved("part1.temp")).exists());
    }

    @Test
    public void failuresGiveTheirCodes() throws Exception {
        // Closing a server socket bound to port 0 leaves a port that is most likely closed when
        // the request runs.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + closedPort + "/file";
        CoreActivity.requestDownload(base + "/missing", saved("missing"));
        CoreActivity.requestDownload(refused, saved("refused"));
        waitFor(() -> !CoreActivity.isDownloading());
        // The 404 reports status 404 and the refused connection reports 1. Both have second number
        // 1 and flag 1, and no file is kept for the 404.
        assertEquals("404,1,1," + base + "/missing\n1,1,1," + refused + "\n", CoreActivity.getDownloads());
        assertFalse(new File(saved("missing")).exists());
    }

    @Test
    public void credentialsInTheUrlAreSent() throws Exception {
        // The "@" in the password is written as %40 inside the URL's user info. The test expects
        // the downloader to send these as basic credentials.
        String secret = base.replace("//", "//player:p%40ss@") + "/secret";
        // The same path without credentials comes back as 401.
        CoreActivity.requestDownload(base + "/secret", saved("denied"));
        waitFor(() -> !CoreActivity.isDownloading());
        assertTrue(CoreActivity.getDownloads().startsWith("401,"));
        CoreActivity.requestDownload(secret, saved("secret"));
        waitFor(() -> !CoreActivity.isDownloading());
        assertEquals("secret", new String(Files.readAllBytes(new File(saved("secret")).toPath())));
    }

    @Test
    public void photosAreSavedAsPngWithASquareThumbnail() throws Exception {
        // A Downloader made directly on the activity, outside CoreActivity.requestDownload.
        Downloader photos = new Downloader(activity);
        // Saves the full image and a 32-pixel square thumbnail, then sends the named custom event
        // to the game; the test waits for that event.
        photos.requestImage(base + "/photo", saved("me.png"), saved("me_small.png"), 32, "GameServices::notificationPhoto");
        waitFor(() -> nativeCalls().contains("dispatchCustomEvent GameServices::notificationPhoto"));
        assertPng(saved("me.png"), 80, 40);
        assertPng(saved("me_small.png"), 32, 32);
    }
}
