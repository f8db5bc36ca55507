/*
 * Test support that plays the host app around the library under Robolectric. The host subclasses
 * record what the library hands them in shared static lists and a counter. The Server rule resets
 * library statics with newProcess, then serves a fresh "offered" folder through ApiServerStub and
 * stops it afterwards. start loads the library before handing it the operator. await and drainWork
 * pump the main looper and the operator's work handler so that asynchronous steps finish before a
 * test asserts.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.rules.TemporaryFolder;
import org.ralvitix.GuruLibConfigParam;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.ad.GuruAdConfigItem;
import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.host.R;
import org.ralvitix.openapi.AbstractGuruLibOperator;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.ralvitix.openapi.AbstractGuruUiUtilities;
import org.ralvitix.openapi.AbstractPlayReceiver;
import org.ralvitix.openapi.AbstractRecevierCloudUpdateFile;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

import apiserver.ApiServerStub;

/**
 * The host app's part in the tests: its subclasses, the device it runs on, and the library's
 * start as the host makes it.
 */
public final class TestHost {
    /**
     * These are shared by every test in the JVM, and only newProcess empties them, so a test that
     * skips the Server rule sees leftovers from earlier tests.
     */
    public static final List<String> toasts = new ArrayList<String>();
    public static final List<String> updatedFiles = new ArrayList<String>();
    /**
     * Counts onRegisterFinished callbacks; newProcess puts it back to 0.
     */
    public static int registerFinished;

    public static class Ui extends AbstractGuruUiUtilities {
        @Override
        public void showToast(Context context, String text) {
            toasts.add(text);
        }
    }

    public static class Statistics extends AbstractGuruStatistics {
        @Override
        protected int convertFunctionCodeByGuru(int code) {
            // Shifts each library function code by 10000, so code 5 is reported as 10005.
            return 10000 + code;
        }

        @Override
        protected void projectLog(Context context, int code) {
        }

        @Override
        protected void onCollectStatDataExtend(Context context, ArrayList<Object> results) {
        }

        @Override
        protected void onCollectStateStatData(Context context, List<String[]> results) {
            // Each call appends the same single pair, so every state batch the library collects
            // holds at least state=on.
            results.add(new String[] {"state", "on"});
        }
    }

    public static class CloudFiles extends AbstractRecevierCloudUpdateFile {
        public CloudFiles() {
            super(GuruAdConfigItem.class);
        }

        @Override
        protected void onRecevierUpdateFile(String filename) {
            // The Operator constructor creates the only CloudFiles instance here, so this is where
            // updatedFiles is filled.
            updatedFiles.add(filename);
        }
    }

    public static class PlayReceiver extends AbstractPlayReceiver {
        @Override
        protected void onProcessAppsFlyer(Intent intent, Context context, String referrer) {
        }
    }

    public static class Operator extends AbstractGuruLibOperator {
        final String url;

        public Operator(Context context, String url) {
            // The upgrade settings pass download tag 7, the folder "host/apk" and string resource
            // ids for each upgrade text, not literal strings; a test comparing toasts must resolve
            // the same resources.
            super(context, new CloudFiles(), new UpgradeClientInfo.Builder(context)
                    .setDownloadTag(7).setDownloadPathDir("host/apk")
                    .setNotifyBtn(R.string.upgrade_button).setNotifyDefaultTitle(R.string.upgrade_title)
                    .setNotifyTicker(R.string.upgrade_ticker).setNotifySmallIconId(android.R.drawable.stat_sys_download)
                    .setNotifyClickService(android.app.Service.class)
                    .setRegularShowUpgradeNotify(R.string.upgrade_regular_title, R.string.upgrade_regular_msg)
                    .setUpdateCheckNoUpgrade(R.string.upgrade_no_upgrade)
                    .setUpdateNetworkErr(R.string.upgrade_network_err)
                    .setDownloadUpgradeApkToast(R.string.upgrade_download_toast));
            this.url = url;
        }

        @Override
        public String getUpgradeUrl() {
            // Returns the url given to the constructor, which start takes from its caller,
            // typically the stub's url().
            return url;
        }

        @Override
        protected void onRegisterFinished() {
            registerFinished++;
        }
    }

    /** Each test's new process and its API server stand-in, offering the files of a fresh folder. */
    public static class Server extends TemporaryFolder {
        public File offered;
        public ApiServerStub stub;

