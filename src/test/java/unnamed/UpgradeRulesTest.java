package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {

    @Test
    public void anAutomaticCheckIsDueHourly() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(UpgradeHelper.needUpdateCheck(context));
        UpgradeHelper.saveUpdateCheckTime(context);
        assertFalse(UpgradeHelper.needUpdateCheck(context));
        PrefsUtil.putLong(context, "l_c_up_t", System.currentTimeMillis() - 3600000L - 1000);
        assertTrue(UpgradeHelper.needUpdateCheck(context));
        // a saved time in the future is treated as due
        PrefsUtil.putLong(context, "l_c_up_t", System.currentTimeMillis() + 60000L);
        assertTrue(UpgradeHelper.needUpdateCheck(context));
    }

    @Test
    public void theFirstIntervalNotificationOnlyStartsTheFifteenDays() {
        Context context = RuntimeEnvironment.getApplication();
        long before = System.currentTimeMillis();
        UpgradeHelper.showUpgradeNotification(context, null, false);
        long saved = PrefsUtil.getLong(context, "sp_key_r_s_u_n_t", 0);
        assertTrue(saved >= before);
        // still within 15 days: nothing shown, nothing saved
        UpgradeHelper.showUpgradeNotification(context, null, false);
        assertEquals(saved, PrefsUtil.getLong(context, "sp_key_r_s_u_n_t", 0));
    }
}
