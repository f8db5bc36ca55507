package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.concurrent.ConcurrentSkipListSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DownloadFileManager's running set: one download of a path at a time, freed when its task ends. */
@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {

    private static DownloadInfo info(String name, int checkNet) {
        return new DownloadInfo("http://files/" + name, "/cache/" + name, 7, checkNet);
    }

    @Test
    public void aRunningPathIsFoundByAnEqualInfoAndFreedWhenItsTaskEnds() throws Exception {
        ConcurrentSkipListSet<DownloadInfo> running = new ConcurrentSkipListSet<DownloadInfo>();
        for (String name : new String[] {"a", "b", "c"}) {
            running.add(info(name, 7));
        }
        assertTrue(running.contains(info("a", 7)));
        assertFalse(running.add(info("b", 7)));
        assertTrue(new HashSet<DownloadInfo>(running).contains(info("c", 7)));

        // a task whose network is not allowed ends at once, and frees its path as well
        DownloadInfo notAllowed = info("d", 0);
        running.add(notAllowed);
        new DefaultDownloadFileTask(RuntimeEnvironment.getApplication(), null, notAllowed, running).call();
        assertFalse(running.contains(info("d", 0)));
        assertEquals(3, running.size());
    }
}
