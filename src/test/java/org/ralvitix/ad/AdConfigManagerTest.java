/*
 * Checks, under Robolectric, how AdConfigManager reads guru_adconfig.db from the app's files
 * directory into GuruAdConfigItem objects looked up by adPosId. It also checks how an item orders
 * its ad sources on each call, and that a file which fails to parse leaves the items already
 * loaded. Each test writes the file first and only then asks the singleton for items, so the reset
 * in setUp must run before any getInstance call.
 */
package org.ralvitix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AdConfigManager;

@RunWith(RobolectricTestRunner.class)
public class AdConfigManagerTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // The singleton is static and would keep the items an earlier test read; clearing it makes
        // the next getInstance read the file this test writes.
        Field f = AdConfigManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    private void writeConfig(String json) throws IOException {
        FileOutputStream out = context.openFileOutput("guru_adconfig.db", Context.MODE_PRIVATE);
        out.write(json.getBytes());
        out.close();
    }

    @Test
    public void itemsAreReadByPosition() throws IOException {
        writeConfig("{\"data\":["
                + "{\"adPosId\":7,\"showTimeGap\":1,\"adSrcPer\":[{\"name\":\"fb\",\"percent\":100}]},"
                + "{\"adPosId\":3,\"showTimeGap\":5,\"adSrcPer\":["
                + "{\"name\":\"fb\",\"percent\":0,\"placementId\":\"p1\"},"
                + "{\"name\":\"mopub\",\"percent\":50},"
                + "{\"name\":\"admob\",\"percent\":-1},"
                + "{\"name\":\"union\",\"percent\":100,\"placementId\":\"p2\"}]},"
                + "{\"adPosId\":7,\"showTimeGap\":9,\"adSrcPer\":[]}]}");
        AdConfigManager manager = AdConfigManager.getInstance(context, GuruAdConfigItem.class);

        GuruAdConfigItem item = manager.getAdConfigItem(3);
        // A gap of 5 is read back as 5000. adPosId 7 appears twice, and the later entry (gap 9) is
        // the one kept, giving 9000.
        assertEquals(5000, item.getShowTimeGap());
        assertEquals(9000, manager.getAdConfigItem(7).getShowTimeGap());
        assertNull(manager.getAdConfigItem(1));

        // unknown "mopub" and negative "admob" are dropped; the drawn source comes first
        boolean unionFirst = false;
        // Sources are drawn again on every getAdSourceIdSortList call, so the order can change
        // between calls; 30 calls are made, and union only has to lead in at least one of them.
        for (int i = 0; i < 30; i++) {
            List<GuruAdConfigItem.AdSourceItem> sorted = item.getAdSourceIdSortList();
            assertEquals(2, sorted.size());
            assertTrue(sorted.get(0).adSourceId != sorted.get(1).adSourceId);
            unionFirst |= sorted.get(0).adSourceId == GuruAdConfigItem.AD_SOURCE_ID_UNION;
        }
        assertTrue(unionFirst);
    }

    @Test
    public void everyDrawPicksASourceWhenThePercentsSumTo100() throws IOException {
        writeConfig("{\"data\":[{\"adPosId\":2,\"adSrcPer\":["
                + "{\"name\":\"fb\",\"percent\":20},{\"name\":\"admob\",\"percent\":20},"
                + "{\"name\":\"union\",\"percent\":20},{\"name\":\"fb\",\"percent\":20},"
                + "{\"name\":\"admob\",\"percent\":20}]}]}");
        // The five entries repeat fb and admob, yet each of 1000 calls returns all five, so
        // entries with the same name are not merged.
        GuruAdConfigItem item = AdConfigManager.getInstance(context, GuruAdConfigItem.class).getAdConfigItem(2);
        for (int i = 0; i < 1000; i++) {
            assertEquals(5, item.getAdSourceIdSortList().size());
        }
    }

    @Test
    public void aBadFileKeepsTheLoadedItems() throws IOException {
        writeConfig("{\"data\":[{\"adPosId\":4,\"adSrcPer\":[{\"name\":\"admob\",\"percent\":100}]}]}");
        AdConfigManager manager = AdConfigManager.getInstance(context, GuruAdConfigItem.class);
        assertEquals(GuruAdConfigItem.AD_SOURCE_ID_ADMOB,
                manager.getAdConfigItem(4).getAdSourceIdSortList().get(0).adSourceId);

        // The second element of data is a number, not an object, so the whole load fails and
        // returns false: item 5 is not added, and item 4 from the first load stays.
        writeConfig("{\"data\":[{\"adPosId\":5}, 12]}");
        assertEquals(false, manager.loadConfigFile());
        assertNull(manager.getAdConfigItem(5));
        assertEquals(4, manager.getAdConfigItem(4).getAdPosId());
    }
}
