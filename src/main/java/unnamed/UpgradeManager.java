/*
 * Drives the upgrade flow on top of the operator's context, UI handler, work handler and callback
 * list, and shares one UpgradeInfo with UpgradeCheckTask. handleUpgradeMessage parses the result
 * intent into that info and tells a manual check from a pushed one by comparing request tags. It
 * drops repeat prompts, fetches the prompt image, queues message 201 on the work handler and
 * persists the info. showUpgradeTip then shows the dialog through callbacks, or the notification.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.List;

import org.ralvitix.core.GuruLibOperator;
import org.ralvitix.openapi.AbstractGuruStatistics;

/**
 * 在线升级管理类
 * 
 * @see {@link UpgradeHelper}
 * @see {@link UpgradeInfo}
 *
 */
public final class UpgradeManager {
    /**
     * The same instance is overwritten by every parsed result and read by the check and callback
     * tasks.
     */
    public final UpgradeInfo info;
    
    public Context context;
    
    /**
     * 跟踪手动检查更新的请求
     */
    public int tag  = (int) (System.currentTimeMillis() & 0xFFFF);
    /**
     * The operator's own list, held by reference, so callbacks registered later are seen here too.
     */
    final List<GuruCallback> callbacks;
    public final GuruLibOperator operator;
    /**
     * Set when a dialog tip arrives while no callback is registered; CallbackSyncTask clears it.
     */
    boolean pendingDialog = false;
    /**
     * UpgradeCheckTask clears this in its finally block.
     */
    public boolean checking = false;
    /**
     * UI 线程的handler
     */
    public final Handler uiHandler;
    /**
     * 更新接口解析数据的 后台线程的handler
     */
    public final UpgradeResultHandler workHandler;
    
    public UpgradeManager(GuruLibOperator operator, UpgradeInfo info) {
        this.operator = operator;
        this.info = info;
        uiHandler = operator.mUiHandler;
        workHandler = operator.mWorkHandler;
        context = operator.mContext;
        callbacks = operator.mCallbackList;
    }

    /**
     * 处理升级数据的返回结果
     * 
     * @param msg 携带升级数据intent的消息
     */
    public final void handleUpgradeMessage(Message msg) {
        try {
	        // Messages without an Intent payload are ignored.
	        if (msg.obj == null || !(msg.obj instanceof Intent)) {
	            return;
	        }
	        Intent intent = (Intent) msg.obj;
	        final boolean parsed = info.parseIntent(intent);
	        if (!parsed) {
	            Log.e("Guru.upgrade", "[update] 更新的数据解析失败，终止");
	            return;
	        }
	        if (!info.hasUpdate) {
	            // 判断云端是否真的没有更新的版本
	            Log.d("Guru.upgrade", "[update] no update found. tag: " + info.tag);
	            // A matching tag means this result answers a manual check, so the user gets a "no
	            // upgrade" toast; pushed results stay silent.
	            if (tag == info.tag) {
	                // 弹toast提示
	                uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            ToastHelper.showToast(context, info.update_check_no_upgrade);
                        }
                    });
	            }
	            
