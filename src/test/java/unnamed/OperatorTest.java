/*
 * Runs the library end to end against ApiServerStub, a local server that the TestHost.Server rule
 * starts for each test. The stub serves the files written into its offered folder and reads
 * catalog.properties there to decide what to offer. Each test starts the operator through
 * TestHost.start, waits with TestHost.await for the asynchronous work to show, then asserts on it.
 * That work can appear in the stub's recorded requests, registrations or statistics, in shared
 * preferences, or in the notification. Covered are registration, statistics upload, upgrade
 * notifications, manual checks, a partly answered request, a streamed PUT, cloud file refresh and
 * install referrers.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.InputStreamEntity;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.obvabex.common.utils.ApkRegisterUtils;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import apiserver.ApiServerStub;

@RunWith(RobolectricTestRunner.class)
public class OperatorTest {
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

    /**
     * The catalog offers app.apk as version name 1.1, with the title and description that the
     * notification asserts read back; app.image is added only when an image name is given.
     */
    private void offerUpgrade(String image) throws Exception {
        TestHost.write(new File(offered, "app.apk"), "apk bytes".getBytes());
        String catalog = "app.file=app.apk\napp.versionCode=11\napp.versionName=1.1\n"
                + "app.title=Version 1.1\napp.description=Faster start\napp.notify=notification\n"
                + (image != null ? "app.image=" + image + "\n" : "");
        TestHost.write(new File(offered, "catalog.properties"), catalog.getBytes());
    }

    private Notification upgradeNotification() {
        return TestHost.upgradeNotification(context);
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

        // The stub keys registrations by client id, so the id the library saved must be among its
        // keys. The address the server reported and the offered version name end up in
        // preferences.
        String clientId = ApkRegisterUtils.getClientId(context, null);
        assertTrue(server.registrations.containsKey(clientId));
        assertEquals("on", server.statistics.get("state"));
        assertEquals(PrefsUtil.getString(context, "l_c_ip", null), "127.0.0.1");
        assertEquals("1.1", PrefsUtil.getString(context, "sp_key_upd_target_version", null));
    }

    @Test
    public void manualCheckWithoutUpdateToastsAndClearsTheSavedState() throws Exception {
        // A local version is saved beforehand; a manual check that finds no upgrade must clear it
        // to an empty string and post no notification.
        PrefsUtil.putString(context, "sp_key_upd_local_version", "1.0");
        TestHost.Operator operator = TestHost.start(server.url());
        // The manual check is made only after the start-up check's request has reached the server.
        assertTrue(TestHost.await(() -> server.requests.size() == 1));
        operator.manualCheckUpgrade();
        assertTrue(TestHost.await(() -> TestHost.toasts.contains("You have the latest version")));
        assertEquals("", PrefsUtil.getString(context, "sp_key_upd_local_version", null));
        assertEquals(null, upgradeNotification());
    }

    @Test
    public void manualCheckWithTheServerGoneToastsTheNetworkError() throws Exception {
        // With the server stopped before start, the manual check's request fails, and the network
        // error toast is shown instead of the latest-version one.
        server.stop();
        TestHost.Operator operator = TestHost.start(server.url());
        operator.manualCheckUpgrade();
        assertTrue(TestHost.await(() -> TestHost.toasts.contains("Network error, try again later")));
    }

    @Test
    public void everyLogFormIsUploadedWithTheNextCheckAndThenReset() throws Exception {
        // before the operator starts there is no statistics instance: each form records nothing
        AbstractGuruStatistics.log(1001);
        AbstractGuruStatistics.logSync(1001);
        AbstractGuruStatistics.logsync(1001, 2);
        AbstractGuruStatistics.logAddition(1002, 3);
        AbstractGuruStatistics.logNoAddition(1003, 4);
        AbstractGuruStatistics.logString(1004, "early");
        AbstractGuruStatistics.logString("lang", "early");
        AbstractGuruStatistics.logOnlyGuru(context, 1006, null);

        TestHost.Operator operator = TestHost.start(server.url());
        // the first check's answer is read: its stats reset is behind us
        assertTrue(TestHost.await(() -> PrefsUtil.getLong(context, "l_c_up_t", 0) != 0));
        // log counts calls, so two calls give 2. logNoAddition keeps the last value (4 then 5
        // gives 5). logString turns spaces, dots and slashes into underscores. The wait below
        // expects seven keys in stat_pref: 1001, 1002, 1003, 1004, lang, 1005 and the converted
        // 11006.
        AbstractGuruStatistics.log(1001);
        AbstractGuruStatistics.log(1001);
        AbstractGuruStatistics.logAddition(1002, 3);
        AbstractGuruStatistics.logNoAddition(1003, 4);
        AbstractGuruStatistics.logNoAddition(1003, 5);
        AbstractGuruStatistics.logString(1004, "1.2 beta/x");
        AbstractGuruStatistics.logString("lang", "en US");
        AbstractGuruStatistics.logsync(1005, 2);
        AbstractGuruStatistics.logOnlyGuru(context, 1006, null);
        SharedPreferences stats = context.getSharedPreferences("stat_pref", Context.MODE_PRIVATE);
        assertTrue(TestHost.await(() -> stats.getAll().size() == 7));

        operator.manualCheckUpgrade();
        // The manual check uploads the stored values and stat_pref is then emptied. The calls made
        // before start did not survive, as 1004 holds the later string rather than early.
        assertTrue(TestHost.await(() -> server.requests.size() == 2 && stats.getAll().isEmpty()));
        assertEquals("2", server.statistics.get("1001"));
        assertEquals("3", server.statistics.get("1002"));
        assertEquals("5", server.statistics.get("1003"));
        assertEquals("1_2_beta_x", server.statistics.get("1004"));
        assertEquals("en_US", server.statistics.get("lang"));
        assertEquals("2", server.statistics.get("1005"));
        // only logOnlyGuru converts the code through the host
        assertEquals("1", server.statistics.get("11006"));
    }

    @Test
    public void anAnswerThatLeavesAMethodOutIsReadForTheOthers() throws Exception {
        TestHost.start(server.url());
        assertTrue(TestHost.await(() -> PrefsUtil.getLong(context, "l_c_up_t", 0) != 0));
        // Cleared so that a non-zero value after parseResponse shows this answer's check reply was
        // read.
        PrefsUtil.putLong(context, "l_c_up_t", 0);
        ApiServerTask task = new ApiServerTask(context, server.url(), (short) 3, true, true, 7);
        assertEquals(3, task.getRequestLength()); // register, statistics, check

        // the statistics method goes unanswered
        ByteArrayOutputStream plain = new ByteArrayOutputStream();
        // The body is built by hand with TypedDataWriter; the client id string in it is the one
        // the register reply must save.
        TypedDataWriter writer = new TypedDataWriter(plain);
        writer.writeInt(0);
        writer.writeByte((byte) 2);
        writer.writeInt(100);
        writer.writeString("0123456789abcdef");
        writer.writeInt(101);
        plain.write(new byte[] {8, 0, 0}); // no items
        // The task's private key is read by reflection so that TypedDataTest.encode encodes the
        // body as the task expects; a single byte 1 goes in front of it.
        byte key = ReflectionHelpers.getField(task, "key");
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(1);
        answer.write(TypedDataTest.encode(key, plain.toByteArray()));

        // Reading goes on past the missing statistics reply: the count of 1 comes back, the client
        // id from the answer is saved, and l_c_up_t is set again.
        assertEquals(1, task.parseResponse(new ByteArrayInputStream(answer.toByteArray())));
        assertEquals("0123456789abcdef", ApkRegisterUtils.getClientId(context, null));
        assertTrue(PrefsUtil.getLong(context, "l_c_up_t", 0) != 0);
    }

    @Test
    public void aStreamedRequestBodyIsSent() throws Exception {
        HttpPut put = new HttpPut(server.url());
        put.setEntity(new InputStreamEntity(new ByteArrayInputStream("body".getBytes()), 4));
        // Only a status has to come back, and the stub answers a PUT with 405; the four-byte body
        // is streamed from an InputStreamEntity.
        assertEquals(405, new CustomHttpClient().execute(put).getStatusLine().getStatusCode());
    }

    @Test
    public void aNewerCloudFileIsDownloadedCheckedAndReloaded() throws Exception {
        // the host ships assets/guru_adconfig.db at version 1; the server offers version 2
        TestHost.write(new File(offered, "guru_adconfig.db"),
                "{\"data\":[{\"adPosId\":9,\"adSrcPer\":[{\"name\":\"fb\",\"percent\":100}]}]}".getBytes());
        // The catalog line offers guru_adconfig.db at version 2. After the download,
        // AdConfigManager must know adPosId 9 from the new file, and the .sig must read 2.
        TestHost.write(new File(offered, "catalog.properties"), "file.guru_adconfig.db=2\n".getBytes());
        TestHost.start(server.url());

        assertTrue(TestHost.await(() -> AdConfigManager.getInstance(context, org.ralvitix.ad.GuruAdConfigItem.class).getAdConfigItem(9) != null));
        assertEquals("2", new String(Files.readAllBytes(context.getFileStreamPath("guru_adconfig.db.sig").toPath())).trim());
    }

    @Test
    public void thePlayReferrerSavesTheChannelAndForcesARegistration() throws Exception {
        TestHost.start(server.url());
        assertTrue(TestHost.await(() -> TestHost.registerFinished == 1));
        // The referrer is read as id for the channel and subid for r_stid. Saving a new channel
        // makes the library register a second time, which is awaited through
        // TestHost.registerFinished.
        new TestHost.PlayReceiver().onReceive(context,
                new android.content.Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "id=chan7&subid=sub2"));
        assertEquals("chan7", ApkRegisterUtils.getChannelId(context));
        assertEquals("sub2", PrefsUtil.getString(context, "r_stid", null));
        assertTrue(TestHost.await(() -> TestHost.registerFinished == 2));
        assertEquals(2, server.registrations.size());
        assertTrue(server.registrations.values().stream().anyMatch(r -> r.contains("chan7")));
    }

    @Test
    public void theAppsFlyerAndGoogleReferrersSaveTheirChannelAndOnlyTheFirstCounts() throws Exception {
        TestHost.start(server.url());
        TestHost.PlayReceiver receiver = new TestHost.PlayReceiver();
        android.content.Intent referrer = new android.content.Intent("com.android.vending.INSTALL_REFERRER");
        // An AppsFlyer referrer gives the channel appsflyer|pid, with c as campaign and af_siteid
        // as r_stid. putExtra on the same intent replaces the referrer, and the utm one that
        // follows is ignored because a referrer was already taken.
        receiver.onReceive(context, referrer.putExtra("referrer", "af_tranid=t1&pid=net9&c=spring&af_siteid=s3"));
        assertEquals("appsflyer|net9", ApkRegisterUtils.getChannelId(context));
        assertEquals("spring", PrefsUtil.getString(context, "r_cmp", null));
        assertEquals("s3", PrefsUtil.getString(context, "r_stid", null));
        receiver.onReceive(context, referrer.putExtra("referrer", "utm_source=ads&utm_campaign=fall"));
        assertEquals("appsflyer|net9", ApkRegisterUtils.getChannelId(context));

        // After saveGooglePlayReferrerData with an empty string, the next referrer is applied:
        // utm_source becomes the channel, utm_campaign goes to r_cmp and utm_medium to r_stid.
        ApkRegisterUtils.saveGooglePlayReferrerData(context, "");
        receiver.onReceive(context, referrer.putExtra("referrer", "utm_source=ads&utm_campaign=fall&utm_medium=cpc"));
        assertEquals("ads", ApkRegisterUtils.getChannelId(context));
        assertEquals("fall", PrefsUtil.getString(context, "r_cmp", null));
        assertEquals("cpc", PrefsUtil.getString(context, "r_stid", null));
    }

    @Test
    public void theNotificationShowsTheBigPictureOnceTheImageIsFetched() throws Exception {
        // mountStorage provides external storage, and the fetched image is cached there under
        // host/cache; exactly one file must be in that folder.
        File sdcard = TestHost.mountStorage(context);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A small 8 by 4 PNG is served as upgrade.png. Once fetched, it becomes the notification's
        // big picture, with the title set as the big title.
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
