/*
 * Drives CheckUpdateMethod.readResponse with hand-built answers whose items after the first
 * describe further files, and checks where such a file ends up. The server rule serves a new
 * guru_adconfig.db, and each item points at it with an MD5 and a length. The library downloads it,
 * checks it and moves it under the files directory, writing a .sig beside it. A local broadcast
 * listened for in setUp sets finished, which the failure test waits on.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServerStub;

/** The further items of a check answer: which are downloaded, and what a download must match. */
@RunWith(RobolectricTestRunner.class)
public class FurtherItemsTest {
    @Rule
    public TestHost.Server host = new TestHost.Server();

    private static final byte[] NEW_CONFIG = "{\"data\":[]}\n".getBytes();

    private Context context;
    private ApiServerStub server;
    private boolean finished;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = host.stub;
        TestHost.write(new File(host.offered, "guru_adconfig.db"), NEW_CONFIG);
        // Only a broadcast with this action sent through LocalBroadcastManager sets finished. The
        // failure test needs it because there the old .sig stays in place and can't mark the end.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                finished = true;
            }
        }, new IntentFilter("com.apus.launcher.action.FUF"));
    }

    /** A further item offering the served guru_adconfig.db as version 2 under the given name. */
    private byte[] item(String name, byte[] md5) throws Exception {
        // Fields are written in the order the check method reads them. The MD5 is what the
        // downloaded bytes are compared with, and the length is that of the served file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TypedDataWriter writer = new TypedDataWriter(bytes);
        writer.writeString(name);
        writer.writeByte((byte) 1);
        writer.writeString(server.fileUrl("guru_adconfig.db"));
        writer.writeBytes(md5);
        writer.writeInt(NEW_CONFIG.length);
        writer.writeBytes(null);
        writer.writeString("2");
        return bytes.toByteArray();
    }

    /** The check method reads an answer whose first item is the (unchanged) main APK. */
    private void answer(byte[]... further) throws Exception {
        // writeRequest runs first, as in a real exchange; its output is thrown away.
        CheckUpdateMethod method = new CheckUpdateMethod(context, false, 7);
        method.writeRequest(new ByteArrayOutputStream());
        Object[] items = new Object[further.length + 1];
        ByteArrayOutputStream main = new ByteArrayOutputStream();
        TypedDataWriter writer = new TypedDataWriter(main);
        // Item zero carries the app's own code path and a 0 byte. The further items are copied in
        // after it, so argument i ends up at index i+1.
        writer.writeString(context.getPackageCodePath());
        writer.writeByte((byte) 0);
        items[0] = main.toByteArray();
        System.arraycopy(further, 0, items, 1, further.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new TypedDataWriter(body).writeArray(items);
        method.readResponse(new TypedDataReader(new ByteArrayInputStream(body.toByteArray())));
    }

    private File[] leftovers() {
        // Files whose names start with this prefix count as downloads left behind; the failure
        // test requires that none remain once it is finished.
        return context.getFilesDir().listFiles((dir, name) -> name.startsWith("guru_adconfig.db_"));
    }

    @Test
    public void onlyPlainFileNamesAreDownloaded() throws Exception {
        byte[] md5 = MessageDigest.getInstance("MD5").digest(NEW_CONFIG);
        // Three names climb out of or into folders, and only the last is plain. Only that one may
        // produce a file, which the asserts check both inside and beside the files directory.
        answer(item("../guru_adconfig.db", md5), item("a/guru_adconfig.db", md5), item("..", md5),
                item("guru_adconfig.db", md5));

        // The test waits on the .sig file and then reads the data file, treating the .sig as
        // written after the data is in place.
        assertTrue(TestHost.await(() -> context.getFileStreamPath("guru_adconfig.db.sig").isFile()));
        assertArrayEquals(NEW_CONFIG, Files.readAllBytes(context.getFileStreamPath("guru_adconfig.db").toPath()));
        assertFalse(new File(context.getFilesDir().getParentFile(), "guru_adconfig.db").exists());
        assertFalse(new File(context.getFilesDir(), "a").exists());
    }

    @Test
    public void aWrongMd5OrAFailedMoveLeavesTheOldFile() throws Exception {
        TestHost.write(context.getFileStreamPath("guru_adconfig.db"), "old".getBytes());
        TestHost.write(context.getFileStreamPath("guru_adconfig.db.sig"), "1\n".getBytes());
        // The MD5 given is that of other bytes, so the download must be rejected, and both the old
        // data and its sig of 1 must stay.
        answer(item("guru_adconfig.db", MessageDigest.getInstance("MD5").digest("other".getBytes())));

        assertTrue(TestHost.await(() -> finished && leftovers().length == 0));
        assertEquals("old", new String(Files.readAllBytes(context.getFileStreamPath("guru_adconfig.db").toPath())));
        assertEquals("1\n", new String(Files.readAllBytes(context.getFileStreamPath("guru_adconfig.db.sig").toPath())));

        // a download that can't be moved into place (here: gone) leaves the old file at its name
        new UpgradeFileHandler(context, new File(context.getCacheDir(), "gone").getPath(),
                new UpdateInfo(context, "guru_adconfig.db", (byte) 1, server.fileUrl("guru_adconfig.db"))).run();
        // The handler was given a download path that does not exist, so nothing can be moved, and
        // the old content must still sit at the name.
        assertEquals("old", new String(Files.readAllBytes(context.getFileStreamPath("guru_adconfig.db").toPath())));
    }
}