	            // 标识为已经是新的版本了
	            info.clearLocalVersion();
	            // The notification with id 1609 is cancelled on the UI thread, because the cloud
	            // reports no pending upgrade.
	            uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("Guru.upgrade", "[update] New Version! Mark update icon");
                        // 取消升级提示的通知
                        RegisterMethod.cancelNotification(context, 1609);
                        for (GuruCallback cb : callbacks) {
                        }
                    }
                });
	            return;
	        }
            // The apk download starts before the repeat check below, so it runs even when the
            // prompt is then suppressed.
            if(operator.mGuruLibConfigParam.SUPPORT_APK_CHANNEL){
                // 支持 APK 通道时在后台下载升级包
            	UpgradeHelper.downloadUpgradeApkInBackground(context,info, operator);
            }
            
	        // A pushed result with the same target version and description within three days of
	        // the last persist is dropped. A manual check (tags equal) always goes on.
	        if (tag != info.tag && info.isRecentlyNotified()) {
	            // 已经弹过升级提示了
	            Log.e("Guru.upgrade", "[update] [checkRepeatUpdate] repeat update notify, cancel! ");
	            return;
	        }
	        // The statistics event is logged only for a manual check that is not within the recent
	        // window.
	        if (tag == info.tag && !info.isRecentlyNotified()) {
	            Log.e("Guru.upgrade", "手动更新，收到广播打点");
	            // 手动检查更新时，统计广播打点。
	            AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.FUNC_ONRECEIVE_UPGRADE_BROADCAST_BY_MANUAL, null);
	        }
	        
	        uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.d("Guru.upgrade", "[update] New Version! Mark update icon");
                    if (info.notifyType == UpgradeInfo.NotifyType.DIALOG) {
                        // 取消升级提示的通知
                        RegisterMethod.cancelNotification(context, 1609);
                    }
                    for (GuruCallback cb : callbacks) {
                    }
                }
            });
	        
	        // When canNotify holds, message 201 is queued only after the image file is readable; a
	        // missing file queues nothing here. Removing pending 201 messages before sending keeps
	        // at most one queued.
	        if (info.canNotify()) {
                String fileUrl = null;
	            // 更新的信息需要下载
	            if (info.notifyType == UpgradeInfo.NotifyType.DIALOG) {
	                fileUrl = info.dialogImagePath;
	            } else if (info.notifyType == UpgradeInfo.NotifyType.NOTIFICATION){
	                fileUrl = info.notifyImagePath;
	            }
	            if (fileUrl != null) {
	                Log.i("Guru.upgrade", "[update] 需要下载图片: " + fileUrl);
	                File file = DownloadFileManager.fetchFile(context,
	                        fileUrl, operator.mGuruLibConfigParam.EXTERNAL_CACHE_DIR, info.downloadTag, operator, 7);
                    
	                if (file != null && file.canRead()) {
	                    info.imgFilePath = file.getAbsolutePath();
	                    Log.i("Guru.upgrade", "[update] 已匹配到本地缓存：" + info.imgFilePath);
	                    workHandler.removeMessages(201);
	                    workHandler.sendEmptyMessage(201);
	                } else {
	                    Log.w("Guru.upgrade", "[update] 未匹配到本地缓存，尝试下载");
	                }
	            }
	        } else {
	            // Without a usable image, the upgrade work is queued at once.
	            workHandler.removeMessages(201);
	            workHandler.sendEmptyMessage(201);
	        }
	        // Every path that reaches here refreshes the timestamp and token, so the three-day
	        // repeat window restarts from this result.
	        info.persist();
        } catch(Exception e) {
            // Any exception from parsing, downloading or persisting is logged and swallowed, so
            // the work handler's thread keeps running.
            Log.i("Guru.upgrade", "[update] err", e);
        }
    }
    
    /**
     * 展示升级提示
     */
    public void showUpgradeTip() {
        // With no notify type there is nothing to show, including no notification.
        if (info.notifyType == UpgradeInfo.NotifyType.NONE) {
            Log.e("Guru.upgrade", "[update] NotifyType.NONE");
            return;
        }
        int count = callbacks.size();
        if (info.notifyType == UpgradeInfo.NotifyType.DIALOG) {
            // With no callback registered, the dialog is marked pending instead of being dropped.
            if (count > 0) {
                pendingDialog = false;
                for (GuruCallback cb : callbacks) {
                    Log.w("Guru.upgrade", "[update] 通知展示升级弹窗！");
                }
            } else {
                pendingDialog = true;
                Log.w("Guru.upgrade", "[update] 延时展示升级弹窗！");
            }
        } 
        
        // The notification is also shown for a DIALOG tip when the operator asks for it, so both
        // can appear.
        if (info.notifyType == UpgradeInfo.NotifyType.NOTIFICATION
                || operator.shouldUseUpgradeNotification()) { 
            Log.w("Guru.upgrade", "[update] 展示升级通知栏！");
            AbstractGuruStatistics.logOnlyGuru(context, AbstractGuruStatistics.FUNC_SHOW_UPGRADE_NOTIFY_COUNT, null);
            UpgradeHelper.showUpgradeNotification(context, info, true);
        }
    }

}
