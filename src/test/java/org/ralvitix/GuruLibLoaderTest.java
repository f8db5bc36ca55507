/*
 * Checks that GuruLibLoader refuses access before a load, refuses a configuration without an
 * external cache directory, and accepts one load but not a second. setUp clears the loader's
 * private static instance by reflection before each test, so each test starts unloaded whatever
 * ran before it.
 */
package org.ralvitix;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import org.ralvitix.openapi.AbstractGuruUiUtilities;

@RunWith(RobolectricTestRunner.class)
public class GuruLibLoaderTest {

    /**
     * Supplies a UI class for both configurations below; its toast does nothing.
     */
    public static class Ui extends AbstractGuruUiUtilities {
        @Override
        public void showToast(Context context, String text) {
        }
    }

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Without this reset, a load left over from an earlier test would make getInstance succeed
        // and the next load throw.
        java.lang.reflect.Field f = GuruLibLoader.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void loadsOnceAndRefusesIncompleteConfig() {
        assertThrows(RuntimeException.class, GuruLibLoader::getInstance);
        GuruLibConfigParam noCacheDir = new GuruLibConfigParam.Builder(context, "p", "1.0", (short) 1, false)
                .setGuruUiUtilitiesClass(Ui.class).create();
        // Only setExternalCacheDir is missing compared with the configuration loaded below.
        assertThrows(RuntimeException.class, () -> GuruLibLoader.loadGuruLib(noCacheDir));

        GuruLibConfigParam param = new GuruLibConfigParam.Builder(context, "p", "1.0", (short) 1, false)
                .setExternalCacheDir("cache").setGuruUiUtilitiesClass(Ui.class).create();
        GuruLibLoader.loadGuruLib(param);
        assertSame(param, GuruLibLoader.getInstance().mGuruLibConfigParam);
        // A second load throws, even with the same configuration object.
        assertThrows(RuntimeException.class, () -> GuruLibLoader.loadGuruLib(param));
    }
}
