/*
 * Routes a cloud file-update notice by file name. Ad config files reload AdConfigManager, ad push
 * files reinit AdPushManager, and any other name goes to the subclass's onRecevierUpdateFile. Both
 * built-in reloads are submitted to ThreadPoolManager, which keeps the dispatch under the
 * one-second limit that recevierUpdateFile enforces by throwing a RuntimeException.
 */
package org.ralvitix.openapi;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import org.ralvitix.GuruLibLoader;
import org.ralvitix.ad.GuruAdConfigItem;

import unnamed.AdConfigManager;
import unnamed.AdPushManager;
import unnamed.ThreadPoolManager;

/**
 * 接收云端发送过来的数据文件更新通知.
 */
public abstract class AbstractRecevierCloudUpdateFile {

    private static final String TAG = "Guru.upgrade";

    /**
     * Passed to AdConfigManager.getInstance on each config reload.
     */
    final Class<? extends GuruAdConfigItem> mGuruAdConfigItemClass;

    public AbstractRecevierCloudUpdateFile(Class<? extends GuruAdConfigItem> guruAdConfigItemClass) {
        this.mGuruAdConfigItemClass = guruAdConfigItemClass;

    }

    /**
     * 
     * @param filename 表示要更新的文件名称 (这个方法里面不能有耗时操作必须<1s)
     */
    public final void recevierUpdateFile(String filename) {
        // The timing covers the subclass callback too; an empty name returns before any check.
        long beginTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(filename)) {
            return;
        }

        if (AdConfigManager.isCloudUpdateFile(filename)) {
            onUpdateAdConfigFile();
        } else if (AdPushManager.isCloudUpdateFile(filename)) {
            onUpdateAdPushFile();
        } else {
            onRecevierUpdateFile(filename);
        }
        long costTime = System.currentTimeMillis() - beginTime;

        // Example: a 1200 ms dispatch throws and skips the log line, while exactly 1000 ms passes.
        if (costTime > 1000) {
            throw new RuntimeException("这个方法里面不能有耗时操作(必须<1s)。请检查……");
        }
        Log.d(TAG, "recevierUpdateFilecost: " + costTime + ";filename=" + filename);
    }

    /**
     * 接收云端发送过来的文件“filename”
     * 
     * @param filename
     */
    protected abstract void onRecevierUpdateFile(String filename);

    protected void onUpdateAdConfigFile() {
        //更新本地的广告插件配置
        ThreadPoolManager.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "解析云端下发的广告配置数据文件");
                // The context is read from the loader when the task runs, so GuruLibLoader must
                // have an instance by then.
                GuruLibLoader instance = GuruLibLoader.getInstance();
                Context context = instance.mGuruLibConfigParam.mContext;
                AdConfigManager.getInstance(context, mGuruAdConfigItemClass).loadConfigFile();
            }
        });

    }

    /**
     * 对于推送广告的配置/策略数据文件更新处理
     */
    protected void onUpdateAdPushFile() {
        //更新本地的push广告配置
        ThreadPoolManager.getInstance().submit(new Runnable() {

            @Override
            public void run() {
                Log.d(TAG, "解析云端下发的push广告数据文件");
                GuruLibLoader instance = GuruLibLoader.getInstance();
                Context context = instance.mGuruLibConfigParam.mContext;
                // Uses the same loader context as the config reload.
                AdPushManager.reinit(context);
            }
        });

    }
}
