/*
 * Checks the intents CoreActivity starts to share a score: a chooser around ACTION_SEND for text
 * or a photo, a send aimed at an installed Twitter or Facebook package with a toast when none is
 * installed, a chooser around mail, and a VIEW for a URL. startGame grants storage writes and puts
 * a small photo in the cache folder. install registers a share activity so the package manager
 * finds that package, and started and chosen idle, then read the next started intent. Photos go
 * out as FileProvider content URIs, from the cache root or, for Twitter and mail, as a copy under
 * the external root.
 */
package com.zenvira.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.zenvira.compulsive.CompulsiveTestBase;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sharing from the game: the chooser, Facebook and Twitter apps, mail, URLs. */
public class ShareTest extends CompulsiveTestBase {

    private File photo;
    private Uri publicCopy;

    @Before
    public void startGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("", "");
        // FileProvider keeps the folders of its first use; each test has other ones.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        photo = new File(activity.getCacheDir(), "score.png");
        Files.write(photo.toPath(), "png".getBytes());
        // The URI expected once the photo is copied to the app's external data folder for sending;
        // the mail test reads the same bytes back through it.
        publicCopy = Uri.parse("content://com.zenvira.compulsive.fileprovider/external/Android/data/com.zenvira.compulsive/score.png");
    }

    /**
     * Makes packageName look installed, with an activity that takes ACTION_SEND of any type in the
     * default category, which is what a query for a share target matches.
     */
    private void install(String packageName) throws Exception {
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    /**
     * Idles first so posted work runs, and returns null when nothing was started.
     */
    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts the started intent is a chooser and returns the intent it wraps, the one the picked
     * app receives.
     */
    private Intent chosen() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareMessageOffersTextOrPhotoInAChooserAndOpenUrlViews() throws Exception {
        CoreActivity.shareMessage("I scored 10", "", "");
        Intent send = chosen();
        assertEquals("text/plain", send.getType());
        assertEquals("I scored 10", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Compulsive", send.getStringExtra(Intent.EXTRA_SUBJECT));

        CoreActivity.shareMessage("Look", photo.getPath(), "");
        send = chosen();
        assertEquals("image/*", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.zenvira.compulsive.fileprovider/cache/score.png", uri.toString());
        // The picked app needs the read grant to open the content URI, and the read below shows
        // the URI resolves to the file's bytes.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertEquals("png", new String(in.readAllBytes()));
        }

        CoreActivity.openURL("https://example.com/game");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW + " https://example.com/game", view.getAction() + " " + view.getDataString());
    }

    @Test
    public void photosWhereverTheGameSavesThemCanBeShared() throws Exception {
        // Both save folders must map to a FileProvider root, and each path ends with a separator,
        // since the file name is appended directly.
        for (String dir : new String[] {CoreActivity.getWritePath(), CoreActivity.getPublicSavePath()}) {
            Files.write(new File(dir, "shot.png").toPath(), "png".getBytes());
            CoreActivity.shareMessage("", dir + "shot.png", "");
            Uri uri = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(uri.toString(), uri.getPath().endsWith("/shot.png"));
        }
    }

    @Test
    public void twitterGetsTheFirstListedAppInstalledElseAToast() throws Exception {
        // No app installed, so nothing starts and a toast says so.
        CoreActivity.shareMessageToTwitter("Beat me", "");
        assertNull(started());
        assertEquals("Twitter app not found.", ShadowToast.getTextOfLatestToast());
        // Both packages are installed, the other one first, yet the send below goes to
        // com.twitter.android, so install order does not decide.
        install("com.seesmic");
        install("com.twitter.android");
        CoreActivity.shareMessageToTwitter("Beat me", photo.getPath());
        Intent send = started();
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("Beat me", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(publicCopy, send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookGetsThePhotoWithoutTextElseAToast() throws Exception {
        CoreActivity.shareMessageToFacebook("Hi", "");
        assertNull(started());
        assertEquals("Facebook app was not found.", ShadowToast.getTextOfLatestToast());
        install("com.facebook.katana");
        CoreActivity.shareMessageToFacebook("Hi", "");
        assertEquals("Hi", started().getStringExtra(Intent.EXTRA_TEXT));
        // With a photo the send carries the image as image/png and drops the text, while without
        // one it carried the text.
        CoreActivity.shareMessageToFacebook("Hi", photo.getPath());
        Intent send = started();
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("image/png", send.getType());
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailAttachesAPublicCopyWithHtmlOrPlainBody() throws Exception {
        // With html true the body is sent as styled text, so the tags are gone and only 10 is left
        // after trimming.
        CoreActivity.sendMail("me@example.com", "Scores", "<b>10</b>", photo.getPath(), true);
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Scores", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(publicCopy, mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = activity.getContentResolver().openInputStream(publicCopy)) {
            assertEquals("png", new String(in.readAllBytes()));
        }
        assertEquals("10", mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().trim());

        // With html false the body goes out as raw text, and an empty path attaches nothing.
        CoreActivity.sendMail("", "Scores", "<b>10</b>", "", false);
        mail = chosen();
        assertEquals("<b>10</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
