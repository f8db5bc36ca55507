/*
 * Coordinates app upgrade work: deciding when to check, starting the check, showing an upgrade
 * notification and downloading the package. Check pacing has two layers: a static 10-minute
 * throttle in memory, and a one-hour interval stored through PrefsUtil that needUpdateCheck reads
 * and saveUpdateCheckTime writes. Notifications use a separate stored time with a 15-day gap. The
 * SUPPORT_APK_CHANNEL flag of the loaded library config decides both how an upgrade is handled and
 * whether its notification is silent.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.Future;

import org.ralvitix.GuruLibLoader;

/**
 * 升级相关的辅助类
 */
 public final class UpgradeHelper {
    
    /**
     * Records the current time as the last check, and needUpdateCheck compares against it.
     */
    public static void saveUpdateCheckTime(final Context context) { 
        PrefsUtil.putLong(context, SP_KEY_UPDATE_LAST_CHECK_TIME, System.currentTimeMillis());
    }

    /**
     * A missing value defaults to 0, so the first call returns true. A stored time in the future,
     * such as after the clock is set back, also returns true. Otherwise a check is due once more
     * than an hour has passed.
     */
    public static boolean needUpdateCheck(final Context context) {
        final long lastCheckTime = PrefsUtil.getLong(context, SP_KEY_UPDATE_LAST_CHECK_TIME, 0);
        final long now = System.currentTimeMillis();
        if (lastCheckTime > now) {
            Log.e(TAG, "Invalid check update time, reset.");
            return true;
        }
        return (now - lastCheckTime) > AUTOUPDATE_INTERVAL;
    }

    /**
     * 根据渠道配置处理升级信息
     */
    public static void handleUpgrade(final Context context, final UpgradeInfo updateInfo) {
        // Both branches receive the same info. The flag chooses between queueing an install task
        // and upgrading at once.
        if (GuruLibLoader.getInstance().mGuruLibConfigParam.SUPPORT_APK_CHANNEL) {
            UpgradeInstallTask.submitInstallTask(context, updateInfo);
        } else {
            // 进行升级操作
            UpgradeInstallTask.performUpgrade(context, updateInfo);
        }
    }

    /**
     * Upgrade System Tray
     * 
     * @param showInterval
     *            为true时不检查15天的通知间隔
     */
    public static void showUpgradeNotification(final Context context, final UpgradeInfo updateInfo, final boolean showInterval) {
        // 判断间距
        Log.i(TAG, "showUpgradeNotifyTools **start**");
        // When showInterval is true, this stays true and the 15-day gap is skipped.
        boolean toShowNotification = true;

        // 不显示间距
        if (!showInterval) {
            long currentUpdateNotifyTime = System.currentTimeMillis();
            // A missing stored time defaults to now, so on the first call the interval is 0: the
            // time is stored and nothing is shown. The first notification then waits 15 days.
            // Math.abs treats a clock set back the same as time passing forward.
            long timeInterval = Math.abs(currentUpdateNotifyTime - PrefsUtil.getLong(context, SP_KEY_UPGRADE_NOTIFY_TIME, currentUpdateNotifyTime));

            // 15天升级通知间隔
            if (timeInterval >= PROMPT_INTERVAL) {
                toShowNotification = true;
                Log.i(TAG, "时间超过了15天，所以显示通知栏吧.");
            } else {
                // 对于初次，时间设置为与当时相同
                if (timeInterval == 0) {
                    PrefsUtil.putLong(context, SP_KEY_UPGRADE_NOTIFY_TIME, currentUpdateNotifyTime);
                }
                Log.d(TAG, "时间没有超过15天，所以不显示通知栏");
                toShowNotification = false;
            }
        }
        // The send time is stored after every notification shown, including forced ones, so the
        // next 15-day gap counts from then.
        if (toShowNotification) {
            Log.i(TAG, "开始显示通知栏吧……");
            UpgradeInfo updateInfoToShow = updateInfo;
            // 没有新版本时使用常规的通知标题和内容
            if (!updateInfo.hasNewVersion()) {
                // The edits go to the result of copy rather than the object passed in. The regular
                // title and text come from resource ids held in the info.
                updateInfoToShow = updateInfo.copy();
                updateInfoToShow.title = context.getString(updateInfoToShow.regular_show_upgrade_notify_title);
                updateInfoToShow.description = context.getString(updateInfoToShow.regular_show_upgrade_notify_msg);
            }
            // 确定显示图片和简要的操作信息
            if (updateInfoToShow != null) {
                final NotificationInfo notification = new NotificationInfo();
                notification.notifyId = 1609;
                // An empty title falls back to the default title resource. The normal and expanded
                // views then show the same title and summary.
                notification.bigTitle = TextUtils.isEmpty(updateInfoToShow.title) ? context.getString(updateInfoToShow.notifyDefaultTitle) : updateInfoToShow.title;
                notification.bigSummary = updateInfoToShow.description;
                notification.ticker = context.getString(updateInfoToShow.notifyTicker);
                notification.contentInfo = null;
                notification.normalTitle = notification.bigTitle;
                notification.normalSummary = notification.bigSummary;
                // service
                int pendingIntentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
                // On API 19 only, the pending intent is cancelled and created again instead of
                // being updated in place.
                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                    pendingIntentFlag = PendingIntent.FLAG_CANCEL_CURRENT;
                }
                notification.clickIntent =
                        PendingIntent.getService(context, 0,
                                new Intent(context, updateInfoToShow.notifyClickService).setAction("action_broadcast_upd_dld")
                                        .setPackage(context.getPackageName()), pendingIntentFlag);
                notification.smallIconResId = updateInfoToShow.notifySmallIconId;
                notification.largeIcon =
                        BitmapFactory.decodeResource(context.getResources(), updateInfoToShow.notifyLargeIconId);

                // 在有或没有预下载的情况下是否显示无声的通知
                final boolean hasPreDownload = GuruLibLoader.getInstance().mGuruLibConfigParam.SUPPORT_APK_CHANNEL;
                // When the flag is set, the notification is marked silent. Otherwise isSilent
                // keeps whatever NotificationInfo starts with.
                if (hasPreDownload) {
                    notification.isSilent = true;
                }
                // Below API 16, no action button is attached. From API 16 on, one action reuses
                // the click intent, and a picture is shown only when an image path is set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    // 4.1以前 只做大图显示
                    // 根据通知信息，创建对应的通知栏消息，引导用户点击，进行更新
                    RegisterMethod.showBigPictureNotification(context, notification, null);
                } else {
                    final ArrayList<NotificationAction> notificationActions = new ArrayList<NotificationAction>(1);
                    notificationActions.add(new NotificationAction(0, context
                            .getString(updateInfoToShow.notifyBtn), notification.clickIntent));
                    // 有图片路径的时候用图片
                    if (!TextUtils.isEmpty(updateInfoToShow.imgFilePath)) {
                        notification.bigPic = BitmapFactory.decodeFile(updateInfoToShow.imgFilePath);
                        RegisterMethod
                                .showBigPictureNotification(context, notification, notificationActions);
                    } else {
                        RegisterMethod.showBigTextNotification(context, notification, notificationActions);
                    }
                }
            }
            // 记录通知栏发送时间
            PrefsUtil.putLong(context, SP_KEY_UPGRADE_NOTIFY_TIME, System.currentTimeMillis());
        }
        Log.i(TAG, "showUpgradeNotifyTools **end**");
    }
    
    /**
     * 为了防止用户频繁点击更新操作
     */
    private static long lastUpdateCheckTime = 0;
    
    /**
     * 异步进行升级检查
     * 
     * @param checkLoop
     *            为true时忽略检查的间隔时间
     * @return 检查任务的Future，不需要检查时为null
     */
    public static Future<Integer> checkUpgrade(final Context context, final String updateUrl, final int source, final boolean checkLoop) {
        // For example, a call 5 minutes after the previous one (300000 ms, which is within 600000)
        // returns null unless checkLoop is set. If now is earlier than the last time, the throttle
        // is skipped.
        final long now = System.currentTimeMillis();
        // 如果刚进行过检查更新，取消重复操作
        if (now >= lastUpdateCheckTime && now - lastUpdateCheckTime <= 10 * 60 * 1000
            && !checkLoop) {
            Log.i(TAG,"为了防止用户频繁点击更新操作。要求检查更新的间隔时间是10分钟");
            return null;
        }
        // Updated before the stored interval is checked, so a call that needUpdateCheck rejects
        // still starts a new 10-minute window.
        lastUpdateCheckTime = now;
        final boolean needUpdate = needUpdateCheck(context);
        if (needUpdate || checkLoop)
            Log.i(TAG,"Check update");
        else {
            Log.i(TAG,"No need update");
            Log.i(TAG, "每隔一小时才进行一次升级检查");
            return null;
        }
        // Nothing here saves the check time. needUpdateCheck only sees a new value after
        // saveUpdateCheckTime is called.
        final ApiServerTask task =
                new ApiServerTask(context, updateUrl, GuruLibLoader.getInstance().mGuruLibConfigParam.PRODUCTID, false, checkLoop, source);
        return task.submit();
    }

    /**
     * 异步下载升级流程
     * 
     * @param context
     *            Context
     * @param upgradeInfo
     *            更新信息
     */
    public static void downloadUpgradeApkInBackground(final Context context, final UpgradeInfo upgradeInfo,
            final DownloadListener listener) {
        if (upgradeInfo == null) {
            return;
        }
        Log.i(TAG, "downloadUpgradeApkInBackground **start** ");
        Log.d(TAG, "下载升级apk缓存到本地的逻辑……");
           // 自己下载自己对应的升级apk包到本地
         Log.i(TAG, "自己下载自己对应的升级apk包到本地。");
         // The file comes back as the call's return value. A null or unreadable result leaves
         // apkFilePath unchanged, and nothing is saved.
         final File localPath =
                 DownloadFileManager.fetchFile(context, upgradeInfo.downloadUrl, upgradeInfo.downloadPathDir,
                         upgradeInfo.downloadTag, listener, upgradeInfo.downloadNetEnv);
         Log.i(TAG, "localPath=" + localPath);
         // 判断下载的结果
         if (localPath != null && localPath.canRead()) {
             // 更新缓存的apk文件路径到配置文件中
             upgradeInfo.apkFilePath = localPath.getAbsolutePath();
             upgradeInfo.saveApkFilePath();
             Log.i(TAG, "[update] 已匹配到本地缓存：" + localPath);
         }

        Log.i(TAG, "downloadUpgradeApkInBackground **end** ");
    }

    private final static String TAG = "Guru.UpgradeHelper";
    private final static String SP_KEY_UPDATE_LAST_CHECK_TIME = "l_c_up_t";
    private final static String SP_KEY_UPGRADE_NOTIFY_TIME = "sp_key_r_s_u_n_t";
    /**
     * One hour in milliseconds, the gap needUpdateCheck requires between checks.
     */
    private final static long AUTOUPDATE_INTERVAL = 3600000L;
    /**
     * 15 days in milliseconds (15 × 86400000), the minimum gap between upgrade notifications.
     */
    private final static long PROMPT_INTERVAL = 1296000000L;
}
