package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.obvabex.common.utils.ApkRegisterUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class OperatorTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Context context;
    private File offered;
    private ApiServerStub server;

    @Before
    public void setUp() throws Exception {
        TestHost.newProcess();
        context = RuntimeEnvironment.getApplication();
        offered = tmp.newFolder("offered");
        server = new ApiServerStub(offered, 0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void offerUpgrade(String image) throws Exception {
        TestHost.write(new File(offered, "app.apk"), "apk bytes".getBytes());
        String catalog = "app.file=app.apk\napp.versionCode=11\napp.versionName=1.1\n"
                + "app.title=Version 1.1\napp.description=Faster start\napp.notify=notification\n"
                + (image != null ? "app.image=" + image + "\n" : "");
        TestHost.write(new File(offered, "catalog.properties"), catalog.getBytes());
    }

    private Notification upgradeNotification() {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(1609);
    }

    @Test
    public void startRegistersUploadsStatisticsAndShowsTheUpgrade() throws Exception {
        offerUpgrade(null);
        TestHost.start(server.url());
        AbstractGuruStatistics.logOnlyGuru(context, 1001, null);

        assertTrue(TestHost.await(() -> upgradeNotification() != null && TestHost.registerFinished == 1));
        Notification n = upgradeNotification();
        assertEquals("Version 1.1", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Faster start", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        String clientId = ApkRegisterUtils.getClientId(context, null);
        assertTrue(server.registrations.containsKey(clientId));
        assertEquals("on", server.statistics.get("state"));
        assertEquals(PrefsUtil.getString2(context, "l_c_ip", null), "127.0.0.1");
        assertEquals("1.1", PrefsUtil.getString2(context, "sp_key_upd_target_version", null));
    }

    @Test
    public void manualCheckWithoutUpdateToastsAndClearsTheSavedState() throws Exception {
        PrefsUtil.putString2(context, "sp_key_upd_local_version", "1.0");
        TestHost.Operator operator = TestHost.start(server.url());
        assertTrue(TestHost.await(() -> server.requests.size() == 1));
        operator.manualCheckUpgrade();
        assertTrue(TestHost.await(() -> TestHost.toasts.contains("You have the latest version")));
        assertEquals("", PrefsUtil.getString2(context, "sp_key_upd_local_version", null));
        assertEquals(null, upgradeNotification());
    }

    @Test
    public void manualCheckWithTheServerGoneToastsTheNetworkError() throws Exception {
        server.stop();
        TestHost.Operator operator = TestHost.start(server.url());
        operator.manualCheckUpgrade();
        assertTrue(TestHost.await(() -> TestHost.toasts.contains("Network error, try again later")));
    }

    @Test
    public void aNewerCloudFileIsDownloadedCheckedAndReloaded() throws Exception {
        // the host ships assets/guru_adconfig.db at version 1; the server offers version 2
        TestHost.write(new File(offered, "guru_adconfig.db"),
                "{\"data\":[{\"adPosId\":9,\"adSrcPer\":[{\"name\":\"fb\",\"percent\":100}]}]}".getBytes());
        TestHost.write(new File(offered, "catalog.properties"), "file.guru_adconfig.db=2\n".getBytes());
        TestHost.start(server.url());

        assertTrue(TestHost.await(() -> AdConfigManager.getInstance(context, org.ralvitix.ad.GuruAdConfigItem.class).getAdConfigItem(9) != null));
        assertEquals("2", new String(Files.readAllBytes(context.getFileStreamPath("guru_adconfig.db.sig").toPath())).trim());
    }

    @Test
    public void thePlayReferrerSavesTheChannelAndForcesARegistration() throws Exception {
        TestHost.start(server.url());
        assertTrue(TestHost.await(() -> TestHost.registerFinished == 1));
        new TestHost.PlayReceiver().onReceive(context,
                new android.content.Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "id=chan7&subid=sub2"));
        assertEquals("chan7", ApkRegisterUtils.getChannelId(context));
        assertEquals("sub2", PrefsUtil.getString2(context, "r_stid", null));
        assertTrue(TestHost.await(() -> TestHost.registerFinished == 2));
        assertEquals(2, server.registrations.size());
        assertTrue(server.registrations.values().stream().anyMatch(r -> r.contains("chan7")));
    }

    @Test
    public void theNotificationShowsTheBigPictureOnceTheImageIsFetched() throws Exception {
        File sdcard = TestHost.mountStorage(context);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        TestHost.write(new File(offered, "upgrade.png"), png.toByteArray());
        offerUpgrade("upgrade.png");
        TestHost.start(server.url());

        assertTrue(TestHost.await(() -> upgradeNotification() != null));
        Notification n = upgradeNotification();
        assertTrue(n.extras.containsKey(Notification.EXTRA_PICTURE));
        assertEquals("Version 1.1", n.extras.getString(Notification.EXTRA_TITLE_BIG));
        assertTrue(new File(sdcard, "host/cache").list().length == 1);
    }
}
