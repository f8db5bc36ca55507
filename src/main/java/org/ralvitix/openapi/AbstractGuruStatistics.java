package org.ralvitix.openapi;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.ralvitix.GuruLibConfigParam;
import org.ralvitix.GuruLibLoader;

import unnamed.TypedDataWriter;

/**
 * Stat records live in the "stat_pref" preferences, keyed by the decimal code or an explicit
 * string key. One instance is held statically in mGuruStat, and the most recent
 * initGuruLibStatisticsProxy call replaces it.
 */
public abstract class AbstractGuruStatistics {

	// ERROR
	private static final int GURU_BUG_BASE = 500;
	public static final int BUG_API_SERVER_STATUS_FAIL = GURU_BUG_BASE+1;
	public static final int BUG_API_SERVER_FAILED = GURU_BUG_BASE+2;
	public static final int BUG_API_SERVER_EXCEPTION = GURU_BUG_BASE+3;
	public static final int BUG_API_SERVER_DOWNLOAD_TIMEOUT = GURU_BUG_BASE+4;
	public static final int BUG_API_SERVER_DOWNLOAD_CHECK_FIEL_FAILED = GURU_BUG_BASE+5;
	
	public static final int BUG_COLLECT_STATISTICS = GURU_BUG_BASE+5;
	
	// FUNCTION
	private static final int GURU_FUNCTION_BASE = 600;
	public static final int FUNC_SHOW_UPGRADE_NOTIFY_COUNT = GURU_FUNCTION_BASE+1;
	public static final int FUNC_ONRECEIVE_UPGRADE_BROADCAST_BY_MANUAL = GURU_FUNCTION_BASE+2;
	public static final int FUNC_ONRECEIVE_UPGRADE_BROADCAST = GURU_FUNCTION_BASE+3;
	
	public static final int FUNC_GURU_START_DOWNLOAD_NETWORK_UNKNOWN = GURU_FUNCTION_BASE+4;
	public static final int FUNC_GURU_START_DOWNLOAD_NETWORK_ENV_ERR = GURU_FUNCTION_BASE+5;
	public static final int FUNC_GURU_RUN_DOWNLOAD_NETWORK_UNKNOWN = GURU_FUNCTION_BASE+6;
	public static final int FUNC_GURU_RUN_DOWNLOAD_NETWORK_ENV_ERR = GURU_FUNCTION_BASE+7;	
	
	public static final int FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_UNKNOWN = GURU_FUNCTION_BASE+8;
	public static final int FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_ENV_ERR = GURU_FUNCTION_BASE+9;

	// DEBUG
	public static final int DEBUG_BASE = 800;
	
	
	// 自定义功能
	public static final int FUNCTION_BASE = 1000;
	// 设置
	public static final int SETTING_BASE = 3000;

	private static final boolean DEBUG = true;
	private static final String TAG = "Guru.stat";
	private static final String STAT_PREF = "stat_pref";

	private StatLogHandler mStatisticLogger;
	
	private static AbstractGuruStatistics mGuruStat = null;
	
	/**
	 * Without SUPPORT_STAT no handler exists, so log, logAddition, logNoAddition, logString and
	 * logsync record nothing, while logOnlyGuru falls back to projectLog.
	 */
	void initGuruLibStatisticsProxy(Context context, GuruLibConfigParam guruLibConfigParam, Looper looper){
		mGuruStat = this;
		if (guruLibConfigParam.SUPPORT_STAT) {
			mStatisticLogger = new StatLogHandler(context, looper);
		}
	}
	
	protected abstract int convertFunctionCodeByGuru(int code);
	protected abstract void projectLog(Context context, int code);
	// 扩展
	protected abstract void onCollectStatDataExtend(Context context, ArrayList<Object> results);
	// 状态信息
	protected abstract void onCollectStateStatData(Context context, List<String[]> results);
	
