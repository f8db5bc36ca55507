/*
 * Holds the library's start-up settings as final fields, filled in through the nested Builder. The
 * Builder takes package name, version name, product id and channel flag in its constructor, and
 * its setters fill in the cache dir, the statistics and UI classes and the feature flags. create()
 * copies the Builder's current values into a new immutable GuruLibConfigParam. The config creates
 * instances of the configured statistics and UI classes by reflection when asked, and
 * checkParamInitSuccess lets the loader reject a config that lacks required values.
 */
package org.ralvitix;

import android.content.Context;
import android.util.Log;

import org.ralvitix.openapi.AbstractGuruStatistics;
import org.ralvitix.openapi.AbstractGuruUiUtilities;

/**
 * 开启配置参数
 */
public final class GuruLibConfigParam {

    public static final String TAG = "Guru.LibConfigParam";

    public final Context mContext;

    /**
     * 引用外包apk的package name
     */
    public final String PACKAGE_NAME;
    /**
     * 引用外包apk的version name
     */
    public final String VERSION_NAME;
    /**
     * 外部sdcard的cache dir
     */
    public final String EXTERNAL_CACHE_DIR;

    /**
     * 是否支持apk channel
     */
    public final boolean SUPPORT_APK_CHANNEL;
    /**
     * 是否支持注册功能
     */
    public final boolean SUPPORT_REGISTER;
    /**
     * 是否开启统计功能
     */
    public final boolean SUPPORT_STAT;
    /**
     * 产品id
     */
    public final short PRODUCTID;
    /**
     * 具体实现统计功能的类
     */
    public final Class<? extends AbstractGuruStatistics> GuruStatisticsClass;
    /**
     * 具体实现UiUtilities功能的类
     */
    public final Class<? extends AbstractGuruUiUtilities> GuruUiUtilitiesClass;

    private GuruLibConfigParam(Context context, Builder builder) {
        super();
        // Keeps the application context rather than the one passed in, so the config does not pin
        // an Activity; a null context throws NullPointerException here.
        this.mContext = context.getApplicationContext();
        this.PACKAGE_NAME = builder.PACKAGE_NAME;
        this.VERSION_NAME = builder.VERSION_NAME;
        this.EXTERNAL_CACHE_DIR = builder.EXTERNAL_CACHE_DIR;
        this.SUPPORT_APK_CHANNEL = builder.SUPPORT_APK_CHANNEL;
        this.SUPPORT_REGISTER = builder.SUPPORT_REGISTER;
        this.PRODUCTID = builder.PRODUCTID;
        this.GuruStatisticsClass = builder.GuruStatisticsClass;
        this.GuruUiUtilitiesClass = builder.GuruUiUtilitiesClass;
        this.SUPPORT_STAT = builder.SUPPORT_STAT;
    }

    /**
     * 实例化AbstractGuruStatistics，并做判断
     */
    public final AbstractGuruStatistics newInstanceGuruStatistics() {
        AbstractGuruStatistics inst = null;
        try {
            // newInstance needs an accessible no-arg constructor, and each call returns a fresh
            // object; an unset class gives a NullPointerException that is caught and logged like
            // any other failure.
            inst = GuruStatisticsClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "err", e);
        }

        // Any failure above leaves inst null and becomes a RuntimeException, so callers never
        // receive null.
        if (null == inst) {
            throw new RuntimeException("newInstanceGuruStatistics error!");
        }

