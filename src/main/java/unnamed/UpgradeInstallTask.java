/*
 * Applies a main-app upgrade on a pool thread. run validates any already-downloaded apk with
 * checkApk, which requires the same package, a version not below the installed one and a matching
 * first signature. A valid file is installed directly; otherwise the file is deleted and
 * performUpgrade takes over. performUpgrade tries the Play Store page when info is null or marked
 * as from Google Play, and falls back to ApkDownloadManager with the installed version and
 * signature as constraints. Both paths first cancel notification 1609 and collapse the status bar.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.core.GuruLibOperator;
import org.obvabex.common.net.ApkDownloadManager;
import org.obvabex.common.utils.PackageUtil;

/**
 * 安装任务
 */
public final class UpgradeInstallTask implements Runnable {
    private static final String TAG = "Guru.UpgradeInstallTask";
    private final Context context;
    private final UpgradeInfo updateInfo;

    /**
     * Instances are created only by submitInstallTask, which skips null info.
     */
    private UpgradeInstallTask(Context context, UpgradeInfo info) {
        this.context = context;
        this.updateInfo = info;
    }

    @Override
    public final void run() {
        boolean ckRet = checkApk(context, updateInfo);
        if (ckRet) {
            //本地已经存在，则自己安装吧。
            Log.i(TAG, "本地已经存在，则自己安装吧。");
            performInstall(context, updateInfo);
        } else {
            // The rejected file is deleted so that a later run does not find the same bad apk.
            if (!TextUtils.isEmpty(updateInfo.apkFilePath)) {
                File p = new File(updateInfo.apkFilePath);
                p.delete();
            }
            //本地已经不存在或者文件错误，删除错误文件
            //走原有逻辑。
            Log.i(TAG, "本地已经不存在或者文件错误，刪除错误文件,走原有逻辑.");
            performUpgrade(context, updateInfo);

        }
    }

    /**
     * 检查下载的文件是否损坏。
     *
     * @return true, 可以安装
     */
    private static boolean checkApk(final Context context, final UpgradeInfo updateinfo) {
        Log.d(TAG, "checkApk updateinfo=" + updateinfo);
        if (TextUtils.isEmpty(updateinfo.apkFilePath)) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo app = null;
        try {
            // The installed app's signatures are the reference the archive must match.
            app = context.getPackageManager().getPackageInfo(context.getPackageName(),  PackageManager.GET_SIGNATURES);
        } catch (Exception e) {
            Log.e(TAG, "err", e);
        }
        if (app == null) {
            return false;
        }
        int minVc = 0;
        // minVc stays 0 when the installed version is not positive, which disables the version
        // check below.
        if (app.versionCode > 0) {
            minVc = app.versionCode;
        }
        Signature sig = null;
        if (app.signatures != null) {
            sig = app.signatures[0];
        }
        PackageInfo pi;
        try {
            // Signatures are requested from the archive only when there is a reference signature
            // to compare.
            pi = pm.getPackageArchiveInfo(updateinfo.apkFilePath, sig == null ? 0 : PackageManager.GET_SIGNATURES);
            if (pi == null) {
                Log.d(TAG, "文件有誤");
                return false;
            }
            Log.d(TAG, "local apk, versionCode: " + pi.versionCode +
                    ", versionName: " + pi.versionName +
                    ", package: " + pi.packageName);
            if (!context.getPackageName().equals(pi.packageName)) {
                Log.w(TAG, "pkgname invalied, should be " + context.getPackageName());
                return false;
            }
            // A lower version is refused, but an equal one passes; with 120 installed, 120 and 121
            // pass and 119 fails.
            if (minVc > 0 && pi.versionCode < minVc) {
                Log.w(TAG, "pkgname invalied, version should >=" + minVc);
                return false;
            }
            if (sig != null) {
                Signature[] sigs = pi.signatures;
                // Only the first signature on each side is compared, byte for byte.
                if ((sigs == null) || !Arrays.equals(sigs[0].toByteArray(), sig.toByteArray())) {
                    Log.d(TAG, "sig invalid!");
                    return false;
                } else {
                    Log.d(TAG, "sig valid!");
                }
            }
        } catch (Exception e) {
            // Any exception while parsing counts as an invalid file.
            Log.e(TAG, "parse apk failed", e);
            return false;
        }

        Log.d(TAG, "apk valid!");

        return true;
    }

