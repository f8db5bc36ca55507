/*
 * Static helpers for Android code: closing cursors and streams without throwing, starting
 * activities and URLs, checking installed packages, opening Play Store listings, recycling
 * bitmaps, serializing objects to disk and building a DES key. Many methods only forward to
 * RegisterMethod. The launching helpers go through launchActvity, which can add
 * FLAG_ACTIVITY_NEW_TASK so a non-Activity context may start them, and which turns any
 * startActivity failure into false. Errors are swallowed throughout and reported only as false,
 * null or nothing.
 */
package org.obvabex.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

import unnamed.RegisterMethod;

/**
 * A class hold common lib methods.
 */
public class Libs {
    private static final String TAG = "Libs";
    private static final boolean DEBUG = false;

    /**
     * KEY_FUNC_PLUS is the only key code getDesKey recognises.
     */
    public static final int KEY_FUNC_PLUS = 81;

    /**
     * Close the given cursor. won't do any thing and sure won't make any exception.
     */
    public static void closeCursor(final Cursor cr) {
        if (cr != null) {
            try {
                cr.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Close the given IO. won't do any thing and make sure won't make any exception.
     */
    public static void closeIO(final Closeable io) {
        if (io != null) {
            try {
                io.close();
            } catch (Exception e) {
            }
        }
    }

    public static String getCurrentProcessName() {
        return RegisterMethod.getProcessName();
    }

    public static String DES_decrypt(final String decryptStr, final String key) {
        return RegisterMethod.decryptString(decryptStr, key);
    }

    public static byte[] DES_decrypt(final byte[] data, final String key) {
        return RegisterMethod.desDecrypt(data, key);
    }

    public static byte[] DES_encrypt(final String info, final String key) {
        return RegisterMethod.desEncrypt(info, key);
    }

    public static String encodeBase64(final String message) {
        return RegisterMethod.base64Encode(message);
    }

    public static String encodeBase64(final byte[] input) {
        return RegisterMethod.base64Encode(input);
    }

    /**
     * Builds an eight-byte key from a fixed character array, narrowing each int to a byte before
     * making the String; any other key code yields an empty string rather than null.
     */
    public static String getDesKey(int keyCode) {
        if (KEY_FUNC_PLUS == keyCode) {
            int[] k = new int[]{'p', 'l', 'a', 'c', 'e', 'h', 'l', 'd'};
            // the fourth key byte is the product of its own high and low nibbles
            k[3] = (((k[3] & 0xF0) >> 4) * (k[3] & 0x0F));
            int length = k.length;
            byte[] kb = new byte[length];
            for (int i = 0; i < length; i++) {
                kb[i] = (byte) k[i];
            }
            return new String(kb);
        }
        return "";
    }

    public static boolean openGooglePlay(Context ctx, boolean catchException, boolean execuCallBackIfSuccess) {
        return RegisterMethod.openMarketApp(ctx, catchException, execuCallBackIfSuccess);
    }

    public static boolean goMarketWithPackageName(Context ctx, String packageName,
                                                  boolean hasVending, String wrapString) {
        Uri uri = Uri.parse(String.format(Locale.US, "market://details?id=%s", packageName));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Without hasVending, any installed app that handles the market scheme may take the
        // intent.
        if (hasVending) {
            intent.setPackage("com.android.vending");
        }
        if (launchActvity(ctx, intent, true)) {
            return true;
        }
        // Try to goto browser.
        String urlString = String.format(Locale.US, "http://play.google.com/store/apps/details?id=%s",
                packageName);
        Uri webUri = Uri.parse(urlString);
        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                webUri);
        if (launchActvity(ctx, webIntent, true)) {
            return true;
        }
        if (!TextUtils.isEmpty(wrapString)) {
            Toast.makeText(ctx, wrapString, Toast.LENGTH_SHORT).show();
        }
        return false;
    }

    public static boolean isMatchMarketSchema(String url) {
        return RegisterMethod.isMarketDetailsUrl(url);
    }

    public static boolean isNationSource(final Context ctx, final String simOp, final String networkOp) {
        return RegisterMethod.isInChina(simOp, networkOp);
    }

    public static boolean isCNLang() {
        return RegisterMethod.isChineseLocale();
    }

    public static boolean goMarkteSpecifyGP(Context context, String googleplayurl,
                                            boolean execuCallBackIfSuccess, int titleResId,
                                            int msgResId) {
        return RegisterMethod.openInPlayStore(context, googleplayurl, execuCallBackIfSuccess, titleResId,
                msgResId);
    }

    /**
     * getPackageInfo throws NameNotFoundException for an absent package; that and any other
     * exception leave pInfo null, so every failure reads as not installed.
     */
    public static boolean isInstalled(final Context ctx, final String pkg) {
        final PackageManager pm = ctx.getPackageManager();
        // A null PackageManager is treated as not installed instead of throwing.
        if (pm == null) {
            return false;
        }

        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(pkg, 0);
        } catch (PackageManager.NameNotFoundException nfe) {
        } catch (Exception e) {
        }

        if (pInfo == null) {
            return false;
        }

        return true;
    }

    /**
     * Provide a general method for detect the device has the Google account or not.
     *
     * @param aContext context
     * @return true for has one account, false other wise.
     */
    public static boolean hasGoogleAccount(Context aContext) {
        return RegisterMethod.hasGoogleAccount(aContext);
    }

    /**
     * Detection is by the Play Store app's package name only, so it says nothing about accounts or
     * services.
     */
    public static boolean hasGoogleClient(final Context ctx) {
        return isInstalled(ctx, "com.android.vending");
    }

    // Checks that the uri points at the target google play package
    public static boolean assertPackage(String uriString, String targetApk) {
        return RegisterMethod.isMarketUrlWithId(uriString, targetApk);
    }

    /**
     * addFlags changes the caller's Intent object itself, so the flag stays on it after this call.
     * True means only that startActivity returned without throwing; for example,
     * ActivityNotFoundException when nothing handles the intent gives false.
     */
    public static boolean launchActvity(final Context ctx, final Intent intent,
                                        final boolean addNewTask) {
        boolean ret = false;

        try {
            if (addNewTask) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            ctx.startActivity(intent);
            ret = true;
        } catch (Exception e) {
        }

        return ret;
    }

    /**
     * A URL no installed app can open gives false instead of an exception, through launchActvity.
     */
    public static boolean handleUrlBySystem(final Context ctx, final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        return launchActvity(ctx, intent, true);
    }

    /**
     * Null or already recycled bitmaps return at once, and any exception from recycle is
     * swallowed.
     */
    public static void safeRecycleBitmap(final Bitmap bmp) {
        try {
            if (bmp == null || bmp.isRecycled()) {
                return;
            }

            bmp.recycle();
        } catch (Exception e) {

        }
    }

    /**
     * An empty path or null data returns without touching the disk. Any existing file is deleted
     * and recreated before writing. Every failure, such as a missing parent directory or data that
     * is not Serializable, is caught as Throwable and printed only when DEBUG is true, which it is
     * not, so callers get no signal.
     */
    public static void writeToDisk(final String pathToFile, final Object data) {
        if (TextUtils.isEmpty(pathToFile) || data == null) {
            return;
        }

        ObjectOutputStream oos = null;
        try {
            File f = new File(pathToFile);
            if (f.exists()) {
                f.delete();
            }
            f.createNewFile();
            oos = new ObjectOutputStream(new FileOutputStream(f));
            oos.writeObject(data);
        } catch (Throwable e) {
            if (DEBUG) {
                e.printStackTrace();
            }
        } finally {
            closeIO(oos);
        }

    }

    public static Object readFromDisk(final String pathToFile) {
        return RegisterMethod.readObjectFromFile(pathToFile);
    }

    /**
     * Differs from handleUrlBySystem in that setFlags replaces all flags with
     * FLAG_ACTIVITY_NEW_TASK instead of adding to them; any exception, such as Uri.parse failing
     * on a null url, returns false.
     */
    public static final boolean loadUrl(final Context ctx, final String url) {
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setData(Uri.parse(url));
            ctx.startActivity(i);
            return true;
        } catch (final Exception e) {

            return false;
        }
    }

}
