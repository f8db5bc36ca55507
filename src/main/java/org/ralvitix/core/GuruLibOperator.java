/*
 * Connects the host to the library's upgrade machinery. The constructor captures the application
 * context and the loaded configuration, then creates a UI handler on the main looper, a work
 * handler on its own started HandlerThread, and the UpgradeManager. As a BroadcastReceiver,
 * onReceive turns screen and check actions into numbered messages for the work handler, and passes
 * file update, registration and upgrade actions straight to their handlers. Download results
 * return through DownloadListener and store the APK path or image path on the manager's
 * UpgradeInfo. Subclasses supply the URLs and the remaining hooks.
 */
package org.ralvitix.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ralvitix.GuruLibConfigParam;
import org.ralvitix.GuruLibLoader;
import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.openapi.AbstractRecevierCloudUpdateFile;

import unnamed.ApiServerTask;
import unnamed.CallbackSyncTask;
import unnamed.DownloadInfo;
import unnamed.DownloadListener;
import unnamed.GuruCallback;
import unnamed.ThreadPoolManager;
import unnamed.UpgradeCheckTask;
import unnamed.UpgradeHelper;
import unnamed.UpgradeInfo;
import unnamed.UpgradeManager;
import unnamed.UpgradeMessageHandler;
import unnamed.UpgradeResultHandler;

/**
 * guru库的操作者：持有 UI 与后台线程的 handler、升级管理，并接收升级、文件更新、注册等广播。
 * 需在 GuruLibLoader.loadGuruLib 之后创建。
 */
public abstract class GuruLibOperator extends BroadcastReceiver implements DownloadListener {

    private static final String TAG = "Guru.LibOperator";

    public final Context mContext;
    public final GuruLibConfigParam mGuruLibConfigParam;
    /**
     * Read on the UI thread and on the work thread.
     */
    public final List<GuruCallback> mCallbackList = new CopyOnWriteArrayList<GuruCallback>();
    public final UpgradeMessageHandler mUiHandler;
    public final UpgradeResultHandler mWorkHandler;
    /**
     * Assigned from outside; onReceive dereferences it for the file update action, so it must be
     * set before that action arrives.
     */
    public AbstractRecevierCloudUpdateFile mRecevierCloudUpdateFile;

    /**
     * Also serves as the lock guarding its checking flag in manualCheckUpgrade.
     */
    private final UpgradeManager mUpgradeManager;

    public GuruLibOperator(Context context, UpgradeClientInfo.Builder upgradeInfoBuilder) {
        mContext = context.getApplicationContext();
        // Needs a completed load, since GuruLibLoader.getInstance throws before loadGuruLib, as
        // the loader test shows.
        mGuruLibConfigParam = GuruLibLoader.getInstance().mGuruLibConfigParam;
        // The UI handler gets the same list object, so callbacks added later are seen by it
        // without further registration.
        mUiHandler = new UpgradeMessageHandler(Looper.getMainLooper(), mCallbackList, this);
        HandlerThread workThread = new HandlerThread("guru-work");
        // The thread is started before its looper is read; getLooper waits until the thread's
        // looper exists.
        workThread.start();
        mWorkHandler = new UpgradeResultHandler(this, workThread.getLooper());
        // The builder is consumed here: create() builds the settings, which are wrapped in an
        // UpgradeInfo for the manager.
        mUpgradeManager = new UpgradeManager(this, new UpgradeInfo(upgradeInfoBuilder.create()));
    }

    public abstract String getUpgradeUrl();

    public abstract String getRegisterUrl();

    public abstract boolean isUpgradeUrl(String url);

    public abstract boolean isRegisterUrl(String url);

    public abstract void onStartOperatorAsyncInit();

    public abstract void onScreenOffBackground();

