/*
 * Checks CoreActivity's log calls and the library's Log helper. Every level goes to logcat, and
 * with the "log" define also to log.txt in the app's files directory. That file moves to log2.txt
 * once it grows too large. Log.toast shows a toast, and logException logs the message with the
 * exception's text, or a fallback text when it has none.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenvira.compulsive.CompulsiveTestBase;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The bridge's log calls and the library's Log: logcat, files/log.txt with "log", toasts. */
public class LogTest extends CompulsiveTestBase {

    private File logFile(String name) {
        return new File(activity.getFilesDir(), name);
    }

    private String lastLogcat(String tag) {
        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag(tag);
        // The newest message under the tag; throws if there is none.
        return items.get(items.size() - 1).msg;
    }

    @Test
    public void logLinesGoToLogcatAndTheLogFile() throws Exception {
        start("log", "");
        // Removes lines from earlier runs so the five lines read are this test's.
        logFile("log.txt").delete();
        CoreActivity.d("Game", "one");
        CoreActivity.e("Game", "two");
        CoreActivity.i("Game", "three");
        CoreActivity.v("Game", "four");
        CoreActivity.w("Game", "five");
        assertEquals("five", lastLogcat("Game"));
        List<String> lines = Files.readAllLines(logFile("log.txt").toPath()).stream()
                .filter(l -> l.contains("Game\t")).collect(Collectors.toList());
        // Level letter, then month-day and time to the millisecond, two numeric ids, package and
        // tag separated by two spaces, then a tab and the message.
        String layout = "  \\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}  \\d+  \\d+  com\\.zenvira\\.compulsive  Game\t";
        String[] levels = {"D", "E", "I", "V", "W"}, texts = {"one", "two", "three", "four", "five"};
        for (int i = 0; i < 5; i++) {
            assertTrue(lines.get(i), lines.get(i).matches(levels[i] + layout + texts[i]));
        }
        Log.toast("Saved");
        idle();
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
        Log.logException("Game", "Loading failed", new IllegalStateException("no level"));
        assertEquals("Loading failed: no level", lastLogcat("Game"));
        Log.logException("Game", "Loading failed", new IllegalStateException());
        assertEquals("Loading failed: Unknown cause, printing stack trace.", lastLogcat("Game"));
    }

    @Test
    public void logRotatesPastOneMegabyte() throws Exception {
        start("log", "");
        try (RandomAccessFile big = new RandomAccessFile(logFile("log.txt"), "rw")) {
            // One byte over 1025 KiB, so the next line must rotate the file.
            big.setLength(1025 * 1024 + 1);
        }
        CoreActivity.i("Game", "fresh");
        // The old file moves whole to log2.txt, and the new line starts a fresh log.txt.
        assertEquals(1025 * 1024 + 1, logFile("log2.txt").length());
        assertTrue(new String(Files.readAllBytes(logFile("log.txt").toPath())).contains("Game\tfresh\n"));
    }

    @Test
    public void withoutLogDefineNoFileIsWritten() {
        start("", "");
        // Deleted first, so the check cannot pass or fail on a file left by an earlier test.
        logFile("log.txt").delete();
        CoreActivity.i("Game", "quiet");
        assertEquals("quiet", lastLogcat("Game"));
        assertFalse(logFile("log.txt").exists());
    }
}
