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
import android.os.Environment;
import android.text.Spanned;

import com.zenvira.compulsive.CompulsiveTestBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing from the game: the chooser, Facebook and Twitter apps, mail, URLs. */
public class ShareTest extends CompulsiveTestBase {

    private File photo;

    @Before
    public void startGame() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start("", "");
        photo = new File(activity.getCacheDir(), "score.png");
        Files.write(photo.toPath(), "png".getBytes());
    }

    private void install(String packageName) throws Exception {
        ComponentName share = new ComponentName(packageName, packageName + ".Share");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(share);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "*/*");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(share, filter);
    }

    private Intent started() {
        idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent chosen() {
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareMessageOffersTextOrPhotoInAChooser() {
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
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void photosAnywhereTheGameSavesThemCanBeShared() throws Exception {
        for (String dir : new String[] {CoreActivity.getWritePath(), CoreActivity.getPublicSavePath()}) {
            File saved = new File(dir, "shot.png");
            Files.write(saved.toPath(), "png".getBytes());
            CoreActivity.shareMessage("", saved.getPath(), "");
            Uri uri = chosen().getParcelableExtra(Intent.EXTRA_STREAM);
            assertTrue(uri.toString(), uri.getPath().endsWith("/shot.png"));
        }
    }

    @Test
    public void twitterGoesToTheFirstListedAppInstalled() throws Exception {
        install("com.seesmic");
        install("com.twitter.android");
        CoreActivity.shareMessageToTwitter("Beat me", photo.getPath());
        Intent send = started();
        assertEquals("com.twitter.android", send.getPackage());
        assertEquals("Beat me", send.getStringExtra(Intent.EXTRA_TEXT));
        String publicCopy = Environment.getExternalStorageDirectory() + "/Android/data/com.zenvira.compulsive/score.png";
        assertEquals(Uri.fromFile(new File(publicCopy)), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void facebookSendsThePhotoWithoutText() throws Exception {
        install("com.facebook.katana");
        CoreActivity.shareMessageToFacebook("Hi", "");
        Intent send = started();
        assertEquals("com.facebook.katana", send.getPackage());
        assertEquals("Hi", send.getStringExtra(Intent.EXTRA_TEXT));

        CoreActivity.shareMessageToFacebook("Hi", photo.getPath());
        send = started();
        assertEquals("image/png", send.getType());
        assertNull(send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void withoutTheAppAToastTellsSo() {
        CoreActivity.shareMessageToFacebook("Hi", "");
        assertNull(started());
        assertEquals("Facebook app was not found.", ShadowToast.getTextOfLatestToast());
        CoreActivity.shareMessageToTwitter("Hi", "");
        assertNull(started());
        assertEquals("Twitter app not found.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mailAttachesAPublicCopyWithHtmlOrPlainBody() {
        CoreActivity.sendMail("me@example.com", "Scores", "<b>10</b>", photo.getPath(), true);
        Intent mail = chosen();
        assertEquals("message/rfc822", mail.getType());
        assertEquals("me@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Scores", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String publicCopy = Environment.getExternalStorageDirectory() + "/Android/data/com.zenvira.compulsive/score.png";
        assertEquals(Uri.fromFile(new File(publicCopy)), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        Spanned html = (Spanned) mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertEquals("10", html.toString().trim());

        CoreActivity.sendMail("", "Scores", "<b>10</b>", "", false);
        mail = chosen();
        assertEquals("<b>10</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openUrlViewsIt() {
        CoreActivity.openURL("https://example.com/game");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/game", view.getDataString());
    }
}
