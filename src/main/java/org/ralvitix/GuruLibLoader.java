/*
 * Keeps one process-wide loader. loadGuruLib checks a config and creates the loader once,
 * getInstance returns it afterwards, and initGuruLibOperator attaches an operator once.
 * loadGuruLib must run before getInstance.
 */
package org.ralvitix;

import android.util.Log;

import org.ralvitix.core.GuruLibOperator;

/**
 * guru库加载者
 */
public class GuruLibLoader {

    private static final String TAG = "Guru.LibLoader";
    private static final boolean bDebug = true;

    /**
     * 库的配置参数
     */
    public final GuruLibConfigParam mGuruLibConfigParam;

    /**
     * 库的Operator（只能设置一次）
     */
    public GuruLibOperator mGuruLibOperator;

    private static GuruLibLoader instance = null;

    private GuruLibLoader(GuruLibConfigParam guruLibParam) {
        super();
        Log.i(TAG, "GuruLibLoader init param=" + guruLibParam);
        this.mGuruLibConfigParam = guruLibParam;
        this.mGuruLibOperator = null;
    }

    /**
     * 初始化guru插件（只能调用一次，否则抛出异常）
     */
    public static void loadGuruLib(GuruLibConfigParam guruLibParam) {
        // Double-checked locking: a call made after a successful load throws. If two threads race
        // on the first load, the one that gets the lock second finds instance set and returns
        // without an exception.
        if (null == instance) {
            synchronized (GuruLibLoader.class) {
                if (null == instance) {
                    // Validation runs before construction, so a rejected config leaves instance
                    // null and loadGuruLib may be called again.
                    guruLibParam.checkParamInitSuccess();
                    instance = new GuruLibLoader(guruLibParam);
                }
            }
        } else {
            throw new RuntimeException("Only allowed to call again!");
        }
    }

    /**
     * Throws instead of returning null when loadGuruLib has not run yet.
     */
    public static GuruLibLoader getInstance() {
        if (null == instance) {
            throw new RuntimeException(
                    "not init GuruLib.Please check call loadGuruLib() method");
        }
        return instance;
    }

    public void initGuruLibOperator(GuruLibOperator guruLibOperator) {
        // Only a non-null operator blocks later calls; passing null leaves the field empty, and a
        // later call can still set it.
        if (null != this.mGuruLibOperator) {
            throw new RuntimeException("Initialization allows only once.");
        }

        this.mGuruLibOperator = guruLibOperator;
    }

}
