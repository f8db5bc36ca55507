/*
 * Checks that AdPushManager reads guru_adpush.db from the files directory only when its .sig
 * version is at least that of the copy in assets, and uses the assets copy otherwise; reinit
 * reloads after each change.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdPushManagerTest {

    private static void write(Context context, String name, String text) throws IOException {
        FileOutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE);
        out.write(text.getBytes());
        out.close();
    }

    @Test
    public void theNewerOfFilesAndAssetsIsRead() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // assets/guru_adpush.db.sig is 3
        AdPushManager.reinit(context);
        assertEquals("assets", AdPushManager.getInstance(context).getProperty("source"));
        assertEquals(30, AdPushManager.getInstance(context).getIntProperty("push.interval", 0));

        write(context, "guru_adpush.db", "source=files\n");
        write(context, "guru_adpush.db.sig", "2\n");
        AdPushManager.reinit(context);
        assertEquals("assets", AdPushManager.getInstance(context).getProperty("source"));

        // An equal version (3 against 3) is enough for the files copy. It replaces the assets
        // properties as a whole, so push.interval falls back to the default 7.
        write(context, "guru_adpush.db.sig", "3\n");
        AdPushManager.reinit(context);
        assertEquals("files", AdPushManager.getInstance(context).getProperty("source"));
        assertEquals(7, AdPushManager.getInstance(context).getIntProperty("push.interval", 7));
    }
}
