/*
 * Checks the time rules of UpgradeHelper's checks and notifications against a local ApiServerStub
 * and its folder of offered files, both taken from the TestHost.Server rule. An automatic check is
 * due once the time saved under l_c_up_t is an hour old. A check started within ten minutes of the
 * last one is dropped unless its last argument is true. The same upgrade tip is not shown again
 * within 72 hours, and the interval notification waits 15 days from its saved start time. Times
 * are moved by writing the preferences and the static field lastUpdateCheckTime directly, not by
 * waiting.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class UpgradeRulesTest {
    @Rule
    public TestHost.Server host = new TestHost.Server();

    private Context context;
    private File offered;
    private ApiServerStub server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        offered = host.offered;
        server = host.stub;
    }

    private Notification upgradeNotification() {
        return TestHost.upgradeNotification(context);
    }

    /** An automatic check with both time limits behind it, its answer handled on the work thread. */
    private void checkAgain(TestHost.Operator operator) throws Exception {
        // Both saved times are cleared so that the call below is not dropped; a dropped call
        // returns null, and get would then throw.
        PrefsUtil.putLong(context, "l_c_up_t", 0);
        TestHost.setStatic(UpgradeHelper.class, "lastUpdateCheckTime", 0L);
        // get waits at most 20 seconds for the check's answer. drainWork then lets the operator's
        // work thread act on that answer before the caller looks at notifications.
        UpgradeHelper.checkUpgrade(context, server.url(), 7, false).get(20, TimeUnit.SECONDS);
        TestHost.drainWork(operator);
    }

    @Test
    public void anAutomaticCheckIsDueHourly() {
        // Nothing has been saved yet, so the check is due.
        assertTrue(UpgradeHelper.needUpdateCheck(context));
        UpgradeHelper.saveUpdateCheckTime(context);
        assertFalse(UpgradeHelper.needUpdateCheck(context));
        // One hour and one second ago, just past the hourly limit.
        PrefsUtil.putLong(context, "l_c_up_t", System.currentTimeMillis() - 3600000L - 1000);
        assertTrue(UpgradeHelper.needUpdateCheck(context));
        // a saved time in the future is treated as due
        PrefsUtil.putLong(context, "l_c_up_t", System.currentTimeMillis() + 60000L);
        assertTrue(UpgradeHelper.needUpdateCheck(context));
    }

    @Test
    public void aCheckWithinTenMinutesOfTheLastIsDroppedUnlessItLoops() throws Exception {
        // Starting the host runs its own first check, which saves l_c_up_t; waiting for that also
        // leaves the static last-check time recent.
        TestHost.start(server.url());
        assertTrue(TestHost.await(() -> PrefsUtil.getLong(context, "l_c_up_t", 0) != 0));
        // Only the preference is cleared, so the recent static time still blocks a check that does
        // not loop.
        PrefsUtil.putLong(context, "l_c_up_t", 0);
        assertNull(UpgradeHelper.checkUpgrade(context, server.url(), 7, false));
        // With the last argument true, the same call is not dropped and returns a future.
        assertNotNull(UpgradeHelper.checkUpgrade(context, server.url(), 7, true).get(20, TimeUnit.SECONDS));
        // Ten minutes and one second ago, just past the limit.
        TestHost.setStatic(UpgradeHelper.class, "lastUpdateCheckTime", System.currentTimeMillis() - 601000L);
        PrefsUtil.putLong(context, "l_c_up_t", 0);
        assertNotNull(UpgradeHelper.checkUpgrade(context, server.url(), 7, false).get(20, TimeUnit.SECONDS));
        // Three requests reached the server: the start's own, the looping check and the last
        // check. The dropped call sent none.
        assertEquals(3, server.requests.size());
    }

    @Test
    public void theSameTipIsNotRepeatedWithinSeventyTwoHours() throws Exception {
        // The catalog offers version 11 of app.apk, so the start's check finds a new version and
        // shows its tip.
        TestHost.write(new File(offered, "app.apk"), "apk bytes".getBytes());
        TestHost.write(new File(offered, "catalog.properties"),
                "app.file=app.apk\napp.versionCode=11\napp.versionName=1.1\napp.description=Faster start\n".getBytes());
        TestHost.Operator operator = TestHost.start(server.url());
        assertTrue(TestHost.await(() -> upgradeNotification() != null));
        // The tip is dismissed so that upgradeNotification gives null until a new tip is posted.
        RegisterMethod.cancelNotification(context, 1609);

        // A second check within 72 hours of the last tip shows nothing.
        checkAgain(operator);
        assertNull(upgradeNotification());

        // The saved time of the last tip is moved 73 hours back, past the limit, so the next check
        // shows the tip again.
        PrefsUtil.putLong(context, "sp_key_upd_lat_stp", System.currentTimeMillis() - 73 * 3600000L);
        checkAgain(operator);
        assertNotNull(upgradeNotification());
    }

    @Test
    public void theIntervalNotificationStartsTheFifteenDaysThenShowsOnceTheyPass() throws Exception {
        // with no time saved, the first call only saves it
        long before = System.currentTimeMillis();
        UpgradeHelper.showUpgradeNotification(context, null, false);
        assertTrue(PrefsUtil.getLong(context, "sp_key_r_s_u_n_t", 0) >= before);

        server.stop(); // no answer, so no check result touches the notification
        TestHost.Operator operator = TestHost.start(server.url());
        TestHost.drainWork(operator); // a new version's first start saves the time again
        long saved = PrefsUtil.getLong(context, "sp_key_r_s_u_n_t", 0);
        // still within 15 days: nothing shown, nothing saved
        UpgradeHelper.showUpgradeNotification(context, operator.getUpgradeInfo(), false);
        assertEquals(saved, PrefsUtil.getLong(context, "sp_key_r_s_u_n_t", 0));
        assertNull(upgradeNotification());

        // 15 days is 1296000000 ms, and the start time is moved one second further back than that,
        // so the notification is due.
        PrefsUtil.putLong(context, "sp_key_r_s_u_n_t", before - 1296000000L - 1000);
        UpgradeHelper.showUpgradeNotification(context, operator.getUpgradeInfo(), false);
        // no new version known: the regular title and message
        assertEquals("Keep up to date", upgradeNotification().extras.getString(Notification.EXTRA_TITLE));
        // Showing the notification saves a new start time, no earlier than before.
        assertTrue(PrefsUtil.getLong(context, "sp_key_r_s_u_n_t", 0) >= before);
    }
}