        @Override
        protected void before() throws Throwable {
            // super.before must create the temporary root before newFolder can use it. Statics are
            // cleared before the stub starts, so no library state from an earlier test meets this
            // test's server. Port 0 lets the system pick a free port, which url() then reads back.
            super.before();
            newProcess();
            offered = newFolder("offered");
            stub = new ApiServerStub(offered, 0);
        }

        @Override
        protected void after() {
            // The server is stopped before super.after deletes the folder, so no file request
            // races the deletion.
            stub.stop();
            super.after();
        }
    }

    /** The upgrade notification that the library posted, or null. */
    public static Notification upgradeNotification(Context context) {
        // Looks up id 1609 only, through Robolectric's shadow of the notification manager.
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1609);
    }

    /** Clears what the library keeps in static fields, as a new process would. */
    public static void newProcess() throws Exception {
        // Each reset finds its field by name through reflection; a renamed field makes setup fail
        // with NoSuchFieldException. Clearing LocalBroadcastManager's singleton drops receivers
        // that an earlier test registered.
        setStatic(GuruLibLoader.class, "instance", null);
        setStatic(AdConfigManager.class, "instance", null);
        setStatic(AbstractGuruStatistics.class, "mGuruStat", null);
        // Passes a boxed 0L, which Field.set unboxes if the field is a primitive long.
        setStatic(UpgradeHelper.class, "lastUpdateCheckTime", 0L);
        setStatic(android.support.v4.content.LocalBroadcastManager.class, "mInstance", null);
        toasts.clear();
        updatedFiles.clear();
        registerFinished = 0;
    }

    static void setStatic(Class<?> clazz, String name, Object value) throws Exception {
        // getDeclaredField sees only fields declared by clazz itself, not inherited ones.
        // set(null, ...) works only on static fields.
        Field f = clazz.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** A phone's mounted external storage volume; returns its folder. */
    public static File mountStorage(Context context) throws IOException {
        // The folder lives under the app cache dir, and mkdirs is harmless if it already exists.
        // The volume is registered as the primary one in state "mounted".
        File dir = new File(context.getCacheDir(), "sdcard");
        dir.mkdirs();
        StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("primary", dir, "sdcard",
                Process.myUserHandle(), "mounted").build());
        return dir;
    }

    /** Loads the library and starts the operator, as the host's Application.onCreate does. */
    public static Operator start(String url) {
        // Without the APK channel flag, as a plain host start.
        return start(url, false);
    }

    /** With the APK channel, the upgrade APK is fetched in the background and installed from there. */
    public static Operator start(String url, boolean apkChannel) {
        Context context = RuntimeEnvironment.getApplication();
        // The config carries version "1.0", product id 3 and the channel flag. It also names the
        // Ui and Statistics subclasses, so toasts and state records land in this class's statics.
        GuruLibLoader.loadGuruLib(new GuruLibConfigParam.Builder(context, context.getPackageName(), "1.0", (short) 3, apkChannel)
                .setExternalCacheDir("host/cache").setGuruUiUtilitiesClass(Ui.class)
                .setGuruStatisticsClass(Statistics.class).setSupportRegister(true).setSupportStat(true).create());
        // The operator is built only after loadGuruLib, and getInstance is read after it as well,
        // because before the load the instance was cleared by newProcess.
        Operator operator = new Operator(context, url);
        GuruLibLoader.getInstance().initGuruLibOperator(operator);
        return operator;
    }

    /** Runs the main looper until the condition holds or 20 s pass. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // The deadline is on the wall clock. Each round first runs the main looper's pending
        // messages and then checks the condition, so a condition already true returns after one
        // idle. On timeout it returns false instead of throwing, so the caller must assert the
        // result. An exception thrown by the condition propagates at once.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The 50 ms pause gives background threads time to post new messages between rounds.
            Thread.sleep(50);
        }
        return false;
    }

    /** Delivers the main looper's broadcasts and lets the work thread handle what they queued, and what that queued. */
    public static void drainWork(Operator operator) throws Exception {
        // The first round delivers pending broadcasts, and the marker posted after the work they
        // queued runs only once that work is done. The second round repeats this for messages that
        // work posted back to the main looper and for what those queued in turn. Deeper chains
        // need another call.
        for (int i = 0; i < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            CountDownLatch handled = new CountDownLatch(1);
            operator.mWorkHandler.post(handled::countDown);
            // A handler that does not reach the marker within 20 s fails the test instead of
            // hanging it.
            if (!handled.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("work thread stuck");
            }
        }
    }

    public static void write(File file, byte[] data) throws IOException {
        // Parent folders are created first, so tests can write into nested paths; an existing file
        // is overwritten.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
    }
}
