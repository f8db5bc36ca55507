/*
 * Drives the whole upgrade path through TestHost. An APK built by Apks is offered in the server's
 * folder, the host starts, its check finds version 11, and the RUP broadcast then asks for the
 * upgrade. The results are read from Robolectric's shadows: the started activity shows the Play
 * Store page or the installer, and ShadowDownloadManager holds the download requests. The
 * DownloadProvider shadow's complete and finish calls end a download when a test asks. Other cases
 * hand APK files straight to UpgradeInstallTask to check which it refuses and deletes, and send
 * screen-off broadcasts to check the cache cleanup and its two-hour spacing. Results are polled
 * with TestHost.await rather than read at once.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDownloadManager;

import apiserver.ApiServerStub;

/** Performing the upgrade that a check found, as the notification's click (RUP) asks for it; cache cleanup. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadProvider.class)
public class UpgradeTest {
    @Rule
    public TestHost.Server host = new TestHost.Server();

    private Application context;
    private File offered;
    private ApiServerStub server;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        offered = host.offered;
        server = host.stub;
    }

    /** Offers the APK as the app's next version and starts the host; returns once the check found it. */
    private TestHost.Operator offerAndStart(File apk, boolean play, boolean apkChannel) throws Exception {
        // The copy must be named app.apk, as the catalog's app.file line says.
        Files.copy(apk.toPath(), new File(offered, "app.apk").toPath());
        // versionCode 11 is above the installed version, so the server offers the APK; app.play
        // decides whether the answer names the Play path.
        TestHost.write(new File(offered, "catalog.properties"),
                ("app.file=app.apk\napp.versionCode=11\napp.versionName=1.1\napp.play=" + play + "\n").getBytes());
        TestHost.Operator operator = TestHost.start(server.url(), apkChannel);
        assertTrue(TestHost.await(() -> operator.getUpgradeInfo().hasNewVersion()));
        return operator;
    }

    private void clickUpgrade() {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.apus.launcher.action.RUP"));
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    /** The installer that the library started, or null. */
    private Intent installer() {
        // peek leaves the intent in place, so repeated polls by await still see it. Only an intent
        // with the APK MIME type counts as the installer.
        Intent started = shadowOf(context).peekNextStartedActivity();
        return started != null && "application/vnd.android.package-archive".equals(started.getType()) ? started : null;
    }

    /** A phone signed in to its Google account: the Play path needs one. */
    private void addGoogleAccount() {
        shadowOf(AccountManager.get(context)).addAccount(new Account("user@example.com", "com.google"));
    }

    @Test
    public void theUpgradeOpensThePlayStoreWhenItIsInstalled() throws Exception {
        addGoogleAccount();
        PackageInfo play = new PackageInfo();
        play.packageName = "com.android.vending";
        // Installing the store's package in the shadow package manager is what makes Play count as
        // present.
        shadowOf(context.getPackageManager()).installPackage(play);
        offerAndStart(Apks.build(host.getRoot(), context.getPackageName(), 11), true, false);
        clickUpgrade();
        // Waits for any started activity, then takes it off the queue to inspect it.
        assertTrue(TestHost.await(() -> shadowOf(context).peekNextStartedActivity() != null));
        Intent store = shadowOf(context).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=org.ralvitix.host"), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        // The Play path enqueues no download.
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void withoutPlayTheSystemDownloadsTheApkAndItsCompletionStartsTheInstaller() throws Exception {
        addGoogleAccount(); // the info names Play, but Play is not installed
        offerAndStart(Apks.build(host.getRoot(), context.getPackageName(), 11), true, false);
        clickUpgrade();

        assertTrue(TestHost.await(() -> downloads().getRequestCount() == 1));
        // The request fetches the offered file from the server's own files path.
        assertEquals(Uri.parse(server.fileUrl("app.apk")), shadowOf(downloads().getRequest(DownloadProvider.lastId())).getUri());
        assertTrue(TestHost.await(() -> TestHost.toasts.contains("Downloading the new version")));

        // Completing the download is what starts the installer; nothing has been installed before
        // this point.
        DownloadProvider.complete(context, DownloadProvider.lastId());
        assertTrue(TestHost.await(() -> installer() != null));
        File apk = new File(installer().getData().getPath());
        // The installer is given the APK in the public Downloads folder.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), apk.getParentFile());
        assertTrue(apk.getName().endsWith(".apk") && apk.isFile());
        // No .tmp file is left beside the finished APK.
        assertFalse(new File(apk.getPath() + ".tmp").exists());
    }

    @Test
    public void aRecentDownloadWhoseCompletionWasMissedIsInstalledInsteadOfFetchedAgain() throws Exception {
        // With Play off, the first click goes straight to the download.
        offerAndStart(Apks.build(host.getRoot(), context.getPackageName(), 11), false, false);
        clickUpgrade();
        assertTrue(TestHost.await(() -> downloads().getRequestCount() == 1));
        DownloadProvider.finish(context, DownloadProvider.lastId()); // the app was gone when it completed

        // The second click finds the finished download and installs it. The request count staying
        // at 1 shows that nothing was fetched again.
        clickUpgrade();
        assertTrue(TestHost.await(() -> installer() != null));
        assertTrue(new File(installer().getData().getPath()).isFile());
        assertEquals(1, downloads().getRequestCount());
    }

    @Test
    public void aCompletedDownloadOfAnotherPackageIsRemoved() throws Exception {
        // The APK carries another package name, though the catalog offers it as this app's next
        // version.
        offerAndStart(Apks.build(host.getRoot(), "org.other.app", 11), false, false);
        clickUpgrade();
        assertTrue(TestHost.await(() -> downloads().getRequestCount() == 1));

        DownloadProvider.complete(context, DownloadProvider.lastId());
        // After completion the request is removed from the download manager, its file is deleted
        // and no installer is started.
        assertTrue(TestHost.await(() -> downloads().getRequestCount() == 0));
        assertNull(installer());
        assertEquals(0, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).list().length);
    }

    @Test
    public void withTheApkChannelThePreDownloadedApkIsInstalled() throws Exception {
        // Storage is mounted first, because the pre-downloaded APK is expected under host/apk on
        // it.
        TestHost.mountStorage(context);
        TestHost.Operator operator = offerAndStart(Apks.build(host.getRoot(), context.getPackageName(), 11), false, true);
        // sp_key_upd_apk holds the path once the APK has been fetched ahead of the click.
        assertTrue(TestHost.await(() -> !PrefsUtil.getString(context, "sp_key_upd_apk", "").isEmpty()));
        File apk = new File(PrefsUtil.getString(context, "sp_key_upd_apk", ""));
        assertTrue(apk.getPath().contains("/host/apk/"));
        // The upgrade info points at the same file, so the click installs it without a download.
        assertEquals(apk.getPath(), operator.getUpgradeInfo().apkFilePath);

        clickUpgrade();
        assertTrue(TestHost.await(() -> installer() != null));
        assertEquals(Uri.fromFile(apk), installer().getData());
    }

    @Test
    public void onlyAnApkOfThisPackageAtTheInstalledVersionOrAboveAndItsSignatureIsInstalled() throws Exception {
        TestHost.Operator operator = TestHost.start(server.url());
        // Waits for the start's first check before its info is taken and changed.
        assertTrue(TestHost.await(() -> PrefsUtil.getLong(context, "l_c_up_t", 0) != 0));
        TestHost.drainWork(operator); // the first check's "no update" is handled
        UpgradeInfo info = operator.getUpgradeInfo();
        String pkg = context.getPackageName();
        File root = host.getRoot();
        // A download URL is set so that a refused file has something to fall back to.
        info.downloadUrl = server.fileUrl("app.apk");
        // Both files are refused: one belongs to another package, the other is below the installed
        // version 10. Each refused file is deleted.
        for (File refused : new File[] {Apks.build(root, "org.other.app", 11), Apks.build(root, pkg, 9)}) {
            info.apkFilePath = refused.getPath();
            UpgradeInstallTask.submitInstallTask(context, info);
            assertTrue(TestHost.await(() -> !refused.exists()));
        }
        // a refused file falls back to the download, enqueued once
        TestHost.await(() -> downloads().getRequestCount() == 1);
        // Two refusals still enqueue exactly one download; the await above only gives the second
        // refusal time to act.
        assertEquals(1, downloads().getRequestCount());
        info.apkFilePath = Apks.build(root, pkg, 10).getPath(); // the installed version
        UpgradeInstallTask.submitInstallTask(context, info);
        assertTrue(TestHost.await(() -> installer() != null));
        // getNextStartedActivity takes the intent off the queue, so later installer() calls see
        // only new ones.
        assertEquals(info.apkFilePath, shadowOf(context).getNextStartedActivity().getData().getPath());

        // once the installed app is signed, the APK must carry the same first signature
        File mine = Apks.sign(Apks.build(root, pkg, 12), "mine");
        File theirs = Apks.sign(Apks.build(root, pkg, 13), "theirs");
        Apks.signInstalledApp(context, mine);
        Apks.registerSigned(context, mine);
        Apks.registerSigned(context, theirs);
        info.apkFilePath = theirs.getPath();
        UpgradeInstallTask.submitInstallTask(context, info);
        // An APK of this package and a higher version is still refused and deleted when its
        // signature differs from the installed app's.
        assertTrue(TestHost.await(() -> !theirs.exists()));
        assertNull(installer());
        info.apkFilePath = mine.getPath();
        UpgradeInstallTask.submitInstallTask(context, info);
        // The same signature at version 12 is accepted and the installer opens it.
        assertTrue(TestHost.await(() -> installer() != null));
        assertEquals(mine.getPath(), installer().getData().getPath());
    }

    @Test
    public void screenOffRemovesCacheFilesOverThreeDaysOldAtMostOnceInTwoHours() throws Exception {
        // The cache files are kept under host/cache on the mounted storage.
        File cache = new File(TestHost.mountStorage(context), "host/cache");
        TestHost.Operator operator = TestHost.start(server.url());
        // Waits until the start's first check has saved its time before the files are made.
        assertTrue(TestHost.await(() -> PrefsUtil.getLong(context, "l_c_up_t", 0) != 0));
        long now = System.currentTimeMillis();
        // Four days old, one day ahead and two days old. The test expects the first two to be
        // removed and the two-day-old file to be kept.
        File old = cacheFile(cache, "old", now - 4 * 86400000L);
        File future = cacheFile(cache, "future", now + 86400000L);
        File recent = cacheFile(cache, "recent", now - 2 * 86400000L);

        // The screen-off broadcast is what runs the cleanup.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(TestHost.await(() -> !old.exists() && !future.exists()));
        assertTrue(recent.exists());

        File later = cacheFile(cache, "later", now - 4 * 86400000L);
        // A second screen-off within two hours of the last cleanup removes nothing; drainWork
        // makes sure that its work has run before the file is checked.
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        TestHost.drainWork(operator);
        assertTrue(later.exists());
        java.lang.reflect.Field last = org.ralvitix.openapi.AbstractGuruLibOperator.class.getDeclaredField("mLastCleanupCacheTime");
        last.setAccessible(true);
        // The operator's private last-cleanup time is set to two hours and one second ago, so the
        // next screen-off may clean again.
        last.set(operator, now - 2 * 3600000L - 1000);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue(TestHost.await(() -> !later.exists()));
    }

    private static File cacheFile(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        TestHost.write(file, name.getBytes());
        // The time is set after writing, because the write itself stamps the file with the current
        // time.
        file.setLastModified(modified);
        return file;
    }
}
