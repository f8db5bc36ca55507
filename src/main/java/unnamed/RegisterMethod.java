/*
 * Builds the register API call (method id 100) and holds a set of static helpers. writeRequest
 * writes the id and then one string array: device identifiers, first install time, the channel id,
 * the four attribution values that saveChannelInfo stores under the r_ preference keys, and the
 * Play referrer. readResponse stores the client id the server returns, records the SIM operator
 * and country, and sends a local broadcast. isExpired returns false for a forced instance and
 * otherwise returns the negation of ApkRegisterUtils.shouldRegister. The helpers cover
 * notifications, network checks, DES and Base64, date parsing, file copying and cache cleanup,
 * digests and Play Store intents, and many of them swallow exceptions and return null, false, 0,
 * -1 or an empty string.
 */
package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.obvabex.common.utils.ApkRegisterUtils;
import org.obvabex.common.utils.Libs;
import org.obvabex.common.utils.PackageUtil;

public class RegisterMethod implements ApiMethod {
	private final Context context;
	/**
	 * When true, isExpired returns false whatever ApkRegisterUtils.shouldRegister says.
	 */
	private final boolean force;

	public RegisterMethod(final Context context, final boolean force) {
		this.context = context;
		this.force = force;
	}

	@Override
	public final int getMethodId() {
		// The same id is written first by writeRequest, so the two must stay equal.
		return 100;
	}

	@Override
	public final boolean isExpired() {
		if (this.force) {
			Log.e("Guru.RegisterMethod", "Force register.");
			return false;
		}
		return !ApkRegisterUtils.shouldRegister(this.context);
	}

	@Override
	public final void writeRequest(final OutputStream out) throws IOException {
		final TypedDataWriter writer = new TypedDataWriter(out);
		writer.writeInt(100);

		// If any lookup while building the array throws, strs stays null and null is passed to
		// writeStringArray. If only the logging below throws, the full array has already been
		// assigned and is still written.
		String[] strs = null;
		try {
			// The element order is the wire format: 0 to 4 are device identifiers, 5 is the
			// install time as a decimal string, 6 is the channel id, 7 to 10 are campaign, site
			// id, adv id and contributor, and 11 is the referrer. Entries may be null, because the
			// private getters return null on failure and the prefs default is null.
			strs = new String[] {
					getDeviceImei(this.context),
					getCpuSerial(),
					Build.SERIAL,
					getAndroidId(this.context),
					getMacAddress(this.context),
					String.valueOf(PackageUtil.getPackageFirstInstallTime(this.context,
							this.context.getPackageName())),
					ApkRegisterUtils.getChannelId(this.context),
					PrefsUtil.getString(this.context, "r_cmp", null),
					PrefsUtil.getString(this.context, "r_stid", null),
					PrefsUtil.getString(this.context, "r_av_id", null),
					PrefsUtil.getString(this.context, "r_ctrb", null),
					ApkRegisterUtils.getGooglePlayReferrerData(this.context) };
			// strs[5] came from String.valueOf(long), so Long.valueOf parses it back only to log a
			// readable date.
			Log.i("Guru.RegisterMethod",
					String.format(
							"IMEI = %1$s\nCPU = %2$s\nSerial = %3$s\nAndroid ID = %4$s\nMAC = %5$s\nInstall time = %6$s (%7$s)",
							strs[0], strs[1], strs[2], strs[3], strs[4], strs[5],
							new Date(Long.valueOf(strs[5])).toString()));
			Log.i("Guru.RegisterMethod", String.format(
					"pid = %1$s\ncampaign = %2$s\nsiteid = %3$s\nadv_id = %4$s\ncontributor = %5$s",
					strs[6], strs[7], strs[8], strs[9], strs[10]));
			Log.i("Guru.RegisterMethod", "referer = " + strs[11]);
		} catch (Exception e) {
			Log.e("Guru.RegisterMethod", "", e);
		}
		writer.writeStringArray(strs);
	}