    protected abstract void onRegisterFinished();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_SCREEN_ON.equals(action)) {
            // Screen on and off become empty messages 203 and 204 on the work thread instead of
            // running on the receiving thread.
            mWorkHandler.sendEmptyMessage(203);
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            mWorkHandler.sendEmptyMessage(204);
        } else if ("org.ralvitix.action.CKUGR".equals(action)) {
            // The intent itself travels as the message's obj, so the work thread can read its
            // extras.
            mWorkHandler.obtainMessage(202, intent).sendToTarget();
        } else if ("com.apus.launcher.action.FUD".equals(action)) {
            // The file name comes from the ex_fn extra, which is null when the extra is absent.
            mRecevierCloudUpdateFile.recevierUpdateFile(intent.getStringExtra("ex_fn"));
        } else if ("com.apus.launcher.action.REGRF".equals(action)) {
            onRegisterFinished();
        } else if ("com.apus.launcher.action.RUP".equals(action)) {
            // UpgradeClickService in the example sends this action when the upgrade notification
            // is tapped.
            UpgradeHelper.handleUpgrade(mContext, getUpgradeInfo());
        } else if ("com.apus.launcher.action.SVRF".equals(action)) {
            // err_code reads as 0 when the extra is absent.
            Log.i(TAG, "server request finished, err_code=" + intent.getIntExtra("err_code", 0));
        }
    }

    public void onScreenOnBackground() {
        // Checks against the subclass's upgrade URL with the download tag from the settings.
        UpgradeHelper.checkUpgrade(mContext, getUpgradeUrl(), getUpgradeInfo().downloadTag, false);
    }

    public void onParseUpgradeCloudResult(Message msg) {
        mUpgradeManager.handleUpgradeMessage(msg);
    }

    public void onExecuteUpgradeCloudResult() {
        mUpgradeManager.showUpgradeTip();
    }

    public UpgradeInfo getUpgradeInfo() {
        return mUpgradeManager.info;
    }

    public Handler getUiHandler() {
        return mUiHandler;
    }

    /**
     * 是否在弹窗提示之外也显示升级通知，宿主可覆盖
     */
    public boolean shouldUseUpgradeNotification() {
        return false;
    }

    /**
     * 手动注册 (force 为 true 时不管是否已注册过)
     */
    public void manualDoRegisterApp(boolean force) {
        // The register request carries the configured product id and the same download tag that
        // upgrade checks use.
        new ApiServerTask(mContext, getRegisterUrl(), mGuruLibConfigParam.PRODUCTID, force, false,
                getUpgradeInfo().downloadTag).submit();
    }

    /**
     * 手动检查更新；已有检查在进行时不再发起
     */
    public void manualCheckUpgrade() {
        // Testing and setting the flag under the manager's lock means that, of calls made while a
        // check is marked running, none starts a second UpgradeCheckTask.
        synchronized (mUpgradeManager) {
            if (mUpgradeManager.checking) {
                return;
            }
            mUpgradeManager.checking = true;
        }
        // Submitted after leaving the lock, so the pool call never runs while the lock is held.
        ThreadPoolManager.getInstance().submit(new UpgradeCheckTask(mUpgradeManager));
    }

    public void addCallback(GuruCallback callback) {
        mCallbackList.add(callback);
        // Each added callback also posts one CallbackSyncTask, built on the manager, to the main
        // thread.
        mUiHandler.post(new CallbackSyncTask(mUpgradeManager));
    }

    // -- [ DownloadListener 接口实现 ]

    @Override
    public boolean onStartFileDownload(DownloadInfo downloadInfo) {
        // Every download is allowed to start.
        return true;
    }

    @Override
    public void onFileDownloaded(DownloadInfo downloadInfo) {
        // Only completed downloads are used; any other result is dropped here.
        if (!downloadInfo.isDownloaded()) {
            return;
        }
        UpgradeInfo info = getUpgradeInfo();
        // The URL decides where the local path goes: the settings' download URL marks the APK, and
        // the notification or dialog image URL marks the image.
        if (downloadInfo.url.equals(info.downloadUrl)) {
            info.apkFilePath = downloadInfo.localPath;
            info.saveApkFilePath();
        } else if (downloadInfo.url.equals(info.notifyImagePath) || downloadInfo.url.equals(info.dialogImagePath)) {
            info.imgFilePath = downloadInfo.localPath;
            // Removing any queued 201 before sending leaves one pending message, even when both
            // images finish close together.
            mWorkHandler.removeMessages(201);
            mWorkHandler.sendEmptyMessage(201);
        }
    }

    @Override
    public void onFinished() {
    }
}
