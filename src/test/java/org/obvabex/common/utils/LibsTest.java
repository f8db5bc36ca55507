/*
 * Checks Libs and nearby helpers under Robolectric. It covers a DES round trip and a wrong key,
 * and Base64 output without line breaks. It checks which store links are recognised and how a
 * referrer is added to a details link. It also checks object serialization to a file and back, and
 * which source supplies the channel id.
 */
package org.obvabex.common.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.RegisterMethod;

@RunWith(RobolectricTestRunner.class)
public class LibsTest {

    @Test
    public void desEncryptThenDecryptGivesTheText() {
        // Encrypting and decrypting both use the key derived from KEY_FUNC_PLUS; only that key
        // restores the text.
        String key = Libs.getDesKey(Libs.KEY_FUNC_PLUS);
        byte[] secret = Libs.DES_encrypt("upgrade me", key);
        assertFalse(Arrays.equals("upgrade me".getBytes(), secret));
        assertArrayEquals("upgrade me".getBytes(), Libs.DES_decrypt(secret, key));
        // A wrong key gives null rather than an exception or garbage bytes.
        assertNull(Libs.DES_decrypt(secret, "otherkey"));
    }

    @Test
    public void base64HasNoLineBreaks() {
        // "hi" is the bytes 0x68 0x69, which encode to aGk= with one pad character; any line break
        // in the result would fail the equality.
        assertEquals("aGk=", Libs.encodeBase64("hi"));
        assertEquals("AP8=", Libs.encodeBase64(new byte[] {0, (byte) 0xff}));
    }

    @Test
    public void marketUrlsAreRecognisedByPackage() {
        assertTrue(Libs.isMatchMarketSchema("market://details?id=org.app"));
        assertTrue(Libs.isMatchMarketSchema("https://play.google.com/store/apps/details?id=org.app"));
        // A store link must reach the details page with an id. The bare apps page is rejected, and
        // so is the same path and query on another host.
        assertFalse(Libs.isMatchMarketSchema("https://play.google.com/store/apps"));
        assertFalse(Libs.isMatchMarketSchema("http://example.org/details?id=org.app"));
        assertTrue(Libs.assertPackage("market://details?id=org.app", "org.app"));
        assertFalse(Libs.assertPackage("market://details?id=org.app", "org.other"));
        // assertPackage needs both a details link and a matching id, so a search link with the
        // right id fails.
        assertFalse(Libs.assertPackage("market://search?id=org.app", "org.app"));

        // the store's details page carries the referrer it is opened with
        Application context = RuntimeEnvironment.getApplication();
        assertTrue(RegisterMethod.openPlayStoreDetails(context, "org.app", false, "chan7"));
        // The referrer id=chan7 is URL-encoded into the referrer parameter, so "=" becomes %3D.
        assertEquals("market://details?id=org.app&referrer=id%3Dchan7", shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void objectsGoToDiskAndBack() {
        String path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "obj").getPath();
        ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
        Libs.writeToDisk(path, list);
        assertEquals(list, Libs.readFromDisk(path));
        // A file that does not exist reads back as null.
        assertNull(Libs.readFromDisk(path + ".missing"));
    }

    @Test
    public void channelIdComesFromAssetsThenFromPrefs() {
        Context context = RuntimeEnvironment.getApplication();
        // With nothing saved, the id comes from the app's assets; once an id is saved, the saved
        // value wins.
        assertEquals("pid_from_assets", ApkRegisterUtils.getChannelId(context));
        ApkRegisterUtils.saveChannelId(context, "referrer_channel");
        assertEquals("referrer_channel", ApkRegisterUtils.getChannelId(context));
    }
}
