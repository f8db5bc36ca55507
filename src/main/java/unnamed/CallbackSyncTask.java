/*
 * Runnable that walks the upgrade manager's shared callback list, logging the stored info's
 * hasNewVersion for each callback while info is set, then clears the pendingDialog flag that
 * showUpgradeTip sets when no callback was registered.
 */
package unnamed;

import android.util.Log;

public final class CallbackSyncTask implements Runnable {
    
    private UpgradeManager manager;
    
    public CallbackSyncTask(UpgradeManager manager) {
        this.manager = manager;
    }
    
    @Override
    public final void run() {
        for (GuruCallback cb : manager.callbacks) {
            if (manager.pendingDialog || manager.info.isForceUpdate()) {
            }
            if (manager.info != null) {
                Log.d("Guru.upgrade", "notify new version. "
                        + manager.info.hasNewVersion());
            }
        }
        manager.pendingDialog = false;
    }
}