	@Override
	public final void readResponse(final TypedDataReader reader)
			throws IOException {
		// The client id is the only value read from the response.
		String clientId = reader.readStringValue();
		Log.i("Guru.RegisterMethod", "Server set ClientID = " + clientId);

		// The id is saved before the telephony calls, so a failure below does not lose it.
		ApkRegisterUtils.saveClientId(this.context, clientId);
		try {
			// If the service is missing, tm is null and the NullPointerException is caught. The
			// broadcast is then skipped.
			TelephonyManager tm = (TelephonyManager) getSystemService(
					this.context, "phone");
			PrefsUtil.putString(this.context, "r_mc_mn", tm.getSimOperator());
			PrefsUtil.putString(this.context, "r_s_ct", tm.getSimCountryIso());

			// The broadcast is sent only after both SIM preferences are written, so receivers can
			// read them.
			Intent intent = new Intent("com.apus.launcher.action.REGRF");
			LocalBroadcastManager.getInstance(this.context).sendBroadcast(
					intent);
		} catch (Exception e) {
			Log.e("Guru.RegisterMethod", "", e);
		}
	}

	/**
	 * Tests only the lowest bit: 3 gives true and 2 gives false.
	 */
	public static boolean isFlagSet(byte value) {
		return (value & 0x1) != 0;
	}

	/**
	 * The manager lookup is outside the try. Only a failing cancel is logged rather than thrown.
	 */
	public static void cancelNotification(Context context, int notifyId) {
		NotificationManager nm = (NotificationManager) getSystemService(
				context, "notification");
		try {
			nm.cancel(notifyId);
		} catch (Exception e) {
			Log.e("Guru.GuluNotifyHelper", "err", e);
		}
	}

	/**
	 * notify must be non-null. The big-picture style is attached only when bigPic is set, so a big
	 * title or summary without a picture is dropped.
	 */
	public static void showBigPictureNotification(Context context,
			NotificationInfo notify, ArrayList<NotificationAction> actions) {
		int notifyId = notify.notifyId;
		Bitmap bigPic = notify.bigPic;
		String bigContentTitle = notify.bigTitle;
		String bigSummaryText = notify.bigSummary;
		int smallIconResId = notify.smallIconResId;
		Bitmap largeIcon = notify.largeIcon;
		String tickerText = notify.ticker;
		String instruction = null;
		String normalTitle = notify.normalTitle;
		String normalSummary = notify.normalSummary;
		boolean autoCancel = notify.autoCancel;
		boolean isSilent = notify.isSilent;
		PendingIntent contentPendingIntent = notify.clickIntent;

		NotificationManager nm = (NotificationManager) getSystemService(
				context, "notification");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		NotificationCompat.BigPictureStyle s = new NotificationCompat.BigPictureStyle();

		boolean useNiceText = false;
		// useNiceText is the only thing that decides whether the style is attached.
		if (bigPic != null) {
			s.bigPicture(bigPic);
			useNiceText = true;
		}
		if (!TextUtils.isEmpty(bigContentTitle)) {
			s.setBigContentTitle(bigContentTitle);
		}
		if (!TextUtils.isEmpty(bigSummaryText)) {
			s.setSummaryText(bigSummaryText);
		}
		if (useNiceText) {
			builder.setStyle(s);
		}

		builder.setSmallIcon(smallIconResId);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (!TextUtils.isEmpty(tickerText)) {
			builder.setTicker(tickerText);
		}
		if (!TextUtils.isEmpty(instruction)) {
			builder.setContentInfo(instruction);
		}
		if (!TextUtils.isEmpty(normalTitle)) {
			builder.setContentTitle(normalTitle);
		}
		if (!TextUtils.isEmpty(normalSummary)) {
			builder.setContentText(normalSummary);
		}
		builder.setAutoCancel(autoCancel);
		// Null entries in the list are skipped. Each other entry becomes an action button in list
		// order.
		if (actions != null) {
			for (NotificationAction action : actions) {
				if (action != null) {
					builder.addAction(action.icon, action.title, action.intent);
				}
			}
		}

		if (contentPendingIntent != null) {
			builder.setContentIntent(contentPendingIntent);
		}

		// DEFAULT_ALL applies the default sound, vibration and lights, whatever isSilent says.
		Notification notification = builder.setDefaults(Notification.DEFAULT_ALL).build();
		try {
			// With isSilent the notification gets FLAG_NO_CLEAR, so clear-all does not remove it.
			// Only cancelNotification with the same id does.
			if (isSilent) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			nm.notify(notifyId, notification);
		} catch (Exception e) {
			Log.e("Guru.GuluNotifyHelper", "err", e);
		}
	}