    /**
     * 收拢通知栏
     */
    private static void collapseStatusBar(Context context) {
        try {
            Object statusBarService = RegisterMethod.getSystemService(context, "statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse;
            // The method is named collapsePanels from API 17 and collapse before that; it is
            // invoked by reflection, and any failure is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                collapse = statusbarManager.getMethod("collapsePanels");
            } else {
                collapse = statusbarManager.getMethod("collapse");
            }
            collapse.setAccessible(true);
            collapse.invoke(statusBarService);
        } catch (Exception e) {
            Log.e(TAG, "[catched]", e);
        }
    }

    /**
     * 新版本校验成功后，安装流程
     */
    private static void performInstall(Context context, UpgradeInfo updateinfo) {
        // 先取消随后收拢通知栏
        RegisterMethod.cancelNotification(context, 1609);
        collapseStatusBar(context.getApplicationContext());
        PackageUtil.installAPK(context, updateinfo.apkFilePath);
    }

    public static void performUpgrade(Context context, UpgradeInfo updateinfo) {

        RegisterMethod.cancelNotification(context, 1609);
        collapseStatusBar(context.getApplicationContext());
        String pkg = context.getPackageName();
        // Without a package name, neither the store page nor the download can be addressed.
        if(TextUtils.isEmpty(pkg)) {
            return;
        }

        // With null info, a failed store launch ends the method, because the download branch
        // requires info.
        if (updateinfo == null || updateinfo.fromGooglePlay) {
            boolean gp = RegisterMethod.openPlayStoreDetails(context, pkg, true, null);
            if (gp) {
                Log.d(TAG, "[update] update from google play");
                return;
            }
        }

        Log.d(TAG, "[update] start download apk");
        if (updateinfo != null) {
            ApkDownloadManager downloadManager = new ApkDownloadManager(context);
            ApkDownloadManager.DownloadTask dtask = new ApkDownloadManager.DownloadTask();
            dtask.url = updateinfo.downloadUrl;
            dtask.title = pkg;
            dtask.packageName = pkg;
            try {
                PackageInfo app = context.getPackageManager().getPackageInfo(pkg,
                        PackageManager.GET_SIGNATURES);
                if (app != null) {
                    if (app.versionCode > 0) {
                        // The installed version and first signature constrain the download; if the
                        // lookup fails, they are just left unset.
                        dtask.minVersionCode = app.versionCode;
                    }
                    if (app.signatures != null) {
                        dtask.signature = app.signatures[0];
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "err", e);
            }
            downloadManager.startDownload(dtask);
            // 确认Apk即将下载提示语
            if (updateinfo.downloadUpgradeApkToast > 0) {
                // On the main thread the toast is shown directly; from other threads it is posted
                // to the library's UI handler, or skipped if no operator is loaded.
                if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                    ToastHelper.showToast(context, updateinfo.downloadUpgradeApkToast);
                } else {
                    GuruLibOperator guruOperator = GuruLibLoader.getInstance().mGuruLibOperator;
                    if (guruOperator != null) {
                        guruOperator.getUiHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                ToastHelper.showToast(context,
                                        updateinfo.downloadUpgradeApkToast);
                            }
                        });
                    }
                }
            }
        }
    }

    public static void submitInstallTask(Context context, UpgradeInfo info) {
        if (info != null) {
            UpgradeInstallTask task = new UpgradeInstallTask(context, info);
            // The task runs on the shared pool, so checkApk's archive parsing stays off the
            // caller's thread.
            ThreadPoolManager.getInstance().submit(task);
        }
    }

}
