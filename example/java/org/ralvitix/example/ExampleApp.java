/*
 * Sets up the example host: on process start it opens a local API server over the files of
 * target/example/offered, loads the library with this app's configuration, then hands it an
 * Operator built from the nested classes. The order in onCreate matters. initGuruLibOperator is
 * called on GuruLibLoader.getInstance(), which throws until loadGuruLib has run. getUpgradeUrl
 * reads the server field, which onCreate fills first. The nested classes are the host's side of
 * the library's abstract hooks: toasts, statistics, cloud file updates, the referrer and the
 * upgrade notification's click.
 */
package org.ralvitix.example;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.ralvitix.GuruLibConfigParam;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.ad.GuruAdConfigItem;
import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.openapi.AbstractGuruLibOperator;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.ralvitix.openapi.AbstractGuruUiUtilities;
import org.ralvitix.openapi.AbstractPlayReceiver;
import org.ralvitix.openapi.AbstractRecevierCloudUpdateFile;

import apiserver.ApiServerStub;

/**
 * The example host app: its Application loads the library and hands it its operator, whose API
 * server is the stand-in of stubs/ on 127.0.0.1, offering the files of target/example/offered.
 */
public class ExampleApp extends Application {
    private static final String TAG = "Example";

    /** The API server stand-in that this example starts. */
    public static ApiServerStub server;

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // The second argument is 0; nothing here fixes an address, and callers ask
            // server.url() for it, as getUpgradeUrl does.
            server = new ApiServerStub(new File("target/example/offered"), 0);
        } catch (IOException e) {
            // A server that cannot open leaves nothing for the library to talk to, so startup
            // fails outright instead of going on with a null server field.
            throw new IllegalStateException("API server stand-in", e);
        }
        // The positional arguments are the context, this package name, version name "1.0", a short
        // and a boolean. The external cache directory is required, since the loader test shows a
        // load without it throws. The UI and statistics hooks are given as classes, not instances.
        GuruLibLoader.loadGuruLib(new GuruLibConfigParam.Builder(this, getPackageName(), "1.0", (short) 1, false)
                .setExternalCacheDir("example/cache")
                .setGuruUiUtilitiesClass(Ui.class)
                .setGuruStatisticsClass(Statistics.class)
                .setSupportRegister(true).setSupportStat(true)
                .create());
        // Must come after loadGuruLib: getInstance throws until a load has happened.
        GuruLibLoader.getInstance().initGuruLibOperator(new Operator(this));
    }

    /**
     * Gives the library the cloud file receiver and the upgrade settings: download tag 1,
     * directory example/apk, the notification's strings and small icon, and UpgradeClickService as
     * the notification's click target.
     */
    public static class Operator extends AbstractGuruLibOperator {
        public Operator(Context context) {
            super(context, new CloudFiles(), new UpgradeClientInfo.Builder(context)
                    .setDownloadTag(1).setDownloadPathDir("example/apk")
                    .setNotifyBtn(R.string.upgrade_button).setNotifyDefaultTitle(R.string.upgrade_title)
                    .setNotifyTicker(R.string.upgrade_ticker).setNotifySmallIconId(android.R.drawable.stat_sys_download)
                    .setNotifyClickService(UpgradeClickService.class)
                    .setRegularShowUpgradeNotify(R.string.upgrade_regular_title, R.string.upgrade_regular_msg)
                    .setUpdateCheckNoUpgrade(R.string.upgrade_no_upgrade)
                    .setUpdateNetworkErr(R.string.upgrade_network_err)
                    .setDownloadUpgradeApkToast(R.string.upgrade_download_toast));
        }

        @Override
        public String getUpgradeUrl() {
            // Read at call time, so upgrade checks always go to the server that onCreate started.
            return server.url();
        }
    }

    public static class Ui extends AbstractGuruUiUtilities {
        @Override
        public void showToast(Context context, String text) {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
        }
    }

    public static class Statistics extends AbstractGuruStatistics {
        @Override
        protected int convertFunctionCodeByGuru(int code) {
            // Function codes pass through unchanged.
            return code;
        }

        @Override
        protected void projectLog(Context context, int code) {
            Log.i(TAG, "stat " + code);
        }

        @Override
        protected void onCollectStatDataExtend(Context context, ArrayList<Object> results) {
        }

        @Override
        protected void onCollectStateStatData(Context context, List<String[]> results) {
            // Adds one name/value pair, the default locale's string such as en_US, to the state
            // statistics.
            results.add(new String[] {"locale", Locale.getDefault().toString()});
        }
    }

    public static class CloudFiles extends AbstractRecevierCloudUpdateFile {
        public CloudFiles() {
            // The same GuruAdConfigItem class that ExampleMain hands AdConfigManager when it reads
            // the updated ad config back.
            super(GuruAdConfigItem.class);
        }

        @Override
        protected void onRecevierUpdateFile(String filename) {
            Log.i(TAG, "cloud file updated: " + filename);
        }
    }

    /**
     * The referrer hook is left empty, so the example does nothing with the referrer it receives.
     */
    public static class PlayReceiver extends AbstractPlayReceiver {
        @Override
        protected void onProcessAppsFlyer(Intent intent, Context context, String referrer) {
        }
    }

    /** The upgrade notification's click: asks the library to perform the upgrade. */
    public static class UpgradeClickService extends Service {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Sends the action that GuruLibOperator.onReceive answers with
            // UpgradeHelper.handleUpgrade; a local broadcast stays within this process.
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.apus.launcher.action.RUP"));
            // The service has no further work, so it stops at once, and START_NOT_STICKY keeps the
            // system from restarting it if it is killed.
            stopSelf();
            return START_NOT_STICKY;
        }

        @Override
        public IBinder onBind(Intent intent) {
            // Only started, never bound.
            return null;
        }
    }
}