        return inst;
    }

    /**
     * 实例化AbstractGuruUiUtilities，并做判断
     */
    public final AbstractGuruUiUtilities newInstanceGuruUiUtilities() {
        AbstractGuruUiUtilities inst = null;
        try {
            inst = GuruUiUtilitiesClass.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "err", e);
        }

        if (null == inst) {
            throw new RuntimeException("newInstanceGuruUiUtilities error!");
        }

        return inst;
    }

    /**
     * 对外打印信息
     */
    @Override
    public final String toString() {
        // Prints the fields for logging; mContext and GuruUiUtilitiesClass are not included.
        final StringBuilder builder = new StringBuilder(super.toString());
        builder.append("{PACKAGE_NAME:");
        builder.append(PACKAGE_NAME);
        builder.append(", VERSION_NAME:");
        builder.append(VERSION_NAME);
        builder.append(", EXTERNAL_CACHE_DIR:");
        builder.append(EXTERNAL_CACHE_DIR);
        builder.append(",SUPPORT_APK_CHANNEL:");
        builder.append(SUPPORT_APK_CHANNEL);
        builder.append(",SUPPORT_REGISTER:");
        builder.append(SUPPORT_REGISTER);
        builder.append(",SUPPORT_STAT:");
        builder.append(SUPPORT_STAT);
        builder.append(",PRODUCTID:");
        builder.append(PRODUCTID);
        builder.append(",GuruStatisticsClass:");
        builder.append(GuruStatisticsClass);
        builder.append("}");
        return builder.toString();
    }

    /**
     * 检测参数初始化是否成功
     */
    final void checkParamInitSuccess() {
        // Only these four values are required; GuruStatisticsClass is not checked, so a config
        // without it passes here and fails later in newInstanceGuruStatistics.
        boolean flag = null != PACKAGE_NAME && null != VERSION_NAME && null != EXTERNAL_CACHE_DIR && null != GuruUiUtilitiesClass;
        if (!flag) {
            throw new RuntimeException("check init GuruLibConfigParam fail!");
        }
    }

    /**
     * 外包开启库的时候，如果想要设置配置参数，请获取GuruLibConfigParam对象，由此builder对应创建
     */
    public static class Builder {
        /**
         * Passed through to the config, which keeps only its application context.
         */
        protected final Context mContext;

        /**
         * These four are fixed by the Builder constructor and have no setters.
         */
        private final String PACKAGE_NAME;
        private final String VERSION_NAME;
        private final short PRODUCTID;
        private final boolean SUPPORT_APK_CHANNEL;

        /**
         * Optional values that stay null until their setters run; EXTERNAL_CACHE_DIR and
         * GuruUiUtilitiesClass must be set or loading the config fails.
         */
        private String EXTERNAL_CACHE_DIR;
        private Class<? extends AbstractGuruStatistics> GuruStatisticsClass;
        private Class<? extends AbstractGuruUiUtilities> GuruUiUtilitiesClass;

        private boolean SUPPORT_REGISTER;
        /**
         * Public, so it can be assigned directly as well as through setSupportStat.
         */
        public boolean SUPPORT_STAT;

        public Builder(Context context, String packageName, String versionName,
                       short productid, boolean support_apk_channel) {
            super();
            this.mContext = context;
            this.PACKAGE_NAME = packageName;
            this.VERSION_NAME = versionName;
            this.PRODUCTID = productid;
            this.SUPPORT_APK_CHANNEL = support_apk_channel;

            // Both features are off unless the caller enables them.
            this.SUPPORT_REGISTER = false;
            this.SUPPORT_STAT = false;
        }

        public Builder setGuruStatisticsClass(
                Class<? extends AbstractGuruStatistics> uClass) {
            this.GuruStatisticsClass = uClass;
            return this;
        }

        public Builder setGuruUiUtilitiesClass(
                Class<? extends AbstractGuruUiUtilities> uClass) {
            this.GuruUiUtilitiesClass = uClass;
            return this;
        }

        public Builder setExternalCacheDir(String externalCacheDir) {
            this.EXTERNAL_CACHE_DIR = externalCacheDir;
            return this;
        }

        public Builder setSupportRegister(boolean support_register) {
            this.SUPPORT_REGISTER = support_register;
            return this;
        }

        public Builder setSupportStat(boolean support_stat) {
            this.SUPPORT_STAT = support_stat;
            return this;
        }

        /**
         * Does no validation; each call gives a separate snapshot, so later setter calls do not
         * change configs already created.
         */
        public GuruLibConfigParam create() {
            return new GuruLibConfigParam(this.mContext, this);
        }

    }

}
