/*
 * Sets up the library at startup and cleans its cache in the background. The constructor creates
 * the configured statistics class through reflection and then posts message 205 to the work
 * handler. onStartOperatorAsyncInit compares the app's version code with the one saved in
 * preferences. It then registers this object for screen and local broadcasts, creates the ad and
 * push managers, and starts an upgrade check. On screen off, the cache is cleared at most once
 * every two hours.
 */
package org.ralvitix.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.ralvitix.cloud.upgrade.mode.UpgradeClientInfo;
import org.ralvitix.core.GuruLibOperator;

import unnamed.AdConfigManager;
import unnamed.AdPushManager;
import unnamed.PrefsUtil;
import unnamed.UpgradeHelper;
import unnamed.UpgradeInfo;
import unnamed.RegisterMethod;

/**
 *
 * 主要用于升级、缓存清理等操作
 */
public abstract class AbstractGuruLibOperator extends GuruLibOperator {

	private static final String TAG = "Guru.GuruLibOperator";
	private static final boolean DEBUG = true;

	//上一次清除缓存的时间
	private long mLastCleanupCacheTime = 0;
	
	/**
	 * The statistics instance is created before message 205 is posted, so the work handler's
	 * looper exists before any statistics are logged.
	 */
	public AbstractGuruLibOperator(Context context, AbstractRecevierCloudUpdateFile recevierCloudUpdateFile,
								   UpgradeClientInfo.Builder upgradeInfoBuilder) {
		super(context, upgradeInfoBuilder);
		mRecevierCloudUpdateFile = recevierCloudUpdateFile;

		//注入统计类实例
		newInstanceGuruStatisticsClass();

		mWorkHandler.sendEmptyMessage(205);
	}
	
	/**
	 * The class comes from the config and is instantiated with its no-argument constructor.
	 * Reflection failures are rethrown unchecked, so the constructor fails with them.
	 */
	private void newInstanceGuruStatisticsClass(){
		try {
			AbstractGuruStatistics guruLibStatisticsProxy = mGuruLibConfigParam.GuruStatisticsClass.newInstance();
			guruLibStatisticsProxy.initGuruLibStatisticsProxy(mContext, mGuruLibConfigParam, mWorkHandler.getLooper());
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

	}
	/**
	 * Returns true only when no version was saved or the saved version differs from the current
	 * one. For example, saved 12 and current 13 returns true and stores 13 as the last version and
	 * 12 as the one before it. Any exception is swallowed, and the flag keeps the value it had at
	 * that point.
	 */
	private boolean updateInstallInfo(Context context) {
		boolean isFirstBootCurVer = false;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			int versionCode = packageInfo.versionCode;//当前版本
			if(DEBUG){
				Log.i(TAG, "versionCode="+versionCode);
			}
			
			// 读取上一次的版本号
			long lastversionCode = PrefsUtil.getLong(context, "sp_last_update_ins_vc", 0);
			if(DEBUG){
				Log.i(TAG, "lastversionCode="+lastversionCode);
			}
			
			if (lastversionCode == 0) {
				// 新用户
				if(DEBUG){
					Log.i(TAG, "新用户 直接记录当前versioncode和安装时间");
				}
				
				isFirstBootCurVer = true;
				
				PrefsUtil.putLong(context, "sp_last_update_ins_vc", versionCode);
				PrefsUtil.putLong(context, "sp_last_last_update_ins_vc", versionCode);
			} else if(lastversionCode != versionCode){
				// 升级
				if(DEBUG){
					Log.i(TAG, "老用户升级 直接记录当前versioncode和升级时间");
				}
				isFirstBootCurVer = true;

				PrefsUtil.putLong(context, "sp_last_update_ins_vc", versionCode);
				PrefsUtil.putLong(context, "sp_last_last_update_ins_vc", lastversionCode);
			}
		} catch (Exception e) {
		}

		if(DEBUG){
			Log.i(TAG, "isFirstBootCurVer="+isFirstBootCurVer);
		}
		return isFirstBootCurVer;
	}
	
	@Override
	public void onStartOperatorAsyncInit(){
		// This must run before the upgrade code below, because the version check decides both
		// whether the timestamp is saved and whether saved upgrade state is cleared.
		boolean isFirstBootCurVer = updateInstallInfo(mContext);
		
		// 注册接收器
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		mContext.registerReceiver(this, filter);
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mContext);
		filter = new IntentFilter("org.ralvitix.action.CKUGR");
		filter.addAction("com.apus.launcher.action.SVRF");
		filter.addAction("com.apus.launcher.action.FUD");
		filter.addAction("com.apus.launcher.action.REGRF");
		filter.addAction("com.apus.launcher.action.RUP");
		localBroadcastManager.registerReceiver(this, filter);
		
		// 初始化广告
		AdConfigManager.getInstance(mContext, mRecevierCloudUpdateFile.mGuruAdConfigItemClass);

		// 初始化推送
		AdPushManager.getInstance(mContext);

		UpgradeInfo upgradeInfo = getUpgradeInfo();
		
		// 自升级
		if (isFirstBootCurVer) {//当前是版本号变化过
			// 保存当前升级时间
			PrefsUtil.putLong(mContext, "sp_key_r_s_u_n_t", System.currentTimeMillis());
		}
		
		// When the upgrade info is null, no upgrade check is made. After a version change, the
		// saved state is cleared before the check.
		if (upgradeInfo != null) {
			if (isFirstBootCurVer) {
				upgradeInfo.clearSavedState();
			}
			UpgradeHelper.checkUpgrade(mContext, getUpgradeUrl(), upgradeInfo.downloadTag, false);
		}
	}

	@Override
	public void onScreenOffBackground(){
		Log.i(TAG, "onScreenOffBackground 清除缓存。");
		Log.d(TAG, "每两小时清除一次。清除超过3天时间的缓存数据。（这里主要是guru库的缓存，主要是升级在使用）");
		Log.d(TAG, "cache_dir="+mGuruLibConfigParam.EXTERNAL_CACHE_DIR);
		// The time of the last cleanup is held only in memory. It starts at 0, so the first
		// screen-off after the process starts always clears the cache. The check now < last also
		// covers a clock that was set back. The value 259200 equals 3 × 86400.
		long now = System.currentTimeMillis();
		// 每两个小时清理一次
		if (now < mLastCleanupCacheTime || now - mLastCleanupCacheTime > 2 * 60 * 60 * 1000) {
			mLastCleanupCacheTime = now;

			// 清理超过3天的缓存
			RegisterMethod.clearCache(mContext, 259200, mGuruLibConfigParam.EXTERNAL_CACHE_DIR);
		}
	}

	@Override
	public String getRegisterUrl() {
		return getUpgradeUrl();
	}

	/**
	 * Accepts every URL, including null.
	 */
	@Override
	public boolean isUpgradeUrl(String url) {
		return true;
	}

	@Override
	public boolean isRegisterUrl(String url) {
		return true;
	}
	
	@Override
	protected void onRegisterFinished(){
		if(DEBUG){
			Log.i(TAG, "onRegisterFinished 激活成功");
		}
	}
}
