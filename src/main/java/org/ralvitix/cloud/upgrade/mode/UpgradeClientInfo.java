/*
 * Holds the host's upgrade settings as final fields, filled only through the nested Builder or
 * copied from another instance by the protected constructor. The builder gathers values with
 * chained setters, and create() passes the builder to the private constructor, which copies each
 * field once. Every resource id left unset stays 0, and downloadNetEnv defaults to 7. The context
 * kept is always the application context of the one given to the builder, so an instance never
 * holds on to an Activity or Service context.
 */
package org.ralvitix.cloud.upgrade.mode;

import android.content.Context;

/**
 * 宿主提供的升级配置（下载与通知所用的资源），由 Builder 创建
 */
public class UpgradeClientInfo {

    /**
     * Always an application context: the private constructor calls getApplicationContext, and the
     * copy constructor copies one that was already converted.
     */
    public final Context mContext;
    /**
     * 检查更新与下载请求带上的标记
     */
    public final int downloadTag;
    /**
     * 升级包在外部存储上的下载目录
     */
    public final String downloadPathDir;
    /**
     * 允许下载的网络（按位：1 wifi，2 2G，4 3G/LTE；7 全部）
     */
    public final int downloadNetEnv;
    /**
     * 开始下载升级包时的提示语（字符串资源id，0表示不提示）
     */
    public final int downloadUpgradeApkToast;
    /**
     * 通知栏按钮的文字（字符串资源id）
     */
    public final int notifyBtn;
    /**
     * 点击通知后启动的 Service
     */
    public final Class<?> notifyClickService;
    /**
     * The uncommented int fields here are resource ids taken from the builder; each is 0 when its
     * setter was never called.
     */
    public final int notifyDefaultTitle;
    public final int notifyLargeIconId;
    public final int notifySmallIconId;
    public final int notifyTicker;
    /**
     * Set together with the title below through setRegularShowUpgradeNotify(title, msg).
     */
    public final int regular_show_upgrade_notify_msg;
    public final int regular_show_upgrade_notify_title;
    /**
     * 手动检查没有升级时的提示语（字符串资源id）
     */
    public final int update_check_no_upgrade;
    /**
     * 手动检查网络错误时的提示语（字符串资源id）
     */
    public final int update_network_err;

    private UpgradeClientInfo(Builder builder) {
        // The conversion happens here rather than in the builder, so whatever context the host
        // passes, only the application's is kept.
        this.mContext = builder.mContext.getApplicationContext();
        this.downloadTag = builder.downloadTag;
        this.downloadPathDir = builder.downloadPathDir;
        this.downloadNetEnv = builder.downloadNetEnv;
        this.downloadUpgradeApkToast = builder.downloadUpgradeApkToast;
        this.notifyBtn = builder.notifyBtn;
        this.notifyClickService = builder.notifyClickService;
        this.notifyDefaultTitle = builder.notifyDefaultTitle;
        this.notifyLargeIconId = builder.notifyLargeIconId;
        this.notifySmallIconId = builder.notifySmallIconId;
        this.notifyTicker = builder.notifyTicker;
        this.regular_show_upgrade_notify_msg = builder.regular_show_upgrade_notify_msg;
        this.regular_show_upgrade_notify_title = builder.regular_show_upgrade_notify_title;
        this.update_check_no_upgrade = builder.update_check_no_upgrade;
        this.update_network_err = builder.update_network_err;
    }

