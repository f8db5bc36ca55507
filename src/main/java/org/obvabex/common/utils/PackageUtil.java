package org.obvabex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;

import java.io.File;

import unnamed.RegisterMethod;

/**
 * Package helpers: this app's version and signature, install time, and the system installer.
 */
public class PackageUtil {

    /**
     * Starts the system installer for the given APK file.
     */
    public static void installAPK(final Context ctx, final File apkFile) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        Libs.launchActvity(ctx, intent, true);
    }

    public static void installAPK(final Context ctx, final String apkPath) {
        installAPK(ctx, new File(apkPath));
    }

    /**
     * The installed versionCode of this app, 0 when it cannot be read.
     */
    public static int getSelfVersionCode(final Context ctx) {
        try {
            return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * MD5 of the first signature, null when there is none.
     */
    public static byte[] getSigHash(final Signature[] signatures) {
        if (signatures == null || signatures.length == 0) {
            return null;
        }
        return RegisterMethod.computeDigest("MD5", signatures[0].toByteArray());
    }

    /**
     * The first install time of the package in milliseconds, 0 when it is not installed.
     */
    public static long getPackageFirstInstallTime(final Context ctx, final String pkg) {
        try {
            return ctx.getPackageManager().getPackageInfo(pkg, 0).firstInstallTime;
        } catch (Exception e) {
            return 0;
        }
    }
}