	/**
	 * Each record is the key followed by the value, written by TypedDataWriter into its own byte array.
	 */
	protected final byte[] toByteArray(String key, String value) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		TypedDataWriter dw = new TypedDataWriter(baos);
		if (DEBUG) {
			Log.i(TAG, "toByteArray" +key +" = "+value);
		}
		dw.writeString(key);
		dw.writeString(value);
		dw.close();
		return baos.toByteArray();
	}
	
	/**
	 * Output order: extension objects, then every stat_pref entry, then state pairs, then the
	 * timing record. State arrays need at least two elements. An IOException before the timing
	 * record propagates; a timing failure is only logged.
	 */
	public final ArrayList<Object> collectAllStatDatat(Context context) throws IOException {
		long start = System.currentTimeMillis();
		Map<String, ?> statsMap = context.getSharedPreferences(STAT_PREF, Context.MODE_PRIVATE).getAll();
		Set<? extends Entry<String, ?>> statsSet = statsMap.entrySet();
		int dumpcount = statsSet.size();
		if (DEBUG) {
			Log.i(TAG, "collectAllStatDatat Dump " + dumpcount + " stats.");
		}
		Entry<String, ?> entry = null;
		ArrayList<Object> results = new ArrayList<Object>(512);
		onCollectStatDataExtend(context, results);
		ArrayList<String[]> resultAd = new ArrayList<String[]>(100);
		onCollectStateStatData(context, resultAd);
		for (Iterator<? extends Entry<String, ?>> i = statsSet.iterator(); i.hasNext();) {
			entry = i.next();
			results.add(toByteArray(entry.getKey(), String.valueOf(entry.getValue())));
		}
		for (String[] stringValue : resultAd) {
			results.add(toByteArray(stringValue[0], stringValue[1]));
		}
		// 记录dump花费的时间
		try {
			// Elapsed milliseconds for the whole dump, cast to int.
			results.add(toByteArray(String.valueOf(convertFunctionCodeByGuru(BUG_COLLECT_STATISTICS)),
					String.valueOf((int) (System.currentTimeMillis() - start))));
		} catch (Exception e) {
			if (DEBUG) {
				Log.e(TAG, "ERROR", e);
			}
		}
		
		return results;
	}
	
	/**
	 * 打点，code 先经 convertFunctionCodeByGuru 转换
	 */
	public static void logOnlyGuru(Context context, int code, Class<GuruLibLoader> glLcls){
		// Only this entry point converts the code; the other log methods store the code unchanged.
		if (mGuruStat != null) {
			int tmpcode = mGuruStat.convertFunctionCodeByGuru(code);
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				// Adds 1 asynchronously on the handler's looper.
				instance.sendMessage(mGuruStat.mStatisticLogger.obtainMessage(StatLogHandler.MSG_STAT_VALUE_ADD, tmpcode, 1));
			} else {
				mGuruStat.projectLog(context, tmpcode);
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
	}
	
	/**
	 * 收集所有统计数据
	 */
	public static final Object[] collectAllStatDatatOnlyGuru(Context context) throws IOException{
		// With no instance an empty array is returned, not null.
		if (mGuruStat != null) {
			return mGuruStat.collectAllStatDatat(context).toArray();
		} else {
			return new ArrayList<Object>().toArray();
		}
	}
	
	/**
	 * The count is given in the preference file.
	 * This is done asynchronically by message.
	 * @param code The count code.
	 */
	public static void log(int code) {
		if (mGuruStat != null) {
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				instance.sendMessage(instance.obtainMessage(StatLogHandler.MSG_STAT_VALUE_ADD, code, 1));
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
	}
	
	/**
	 * The count is given in the preference file.
	 * This is done in current thread.
	 * @param code The count code.
	 */
	public static void logSync(int code) {
		logsync(code, 1);
	}
	
	public static void logsync(int code, int count) {
		if (mGuruStat != null) {
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				// Runs saveCount on the calling thread instead of posting a message.
				instance.saveCount(code, count, true);
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
	}
	
	/**
	 * The count is given in the preference file.
	 * This is done asynchronically by message.
	 * @param code The count code.
	 */
	public static void logAddition(int code, int count) {
		if (mGuruStat != null) {
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				instance.sendMessage(instance.obtainMessage(StatLogHandler.MSG_STAT_VALUE_ADD, code, count));
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
		
	}
	
	/**
	 * The count is given in the preference file.
	 * This is done asynchronically by message.
	 * @param code The count code.
	 */
	public static void logNoAddition(int code, int count) {
		if (mGuruStat != null) {
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				// Overwrites the stored count instead of adding to it.
				instance.sendMessage(instance.obtainMessage(StatLogHandler.MSG_STAT_VALUE_SET, code, count));
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
		
	}
	
	/**
	 * The value is given in the preference file.
	 * This is done asynchronically by message.
	 * @param code The count code.
	 */
	public static void logString(int code, String value) {
		if (mGuruStat != null) {
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				instance.sendMessage(instance.obtainMessage(StatLogHandler.MSG_STAT_VALUE_STRING, code, 1, value));
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
		
	}
	
	/**
	 * The value is given in the preference file.
	 * This is done asynchronically by message.
	 * @param key The preference key.
	 */
	public static void logString(String key, String value) {
		if (mGuruStat != null) {
			StatLogHandler instance;
			if ((instance=mGuruStat.mStatisticLogger)!=null) {
				instance.sendMessage(instance.obtainMessage(StatLogHandler.MSG_STAT_KEY_VALUE_STRING, new KeyValue(key, value)));
			}
		} else {
			// Before initGuruLibStatisticsProxy there is no instance to log to.
		}
		
	}

	/**
	 * Reset log data.
	 */
	public static final void reset(Context context) {
		// Clears only when an instance exists; commit writes synchronously.
		if (mGuruStat != null) {
			if (DEBUG) {
				Log.i(TAG, "Clear all stats.");
			}
			
			try {
				SharedPreferences prefs = context.getSharedPreferences(STAT_PREF, Context.MODE_PRIVATE);
				prefs.edit().clear().commit();
			} catch (Throwable e) {
				if (DEBUG) {
					Log.e(TAG, "", e);
				}
			}
		}
	}

	
	// Inner Classes
	static final class StatLogHandler extends Handler {

		// Message
		static final int MSG_STAT_VALUE_ADD = 17;
		static final int MSG_STAT_VALUE_SET = 18;
		static final int MSG_STAT_VALUE_STRING = 19;
		static final int MSG_STAT_KEY_VALUE_STRING = 20;
		
		private Context context;
		
		private StatLogHandler(Context context, Looper looper) {
			super(looper);
			this.context = context;
		}
		
		
		/**
		 * @param isAcc 是否是累加 true：累加 false：覆盖
		 */
		private synchronized void saveCount(int code, int value, boolean isAcc) {
			if(DEBUG) {
				Log.i(TAG, "logCount:" + code + ";" + "value" + value + ";isAcc=" + isAcc);
			}
			// Count is clamped to at least 1, so 0 or a negative count still adds or sets 1.
			// Example: logAddition(code, 0) adds 1.
			value = Math.max(1, value);
			
			try {
				SharedPreferences prefs = context.getSharedPreferences(STAT_PREF, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				String keyname = String.valueOf(code);
				
				if (isAcc) {
					// A missing key starts from 0; stored 4 plus 3 gives 7. If the key holds a
					// string, getInt throws, the catch below swallows it and nothing is written.
					value = prefs.getInt(keyname, 0) + value;//累加
					if (DEBUG) {
						Log.d(TAG, "累加打点 log: -> usage= " + value);
					}
				} else {
					if (DEBUG) {
						Log.d(TAG, "非累加打点 log: -> usage= " + value);
					}
				}
				
				editor.putInt(keyname, value);//非累加则覆盖
				editor.commit();
			} catch (Throwable e) {
				if (DEBUG) {
					Log.e(TAG, "", e);
				}
			}
		}
		
		private void saveString(String code, String value) {
			if(DEBUG) {
				Log.d(TAG, "logString: " + code + ", VALUE = " + value);
			}
			
			try {
				SharedPreferences prefs = context.getSharedPreferences(STAT_PREF, Context.MODE_PRIVATE);
				Editor editor = prefs.edit();
				
				// Separator characters become underscores: "1.2 beta/x" is stored as "1_2_beta_x".
				// A null value throws here and is swallowed, so nothing is stored.
				value = value.replace(' ', '_');
				value = value.replace('.', '_');
				value = value.replace('|', '_');
				value = value.replace(';', '_');
				value = value.replace(',', '_');
				value = value.replace('/', '_');
				
				editor.putString(code, value);
				editor.commit();
			} catch (Throwable e) {
				if (DEBUG) {
					Log.e(TAG, "", e);
				}
			}
		}
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_STAT_VALUE_ADD: {
				saveCount(msg.arg1, msg.arg2, true);
				break;
			}
			case MSG_STAT_VALUE_SET: {
				saveCount(msg.arg1, msg.arg2, false);
				break;
			}
			case MSG_STAT_VALUE_STRING: {
				Log.i(TAG, "MSG_STAT_VALUE_STRING");
				// The int code becomes a decimal string key, the same key space as the counters,
				// so it replaces any count under that code.
				saveString(String.valueOf(msg.arg1), (String) msg.obj);
				break;
			}
			case MSG_STAT_KEY_VALUE_STRING: {
				Log.i(TAG, "MSG_STAT_KEY_VALUE_STRING");
				KeyValue kv = (KeyValue) msg.obj;
				// A message without a KeyValue is ignored.
				if (kv != null) {
					saveString(kv.key,kv.value);
				}
				break;
			}
			}
		}
		
	}
	
	/**
	 * Carries key and value together in a single Message.obj.
	 */
	static final class KeyValue {
		private KeyValue(String key, String value){
			this.key = key;
			this.value = value;
		}
		String key;
		String value;
	}
}
