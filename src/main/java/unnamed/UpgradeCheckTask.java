/*
 * Runs one upgrade check on a worker thread. It stamps a fresh request tag on the manager, starts
 * the check through UpgradeHelper, and blocks for up to five minutes on the returned Future. A
 * negative result posts a network-error toast to the UI thread. Whatever happens, the manager's
 * checking flag is cleared at the end.
 */
package unnamed;

import android.util.Log;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * 检查是否有升级的内容。
 */
public final class UpgradeCheckTask implements Runnable {
    final UpgradeManager manager;
    
    public UpgradeCheckTask(UpgradeManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
    	
    	// Keeps only the low 16 bits of the clock, so the tag falls in 0..65535; for example
    	// 0x18F3A2B7C41 gives 0x7C41. handleUpgradeMessage compares this value with the tag
    	// carried back in the result to tell a manual request from a pushed one.
    	manager.tag = (int) (System.currentTimeMillis() & 0xFFFF);
        Future<Integer> checkRet = UpgradeHelper.checkUpgrade(manager.context,
        		manager.operator.getUpgradeUrl(), manager.tag, true);
        String logTag = "[update] request check update: " + manager.tag;
        Log.d("Guru.upgrade", logTag);
        try {
            int count = -1;
            if (checkRet != null) {
                // 在这里等待在线检测得结果
                // 最多等5分钟
                count = checkRet.get(5L, TimeUnit.MINUTES);
                // A negative count is handled as a failed check; a null Future leaves count at -1
                // but shows no toast. The toast is posted through uiHandler because it has to run
                // on the UI thread.
                if (count < 0) {
                    manager.uiHandler.post(new Runnable() {
                        
                        @Override
                        public void run() {
                            ToastHelper.showToast(manager.context, manager.context
                                    .getString(manager.info.update_network_err));
                        }
                    });
                }
            }
            logTag = "[update] check update task done = " + count;
            Log.d("Guru.upgrade", logTag);
        } catch (Exception e) {
            Log.e("Guru.upgrade", "[update] err", e);
        } finally {
            // Clearing the flag in finally means a timeout, an interruption or any other exception
            // from get still lets a later check start.
            manager.checking = false;
        }
    }

}