    /**
     * Copies every field of an existing instance as it stands; being protected, it is open to
     * subclasses and this package for building on settings already created.
     */
    protected UpgradeClientInfo(UpgradeClientInfo src) {
        this.mContext = src.mContext;
        this.downloadTag = src.downloadTag;
        this.downloadPathDir = src.downloadPathDir;
        this.downloadNetEnv = src.downloadNetEnv;
        this.downloadUpgradeApkToast = src.downloadUpgradeApkToast;
        this.notifyBtn = src.notifyBtn;
        this.notifyClickService = src.notifyClickService;
        this.notifyDefaultTitle = src.notifyDefaultTitle;
        this.notifyLargeIconId = src.notifyLargeIconId;
        this.notifySmallIconId = src.notifySmallIconId;
        this.notifyTicker = src.notifyTicker;
        this.regular_show_upgrade_notify_msg = src.regular_show_upgrade_notify_msg;
        this.regular_show_upgrade_notify_title = src.regular_show_upgrade_notify_title;
        this.update_check_no_upgrade = src.update_check_no_upgrade;
        this.update_network_err = src.update_network_err;
    }

    /**
     * 宿主创建 GuruLibOperator 时用此 builder 给出升级配置
     */
    public static class Builder {
        /**
         * Stored as given; the private constructor converts it to the application context.
         */
        private final Context mContext;
        private int downloadTag;
        private String downloadPathDir;
        /**
         * The default 7 is all three network bits (1 | 2 | 4), so downloads may run on any network
         * unless setDownloadNetEnv narrows it, for example to 1 for Wi-Fi only.
         */
        private int downloadNetEnv = 7;
        private int downloadUpgradeApkToast;
        private int notifyBtn;
        private Class<?> notifyClickService;
        private int notifyDefaultTitle;
        private int notifyLargeIconId;
        private int notifySmallIconId;
        private int notifyTicker;
        private int regular_show_upgrade_notify_msg;
        private int regular_show_upgrade_notify_title;
        private int update_check_no_upgrade;
        private int update_network_err;

        public Builder(Context context) {
            this.mContext = context;
        }

        public Builder setDownloadTag(int downloadTag) {
            this.downloadTag = downloadTag;
            return this;
        }

        public Builder setDownloadPathDir(String downloadPathDir) {
            this.downloadPathDir = downloadPathDir;
            return this;
        }

        public Builder setDownloadNetEnv(int downloadNetEnv) {
            this.downloadNetEnv = downloadNetEnv;
            return this;
        }

        public Builder setDownloadUpgradeApkToast(int downloadUpgradeApkToast) {
            this.downloadUpgradeApkToast = downloadUpgradeApkToast;
            return this;
        }

        public Builder setNotifyBtn(int notifyBtn) {
            this.notifyBtn = notifyBtn;
            return this;
        }

        public Builder setNotifyClickService(Class<?> notifyClickService) {
            this.notifyClickService = notifyClickService;
            return this;
        }

        public Builder setNotifyDefaultTitle(int notifyDefaultTitle) {
            this.notifyDefaultTitle = notifyDefaultTitle;
            return this;
        }

        public Builder setNotifyLargeIconId(int notifyLargeIconId) {
            this.notifyLargeIconId = notifyLargeIconId;
            return this;
        }

        public Builder setNotifySmallIconId(int notifySmallIconId) {
            this.notifySmallIconId = notifySmallIconId;
            return this;
        }

        public Builder setNotifyTicker(int notifyTicker) {
            this.notifyTicker = notifyTicker;
            return this;
        }

        /**
         * Sets both regular-notification strings in one call; the argument order is title first,
         * then msg.
         */
        public Builder setRegularShowUpgradeNotify(int title, int msg) {
            this.regular_show_upgrade_notify_title = title;
            this.regular_show_upgrade_notify_msg = msg;
            return this;
        }

        public Builder setUpdateCheckNoUpgrade(int update_check_no_upgrade) {
            this.update_check_no_upgrade = update_check_no_upgrade;
            return this;
        }

        public Builder setUpdateNetworkErr(int update_network_err) {
            this.update_network_err = update_network_err;
            return this;
        }

        /**
         * Each call makes a new instance from the current values, so the builder can be changed
         * and used again without affecting earlier results.
         */
        public UpgradeClientInfo create() {
            return new UpgradeClientInfo(this);
        }
    }
}