	/**
	 * Unlike the big-picture variant, the style is always attached. bigSummary supplies the
	 * expanded body text.
	 */
	public static void showBigTextNotification(Context context,
			NotificationInfo notify, ArrayList<NotificationAction> actions) {
		int notifyId = notify.notifyId;
		String bigContentTitle = notify.bigTitle;
		String bigText = notify.bigSummary;
		int smallIconResId = notify.smallIconResId;
		Bitmap largeIcon = notify.largeIcon;
		String tickerText = notify.ticker;
		String instruction = null;
		String normalTitle = notify.normalTitle;
		String normalSummary = notify.normalSummary;
		boolean autoCancel = notify.autoCancel;
		boolean isSilent = notify.isSilent;
		PendingIntent contentPendingIntent = notify.clickIntent;

		NotificationManager nm = (NotificationManager) getSystemService(
				context, "notification");

		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context);
		NotificationCompat.BigTextStyle s = new NotificationCompat.BigTextStyle();

		if (!TextUtils.isEmpty(bigContentTitle)) {
			s.setBigContentTitle(bigContentTitle);
		}
		if (!TextUtils.isEmpty(bigText)) {
			s.bigText(bigText);
		}
		builder.setStyle(s);

		builder.setSmallIcon(smallIconResId);
		if (largeIcon != null) {
			builder.setLargeIcon(largeIcon);
		}
		if (!TextUtils.isEmpty(tickerText)) {
			builder.setTicker(tickerText);
		}
		if (!TextUtils.isEmpty(instruction)) {
			builder.setContentInfo(instruction);
		}
		if (!TextUtils.isEmpty(normalTitle)) {
			builder.setContentTitle(normalTitle);
		}
		if (!TextUtils.isEmpty(normalSummary)) {
			builder.setContentText(normalSummary);
		}
		builder.setAutoCancel(autoCancel);
		if (actions != null) {
			for (NotificationAction action : actions) {
				if (action != null) {
					builder.addAction(action.icon, action.title, action.intent);
				}
			}
		}

		if (contentPendingIntent != null) {
			builder.setContentIntent(contentPendingIntent);
		}

