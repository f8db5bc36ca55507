/*
 * Drives the example end to end under Robolectric: main runs the one test through JUnitCore with
 * the Device runner, which points Robolectric at the example's manifest and linked APK. The test
 * mounts a primary storage volume and only then starts the app, which loads lazily. It idles the
 * main looper until three results are present: notification 1609, ad config position 1 and a
 * registration on the server. It stops waiting at 30 seconds, then prints what it found. The
 * process exits with 0 only when the test ran without failure.
 */
package org.ralvitix.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.obvabex.common.utils.ApkRegisterUtils;
import org.ralvitix.ad.GuruAdConfigItem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowStorageManager;
import org.robolectric.shadows.StorageVolumeBuilder;

import unnamed.AdConfigManager;

/**
 * Runs the example host app in Robolectric, the host here, and prints what the library did once
 * its first check was answered. Robolectric runs code only through a JUnit runner, so main()
 * hands this class to JUnitCore; it is not one of the tests.
 */
@RunWith(ExampleMain.Device.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExampleMain {

    /** The example's own app: its manifest and the APK that aapt linked from its resources and assets. */
    public static class Device extends RobolectricTestRunner {
        public Device(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            // These three keys point Robolectric at the example's manifest, its aapt-linked
            // resource APK and the package whose R class holds the resources.
            Properties properties = new Properties();
            properties.setProperty("android_merged_manifest", "example/AndroidManifest.xml");
            properties.setProperty("android_resource_apk", "target/example/example.apk");
            properties.setProperty("android_custom_package", "org.ralvitix.example");
            return properties;
        }
    }

    public static void main(String[] args) {
        Result result = new JUnitCore().run(ExampleMain.class);
        // JUnitCore.run with no listener prints nothing itself, so each failure's stack trace is
        // printed here.
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // the phone's mounted external storage, where the library caches the notification image
        File sdcard = new File("target/example/sdcard");
        // The result of mkdirs is not checked; the directory may already exist from an earlier
        // run.
        sdcard.mkdirs();
        // The volume is added through the shadow of a StorageManager with state "mounted", so
        // under Robolectric this directory appears as mounted primary storage.
        ShadowStorageManager storage = Shadow.extract(Shadow.newInstanceOf(StorageManager.class));
        storage.addStorageVolume(new StorageVolumeBuilder("primary", sdcard, "sdcard", Process.myUserHandle(), "mounted").build());

        // With LazyApplication ON, the application is created on this first call, after the volume
        // above is in place.
        Application app = RuntimeEnvironment.getApplication(); // starts the host: ExampleApp.onCreate
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AdConfigManager ads = AdConfigManager.getInstance(app, GuruAdConfigItem.class);
        // A 30000 ms deadline bounds the wait in case one of the three results never arrives.
        long end = System.currentTimeMillis() + 30000;
        // The loop goes on while any of the three is still missing, and ends as soon as all are
        // present or time runs out.
        while (System.currentTimeMillis() < end && (shadowOf(notifications).getNotification(1609) == null
                || ads.getAdConfigItem(1) == null || ExampleApp.server.registrations.isEmpty())) {
            // Idling the main looper runs work posted to the main thread. The 50 ms sleep gives
            // the library's background threads time to progress between idles.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        System.out.println("client id:               " + ApkRegisterUtils.getClientId(app, null));
        System.out.println("statistics received:     " + ExampleApp.server.statistics);
        Notification n = shadowOf(notifications).getNotification(1609);
        // Prints "none" when no notification was posted within the wait; the picture note appears
        // only when EXTRA_PICTURE is present.
        System.out.println("upgrade notification:    " + (n == null ? "none" : n.extras.getString(Notification.EXTRA_TITLE)
                + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                + (n.extras.containsKey(Notification.EXTRA_PICTURE) ? " (with its picture)" : "")));
        // The .sig file beside the installed cloud file supplies the version text, trimmed before
        // it is printed.
        File sig = app.getFileStreamPath("guru_adconfig.db.sig");
        GuruAdConfigItem item = ads.getAdConfigItem(1);
        System.out.println("cloud file installed:    " + (item == null ? "none" : "guru_adconfig.db version "
                + new String(Files.readAllBytes(sig.toPath())).trim() + ", ad config reloaded: position 1 has "
                + item.getAdSourceIdSortList().size() + " ad sources, " + item.getShowTimeGap() + " ms apart"));
        // Stops the server once every result has been printed.
        ExampleApp.server.stop();
    }
}