		Notification notification = builder.setDefaults(Notification.DEFAULT_ALL).build();
		try {
			if (isSilent) {
				notification.flags |= Notification.FLAG_NO_CLEAR;
			}
			nm.notify(notifyId, notification);
		} catch (Exception e) {
			Log.e("Guru.GuluNotifyHelper", "err", e);
		}
	}

	/**
	 * Stores the values that writeRequest reads back as array entries 6 to 10. It must run before
	 * the register request is built for them to be sent.
	 */
	public static void saveChannelInfo(Context context, String pid,
			String campaign, String site_id, String adv_id, String contributor) {
		ApkRegisterUtils.saveChannelId(context, pid);
		PrefsUtil.putString(context, "r_cmp", campaign);
		PrefsUtil.putString(context, "r_stid", site_id);
		PrefsUtil.putString(context, "r_av_id", adv_id);
		PrefsUtil.putString(context, "r_ctrb", contributor);
	}

	/**
	 * The filter uses a fixed 259200000 ms, which is three days, and the log reports the same
	 * limit. Only direct children of the directory are listed, and the result of each delete is
	 * ignored.
	 */
	public static void clearCache(Context context, final long maxLiveMillis,
			final String cachePath) {
		Log.e("Guru.GuluUtils", "clearCache cachePath=" + cachePath
				+ ";expireSeconds=259200");
		// dir is null when no volume is mounted or the reflection in getStorageFile fails.
		File dir = getStorageFile(context, cachePath);
		if ((dir != null) && (dir.exists())) {
			long currentTime = System.currentTimeMillis();
			File[] files = dir.listFiles(new FileFilter() {
				private final long startTime = currentTime;
				private final long maxAgeMillis = 259200000L;

				// accepts files older than three days or dated in the future
				public final boolean accept(File pathname) {
					// Example: a file last modified four days before startTime is 345600000 ms
					// old, which is more than 259200000, so it is accepted and deleted. A file
					// dated after startTime fails the first test and is deleted too.
					long tsStamp = pathname.lastModified();
					if ((tsStamp <= this.startTime)
							&& (this.startTime - tsStamp <= this.maxAgeMillis))
						return false;
					return true;
				}
			});
			if (files != null) {
				for (final File f : files) {
					Log.i("Guru.GuluUtils",
							"Delete: " + f.getAbsolutePath());
					f.delete();
				}
			}
			Log.i("Guru.GuluUtils", "Cleanup used "
					+ (System.currentTimeMillis() - currentTime) + "ms.");
		} else {
			Log.e("Guru.GuluUtils", "Can not get external dir");
		}
	}

	/**
	 * Returns true whenever any active network is reported, without checking that it is connected.
	 * Any Throwable, including a null manager, gives false.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context
					.getApplicationContext().getSystemService("connectivity");
			NetworkInfo ni = cm.getActiveNetworkInfo();

			return ni != null;
		} catch (Throwable e) {
		}
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		// The manager lookup is outside the try. Only getNetworkInfo failures are turned into
		// false.
		ConnectivityManager cm = (ConnectivityManager) context
				.getApplicationContext()
				.getSystemService("connectivity");

		NetworkInfo wifiNet = null;
		try {
			wifiNet = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		} catch (Exception e) {
		}

		if (wifiNet != null) {
			return wifiNet.isConnected();
		}

		return false;
	}

	// 9 = wifi, 1 = 2G, 2 = 3G, 3 = LTE, 0 = unknown
	public static byte getNetworkType(Context context) {
		// Wi-Fi wins even when mobile data is also up.
		if (isWifiConnected(context)) {
			return 9;
		}
		TelephonyManager tm = (TelephonyManager) getSystemService(context,
				"phone");
		if (tm != null) {
			// Any network type not listed here, such as NETWORK_TYPE_UNKNOWN, falls through to 0.
			switch (tm.getNetworkType()) {
			case TelephonyManager.NETWORK_TYPE_GPRS:
			case TelephonyManager.NETWORK_TYPE_EDGE:
			case TelephonyManager.NETWORK_TYPE_CDMA:
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return 1;
			case TelephonyManager.NETWORK_TYPE_UMTS:
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
			case TelephonyManager.NETWORK_TYPE_1xRTT:
			case TelephonyManager.NETWORK_TYPE_HSDPA:
			case TelephonyManager.NETWORK_TYPE_HSUPA:
			case TelephonyManager.NETWORK_TYPE_HSPA:
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
			case TelephonyManager.NETWORK_TYPE_EHRPD:
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return 2;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return 3;
			}
		}
		return 0;
	}

	public static String decryptString(String decryptStr, String key) {
		// The input's raw bytes in the platform charset are passed straight to the cipher, with no
		// Base64 decoding step. A failed decryption gives an empty string.
		byte[] temp = desDecrypt(decryptStr.getBytes(), key);
		if (temp == null) {
			return "";
		}
		return new String(temp);
	}

	/**
	 * DESKeySpec uses the first 8 bytes of the password and throws if there are fewer. That
	 * exception, a bad padding or any other error is printed and gives null. The plain "DES"
	 * transformation uses the provider's default mode and padding, so both sides must run on
	 * compatible providers.
	 */
	public static byte[] desDecrypt(byte[] datasource, String password) {
		try {
			SecureRandom random = new SecureRandom();

			DESKeySpec desKey = new DESKeySpec(password.getBytes());

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(desKey);

			Cipher cipher = Cipher.getInstance("DES");

			cipher.init(Cipher.DECRYPT_MODE, securekey, random);

			return cipher.doFinal(datasource);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Mirrors desDecrypt with the same key rules. Any Throwable gives null with nothing logged.
	 * The result is raw ciphertext, and base64Encode(byte[]) can turn it into text.
	 */
	public static byte[] desEncrypt(String cmd, String keyStr) {
		try {
			SecureRandom sr = new SecureRandom();

			DESKeySpec dks = new DESKeySpec(keyStr.getBytes());

			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);

			Cipher cipher = Cipher.getInstance("DES");
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			return cipher.doFinal(cmd.getBytes());
		} catch (Throwable th) {
		}
		return null;
	}

	/**
	 * NO_WRAP keeps the output on one line. A null input throws inside the try and gives an empty
	 * string.
	 */
	public static String base64Encode(String input) {
		try {
			return new String(Base64.encode(input.getBytes(), Base64.NO_WRAP));
		} catch (Exception e) {
		}
		return "";
	}

	public static String base64Encode(byte[] input) {
		try {
			return new String(Base64.encode(input, Base64.NO_WRAP));
		} catch (Exception e) {
		}
		return "";
	}

	/**
	 * Goes through the application context. Callers cast the result, and an unknown service name
	 * gives null.
	 */
	public static Object getSystemService(Context context, String name) {
		return context.getApplicationContext().getSystemService(name);
	}

	public static String formatDate(long millis, String format) {
		String dateStr = "";
		// A negative time gives an empty string. Locale.US keeps digits and month names the same
		// on every device.
		if (millis >= 0L) {
			SimpleDateFormat formatter = new SimpleDateFormat(format, Locale.US);
			dateStr = formatter.format(new Date(millis));
		}
		return dateStr;
	}

	public static long parseDate(String date, String format) {
		SimpleDateFormat sdf = new SimpleDateFormat(format, Locale.US);
		ParsePosition position = new ParsePosition(0);
		// The ParsePosition overload returns null instead of throwing. Text after a valid prefix
		// is ignored because the position is never checked. The -1 failure value is also the
		// instant one millisecond before the epoch.
		Date dateObj = sdf.parse(date, position);
		return dateObj != null ? dateObj.getTime() : -1L;
	}

	/**
	 * Reads fixed positions 0-2, 3-5 and 6-8, and does not check the separator characters. For
	 * "01:02:03" the result is (3600 + 120 + 3) * 1000 = 3723000. A short string or non-digits
	 * give -1.
	 */
	public static long parseTimeToMillis(String timeStr) {
		try {
			String hourStr = timeStr.substring(0, 2);
			String minStr = timeStr.substring(3, 5);
			String secStr = timeStr.substring(6, 8);
			System.out.println("hour=" + hourStr + ";min=" + minStr + ";sec="
					+ secStr);
			long hour = Long.parseLong(hourStr);
			long minute = Long.parseLong(minStr);
			long second = Long.parseLong(secStr);

			return (hour * 3600L + minute * 60L + second) * 1000L;
		} catch (Exception e) {
		}
		return -1L;
	}

	/**
	 * Reads the first line of the asset named zipFile plus ".sig" as an int. A missing asset, an
	 * empty file (readLine returns null) or a non-number all give 0.
	 */
	public static int readSigFromAssets(Context context, String zipFile) {
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(context.getAssets().open(zipFile + ".sig")));
			String sig = reader.readLine().trim();
			return Integer.parseInt(sig);
		} catch (Exception ex) {
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException ex) {
				}
			}
		}
		return 0;
	}

	public static int readSigFile(String zipFile, boolean exists) {
		// Passing exists as true skips checking the zip itself. In both cases only the ".sig" file
		// next to it is opened.
		if ((exists) || (new File(zipFile).exists())) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(zipFile + ".sig")));
				String sig = reader.readLine().trim();
				return Integer.parseInt(sig);
			} catch (Exception ex) {
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException ex) {
					}
				}
			}
		}
		return 0;
	}

	/**
	 * getVolumeList and getVolumeState are reached through reflection because they are not in the
	 * public StorageManager API. The result is a File under the first volume whose state is
	 * "mounted".
	 */
	public static File getStorageFile(Context context, String path) {
		StorageManager storage = (StorageManager) getSystemService(context,
				"storage");
		try {
			Method getVolumeList = StorageManager.class.getMethod(
					"getVolumeList", new Class[0]);
			Method getVolumeState = StorageManager.class.getMethod(
					"getVolumeState", new Class[] { String.class });

			Object[] volumes = (Object[]) getVolumeList.invoke(storage,
					new Object[0]);
			// getPath is looked up on the first volume's class and reused for every volume. An
			// empty volume array throws here and gives null.
			Method getPath = volumes[0].getClass().getMethod("getPath",
					new Class[0]);
			for (int i = 0; i < volumes.length; i++) {
				String mountPath = (String) getPath.invoke(volumes[i],
						new Object[0]);
				if ("mounted".equals(getVolumeState.invoke(storage,
						new Object[] { mountPath }))) {
					return new File(mountPath, path);
				}
			}

			return null;
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns false when the source is null, missing, or the copy fails. Replacing and cleaning up
	 * the target are left to writeStreamToFile.
	 */
	public static boolean copyFile(File srcFile, File descFile) {
		boolean result = false;
		if ((srcFile != null) && srcFile.exists()) {
			InputStream in = null;
			try {
				in = new FileInputStream(srcFile);
				result = writeStreamToFile(in, descFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				if (in != null)
					try {
						in.close();
					} catch (Exception ex) {
					}
			}
		}
		return result;
	}

	/**
	 * The caller keeps ownership of in, which is never closed here. A target with no parent
	 * directory throws inside the try and is reported as failure.
	 */
	public static boolean writeStreamToFile(InputStream in, File targetFile) {
		boolean success = false;
		OutputStream out = null;

		try {
			File parentDir = targetFile.getParentFile();
			// When the parent directory has to be created, the target cannot exist yet, so only
			// the else branch deletes an old target.
			if (!parentDir.exists()) {
				parentDir.mkdirs();
			} else if (targetFile.exists()) {
				targetFile.delete();
			}
			out = new FileOutputStream(targetFile);

			byte[] buf = new byte[4096];
			int count;
			// read returns -1 only at end of stream. A zero-length read writes nothing and the
			// loop goes on.
			while ((count = in.read(buf)) >= 0) {
				out.write(buf, 0, count);
			}
			success = true;
		} catch (Exception ex) {
			success = false;
		} finally {
			// Flush and close failures also clear success, so data that was buffered but never
			// written still counts as a failed copy.
			if (out != null) {
				try {
					out.flush();
				} catch (Exception ex) {
					success = false;
				}
				try {
					out.close();
				} catch (Exception ex) {
					success = false;
				}
			}
		}

		// Removes the partial file on any failure, so callers never see a truncated target.
		if (!success) {
			targetFile.delete();
		}

		return success;
	}

	public static boolean isMarketDetailsUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		// The whole URL is lowercased, so the scheme and host match in any case. The id value is
		// only checked for emptiness.
		url = url.toLowerCase(Locale.US).trim();
		try {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if ("market".equals(scheme)) {
				String action = uri.getAuthority();
				return "details".equalsIgnoreCase(action);
			}
			if (("http".equals(scheme) || "https".equals(scheme))
					&& "play.google.com".equals(uri.getHost())) {
				String pkg = uri.getQueryParameter("id");
				if (TextUtils.isEmpty(pkg)) {
					return false;
				}
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	public static boolean isChinaMcc(String mcc) {
		// Example: "46001" gives true, and null or "" give false.
		return (!TextUtils.isEmpty(mcc)) && (mcc.startsWith("460"));
	}

	/**
	 * Only an exact zh_CN default locale matches. zh_TW or plain zh give false.
	 */
	public static boolean isChineseLocale() {
		Locale locale = Locale.getDefault();
		if ((locale != null) && (!TextUtils.isEmpty(locale.toString()))
				&& ("zh_cn".equals(locale.toString().toLowerCase(Locale.US)))) {
			return true;
		}
		return false;
	}

	/**
	 * The first non-empty source decides alone. Example: airplaneMcc "310" with simMcc "460" gives
	 * false, and the locale is used only when both are empty.
	 */
	public static boolean isInChina(String airplaneMcc, String simMcc) {
		if (!TextUtils.isEmpty(airplaneMcc)) {
			return isChinaMcc(airplaneMcc);
		}
		if (!TextUtils.isEmpty(simMcc)) {
			return isChinaMcc(simMcc);
		}
		return isChineseLocale();
	}

	public static boolean openInPlayStore(Context context, String url,
			boolean needAnim, int inAnim, int outAnim) {
		// hasGoogleAccount reports true when its query throws, so only an empty or null account
		// list blocks the launch.
		boolean playInstalled = Libs.isInstalled(context, "com.android.vending");
		boolean hasGmail = hasGoogleAccount(context);

		if ((playInstalled) && (hasGmail)) {
			try {
				Intent intent = new Intent("android.intent.action.VIEW",
						Uri.parse(url));

				intent.setPackage("com.android.vending");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);

				// The transition can only be overridden on an Activity. Other contexts just start
				// the intent.
				if (((context instanceof Activity)) && (needAnim)) {
					Activity a = (Activity) context;
					a.overridePendingTransition(inAnim, outAnim);
				}
				return true;
			} catch (Exception ex) {
			}
		}
		return false;
	}

	/**
	 * An exception, such as a missing accounts permission, gives true, while an empty list gives
	 * false.
	 */
	public static boolean hasGoogleAccount(Context context) {
		try {
			AccountManager accMgr = AccountManager.get(context);
			Account[] accounts = accMgr.getAccountsByType("com.google");
			if (accounts == null) {
				return false;
			}
			return accounts.length > 0;
		} catch (Exception e) {
		}
		return true;
	}

	/**
	 * First tries the Play Store app with the APP_MARKET category. newDocument adds
	 * FLAG_ACTIVITY_NO_HISTORY to that first attempt only.
	 */
	public static boolean openMarketApp(Context context, boolean openVending,
			boolean newDocument) {
		boolean isFailed = true;
		boolean hasInstalled = Libs.isInstalled(context, "com.android.vending");
		try {
			if (hasInstalled) {
				Intent i = new Intent("android.intent.action.MAIN");
				i.addCategory("android.intent.category.APP_MARKET");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				if (newDocument) {
					i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
				}
				i.setPackage("com.android.vending");

				context.startActivity(i);
				isFailed = false;
			}
		} catch (Exception ex) {
			isFailed = true;
		}
		// When openVending is set and the first attempt failed or Play is absent, the same intent
		// is sent without a package, so any app-market app can handle it. The method returns true
		// if either start succeeded.
		if ((openVending) && (isFailed)) {
			try {
				Intent i = new Intent("android.intent.action.MAIN");
				i.addCategory("android.intent.category.APP_MARKET");
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				context.startActivity(i);
				isFailed = false;
			} catch (Exception e) {
			}
		}
		if (isFailed) {
			return false;
		}
		return true;
	}

	/**
	 * Unlike isMarketDetailsUrl, nothing is lowercased, so the scheme and the id must match
	 * exactly. The http(s) path is never checked. A null id throws inside the try and gives false.
	 */
	public static boolean isMarketUrlWithId(String url, String id) {
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		try {
			Uri uri = Uri.parse(url);
			String scheme = uri.getScheme();
			if ("market".equals(scheme)) {
				String action = uri.getAuthority();
				if ("details".equalsIgnoreCase(action)) {
					String pkg = uri.getQueryParameter("id");

					return id.equals(pkg);
				}
				return false;
			}
			if (("http".equals(scheme)) || ("https".equals(scheme))) {
				if (!"play.google.com".equals(uri.getHost())) {
					return false;
				}
				String pkg = uri.getQueryParameter("id");
				return id.equals(pkg);
			}
		} catch (Exception ex) {
		}
		return false;
	}

	/**
	 * Deserializes whatever object the file holds. Null is returned for an empty path, a missing
	 * file, or any read or class error.
	 */
	public static Object readObjectFromFile(String filePath) {
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		ObjectInputStream ois = null;
		try {
			File sf = new File(filePath);
			if (!sf.exists()) {
				return null;
			}
			ois = new ObjectInputStream(new FileInputStream(sf));
			return ois.readObject();
		} catch (Exception ex) {
		} finally {
			Libs.closeIO(ois);
		}
		return null;
	}

	public static boolean openPlayStoreDetails(final Context context, final String pkg, final boolean checkInstalled, final String referrer) {
		boolean res = false;
		Intent intent = null;
		// With checkInstalled true and Play absent, intent stays null and false is returned
		// without trying. With checkInstalled false, the intent is not pinned to Play, so any
		// handler of market: URIs may open it.
		if (checkInstalled) {
			boolean playInstalled = Libs.isInstalled(context,
					"com.android.vending");
			if (playInstalled) {
				intent = referrer == null ? buildMarketIntent(pkg) : buildMarketIntentWithReferrer(pkg, referrer);
				intent.setPackage("com.android.vending");
			}
		} else {
			intent = referrer == null ? buildMarketIntent(pkg) : buildMarketIntentWithReferrer(pkg, referrer);
		}
		if (intent != null) {
			try {
				context.startActivity(intent);
				res = true;
			} catch (Exception e) {
			}
		}
		return res;
	}

	public static Intent buildMarketIntent(String pkg) {
		// pkg is inserted without encoding.
		String url = String.format(Locale.US, "market://details?id=%s", pkg);
		Uri uri = Uri.parse(url);
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	public static Intent buildMarketIntentWithReferrer(String pkg,
			String referrer) {
		StringBuffer url = new StringBuffer();
		url.append(String.format(Locale.US, "market://details?id=%s", pkg));
		// The referrer parameter's value is "id=" plus the encoded referrer, with the '=' itself
		// escaped as %3D. Example: referrer "a b" appends "&referrer=id%3Da%20b".
		url.append("&referrer=id%3D").append(Uri.encode(referrer));
		Uri uri = Uri.parse(url.toString());
		Intent intent = new Intent("android.intent.action.VIEW", uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	/**
	 * An unknown algorithm name gives null.
	 */
	public static byte[] computeDigest(String algo, byte[] dataBytes) {
		try {
			MessageDigest md = MessageDigest.getInstance(algo);
			md.update(dataBytes);
			return md.digest();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Opens and closes its own stream. A missing file or unknown algorithm gives null.
	 */
	public static byte[] computeFileDigest(String algo, File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return computeStreamDigest(algo, in);
		} catch (Exception e) {
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (Exception ex) {
				}
		}
		return null;
	}

	/**
	 * Reads 1024-byte chunks until read returns -1 and never closes in, which stays the caller's
	 * job.
	 */
	public static byte[] computeStreamDigest(String algo, InputStream in) {
		byte[] buffer = new byte[1024];
		try {
			MessageDigest md = MessageDigest.getInstance(algo);

			int length;
			do {
				length = in.read(buffer);
				if (length > 0) {
					md.update(buffer, 0, length);
				}
			} while (length != -1);
			return md.digest();
		} catch (Exception ex) {
		}
		return null;
	}

	public static String getDefaultLauncherPackage(Context context) {
		PackageManager pm = context.getApplicationContext().getPackageManager();
		Intent intent = new Intent("android.intent.action.MAIN");
		intent.addCategory("android.intent.category.HOME");
		intent.addCategory("android.intent.category.DEFAULT");
		// resolveActivity may return null, which makes the field access below throw. That
		// exception is caught, and the method returns an empty string.
		ResolveInfo info = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		String pkgName = "";
		try {
			pkgName = info.activityInfo.packageName;
		} catch (NullPointerException e) {
		}
		return pkgName;
	}

	/**
	 * /proc/self/cmdline separates arguments with NUL bytes. The loop stops at the first NUL (read
	 * returns 0), at end of file (-1), or after 256 bytes, so only the first argument is returned,
	 * truncated to 256 bytes.
	 */
	public static String getProcessName() {
		FileInputStream in = null;
		try {
			in = new FileInputStream("/proc/self/cmdline");
			byte[] buffer = new byte[256];
			int len = 0;
			int b;
			while ((b = in.read()) > 0 && len < buffer.length) {
				buffer[(len++)] = (byte) b;
			}
			if (len > 0) {
				return new String(buffer, 0, len, "UTF-8");
			}
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return null;
	}

	/**
	 * Any exception, such as a SecurityException without the phone-state permission or a null
	 * manager, gives null.
	 */
	private static String getDeviceImei(final Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(context,
					"phone");
			return tm.getDeviceId();
		} catch (Exception e) {
		}
		return null;
	}

	// scans the first lines of /proc/cpuinfo for the "serial" entry
	private static String getCpuSerial() {
		BufferedReader in = null;
		try {
			in = new BufferedReader(new InputStreamReader(new FileInputStream(
					"/proc/cpuinfo")));
			String line;
			for (int i = 1; (i < 100)
					&& ((line = in.readLine()) != null); i++) {
				line = line.toLowerCase(Locale.US);
				int pos1 = line.indexOf("serial");
				int pos2 = line.indexOf(":");
				// Example: "Serial\t\t: 0000abcd" gives "0000abcd". A line ending right after the
				// colon gives null, but one ending in spaces gives an empty string after trim.
				if ((pos1 >= 0) && (pos2 > 0)) {
					String result = line.substring(pos2 + 1);
					if (TextUtils.isEmpty(result)) {
						return null;
					}
					return result.trim();
				}
			}
		} catch (IOException ex) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException ex) {
				}
			}
		}
		return null;
	}

	private static String getAndroidId(final Context context) {
		try {
			return Settings.Secure.getString(context.getContentResolver(),
					"android_id");
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns null when there is no connection info, or when the manager is null or throws.
	 */
	private static String getMacAddress(final Context context) {
		try {
			WifiManager manager = (WifiManager) getSystemService(context,
					"wifi");
			WifiInfo wifiInfo = manager.getConnectionInfo();
			if (wifiInfo == null) {
				return null;
			}
			return wifiInfo.getMacAddress();
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Looks the string up by resource name at run time. getIdentifier returns 0 when the name is
	 * absent, and that gives null.
	 */
	public static String getStringResourceByName(Context context, String aString)
	{
		Resources resources = context.getResources();
		int resId = resources.getIdentifier(aString, "string",
				context.getPackageName());
		if (resId > 0) {
			return resources.getString(resId);
		}
		return null;
	}

	public static String getSimOperator(Context context) {
		TelephonyManager tm = (TelephonyManager) getSystemService(context,
				"phone");
		// A null manager makes the call below throw inside the try, so it also gives null.
		try {
			return tm.getSimOperator();
		} catch (Exception e) {
		}
		return null;
	}
}
