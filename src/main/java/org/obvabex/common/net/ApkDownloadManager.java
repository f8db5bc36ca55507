/*
 * Downloads APKs through the system DownloadManager on a background pool. Each result is checked
 * against the task's package name, minimum version and optional signature before it goes to
 * PackageUtil.installAPK. startDownload looks in order for a matching file already at the
 * destination, a successful download of the same URL finished within the last day, and a pending,
 * running or paused download of that URL; only when none is found does it enqueue a new request
 * written under a ".tmp" name. Each task reaching that stage is kept in pendingTasks while this
 * object listens for download-complete broadcasts. onReceive then renames, checks and installs the
 * file, and unregisters once no pending task remains. pendingTasks and registered are touched from
 * both the pool thread and the receiver, so they are changed only inside synchronized methods.
 */
package org.obvabex.common.net;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.obvabex.common.utils.Libs;
import org.obvabex.common.utils.PackageUtil;

import unnamed.ThreadPoolManager;
import unnamed.RegisterMethod;

/**
 * 创建与管理APK下载任务队列.
 */
public class ApkDownloadManager extends BroadcastReceiver {

	/**
	 * Tasks waiting for a completion broadcast; several may share one downloadId when the same URL
	 * was requested more than once, and onReceive removes them together.
	 */
	private List<DownloadTask> pendingTasks;
	/**
	 * Application context, so register and unregister always use the same context object.
	 */
	private Context context;
	/**
	 * Set only by the synchronized register and unregister helpers, which keeps both calls from
	 * running twice in a row.
	 */
	private boolean registered;

	public ApkDownloadManager(Context context) {
		this.context = context.getApplicationContext();
		pendingTasks = new ArrayList<DownloadTask>(3);
	}

	/**
	 * start the downloader in background.
	 */
	public final void startDownload(final DownloadTask task) {
		// All checks and the enqueue run off the caller's thread because they query
		// DownloadManager and PackageManager and touch storage.
		ThreadPoolManager.getInstance().submit(new Runnable() {
			@Override
			public void run() {
				// Tasks without a URL or package name are dropped silently, with no broadcast.
				if (task == null || TextUtils.isEmpty(task.url)
						|| TextUtils.isEmpty(task.packageName)) {
					return;
				}

				// The "http" prefix accepts both http and https URLs.
				if (!task.url.startsWith("http")) { // not correct url.
					return;
				}

				// Default name example: title "My App" at currentTimeMillis 1700000000000 gives
				// "MyApp_17000000.apk"; dividing by 100000 makes the name change only every 100
				// seconds. title must be non-null on this path.
				if (task.fileName == null) {
					task.fileName = new StringBuffer().append(
							task.title.replaceAll(" ", "")).append("_")
							.append(System.currentTimeMillis() / 100000)
							.append(".apk").toString();
				}

				// Passing false keeps a non-matching file on disk; on a match, checkExistingFile
				// has already called onDownloaded.
				if (checkExistingFile(task, false)) {
					// 已经下载过一份了, 不再下载
					return;
				}

				boolean downloadSuccess = false;
				final DownloadManager downloadManager = (DownloadManager) RegisterMethod
						.getSystemService(context, Context.DOWNLOAD_SERVICE);
				DownloadManager.Query q;

				// 检查是否下载过, 如果最近已经下载过了, 只是没安装, 则不用再次下载
				q = new DownloadManager.Query();
				q.setFilterByStatus(DownloadManager.STATUS_SUCCESSFUL);
				final Cursor historyCursor = downloadManager.query(q);
				if (historyCursor != null) {
					final int uriIndex = historyCursor
							.getColumnIndex(DownloadManager.COLUMN_URI);
					final int filenameIndex = historyCursor
							.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
					final int lastModifiedIndex = historyCursor
							.getColumnIndex(COLUMN_LAST_MODIFIED_TIMESTAMP);
					final long now = System.currentTimeMillis();
					if (historyCursor.moveToFirst()) {
						do {
							final String url = historyCursor
									.getString(uriIndex);
							if (task.url.equals(url)) {
								// History rows hold the path the request was written to, which may
								// end in ".tmp"; renameTmpFile moves a still-present temp file to
								// the real name and returns that name either way.
								final String filename = renameTmpFile(historyCursor
										.getString(filenameIndex));
								final long lastModified = historyCursor
										.getLong(lastModifiedIndex);
								// Accepts only entries finished strictly in the past and less than
								// 86,400,000 ms ago; e.g. one finished 10 hours earlier
								// (36,000,000 ms) is reused, while a future timestamp is skipped.
								if (now > lastModified
										&& (now - lastModified) < 24 * 3600 * 1000L /* 1 Days */) {
									final File file = new File(filename);
									if (matchesPackage(task, file)) {
										// onDownloaded always returns true, so the first matching
										// history entry ends both the loop and the method.
										downloadSuccess = task.onDownloaded(
												context, file);
										break;
									}
								}
							}
						} while (historyCursor.moveToNext());
					}
					historyCursor.close();
					if (downloadSuccess) {
						// 已经下载过了，不再下载
						return;
					}
				}

				// Registering and recording the task before looking for a running download means a
				// download already in progress will still find this task when its completion
				// broadcast arrives.
				registerCompletionReceiver();
				addPendingTask(task);
				// check if the task is already enqueued.
				long existingDownloadId = -1;
				q = new DownloadManager.Query();
				q.setFilterByStatus(DownloadManager.STATUS_PENDING
						| DownloadManager.STATUS_RUNNING
						| DownloadManager.STATUS_PAUSED);
				final Cursor cursor = downloadManager.query(q);
				if (cursor != null) {
					final int uriIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_URI);
					final int idIndex = cursor
							.getColumnIndex(DownloadManager.COLUMN_ID);
					if (cursor.moveToFirst()) {
						do {
							final String url = cursor.getString(uriIndex);
							// The id is read for every row and reset to -1 when the URL differs,
							// so after the loop it is set only on a match: rows A(id 5) and B(id
							// 7) with task.url B leave 7; no match leaves -1.
							existingDownloadId = cursor.getLong(idIndex);
							if (task.url.equals(url)) {
								break;
							}

							existingDownloadId = -1;
						} while (cursor.moveToNext());
					}
					cursor.close();
				}

				// Joining an existing download: the task takes its id, so onReceive handles it
				// when that download ends.
				if (existingDownloadId >= 0) {
					task.downloadId = existingDownloadId;
					return;
				}

				// start to enqueue the task.
				final Uri uri = Uri.parse(task.url);
				final DownloadManager.Request request = new DownloadManager.Request(uri);
				// The ".tmp" suffix keeps a partial file from passing checkExistingFile, which
				// looks for fileName without the suffix.
				request.setDestinationInExternalPublicDir(
						task.destinationDir, task.fileName + ".tmp");
				// The default of -1 has every bit set, allowing every network type.
				request.setAllowedNetworkTypes(task.allowedNetworkTypes);
				if (!task.showNotification) {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
				}
				request.setMimeType("application/vnd.android.package-archive");
				request.setTitle(task.fileName);
				// The id is set after addPendingTask; onReceive matches pending tasks by this id.
				task.downloadId = downloadManager.enqueue(request);
			}
		});
	}

	private synchronized void addPendingTask(DownloadTask pendingTask) {
		pendingTasks.add(pendingTask);
	}

	/**
	 * A copy lets onReceive loop over tasks without holding the lock while it does file and
	 * package work.
	 */
	private synchronized ArrayList<DownloadTask> snapshotPendingTasks() {
		return new ArrayList<DownloadTask>(pendingTasks);
	}

	private synchronized void removePendingTasks(List<DownloadTask> tasks) {
		pendingTasks.removeAll(tasks);
	}

	private synchronized boolean isPendingEmpty() {
		return pendingTasks.isEmpty();
	}

	/**
	 * Renames a finished download's ".tmp" file to its real name, and returns that name.
	 */
	private static String renameTmpFile(String filename) {
		// Null or empty names, and names without ".tmp", are returned unchanged.
		if (TextUtils.isEmpty(filename)) {
			return filename;
		}

		if (!filename.endsWith(".tmp")) {
			return filename;
		}

		// Drops the four-character suffix: "Download/MyApp_17000000.apk.tmp" becomes
		// "Download/MyApp_17000000.apk".
		final String realFilename = filename.substring(0, filename.length() - 4);
		final File tmpFile = new File(filename);
		final File realFile = new File(realFilename);
		// The real file is deleted first so renameTo can take its name; when no temp file exists,
		// the real name is still returned so callers can check a file renamed earlier.
		if (tmpFile.isFile() && tmpFile.exists()) {
			realFile.delete();
			tmpFile.renameTo(realFile);
		}
		return realFilename;
	}

	/**
	 * Describes one download. The class is final, so its protected fields are reachable only from
	 * this package.
	 */
	public final static class DownloadTask {
		/**
		 * downloading url.
		 */
		public String url;

		/**
		 * the package name of apk.
		 */
		public String packageName;

		/**
		 * the min application version to which the new downloaded apk can be
		 * used.
		 */
		public int minVersionCode = 0;

		/**
		 * the application signature to which the new downloaded apk can be
		 * matched.
		 */
		public Signature signature = null;

		/**
		 * the title, used to build the default file name.
		 */
		public String title;

		/**
		 * the directory to be saved, eg:
		 * getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS <p>
		 * SDcard dir will be added automatically.
		 * 
		 * @see DownloadManager.Request#setDestinationInExternalPublicDir
		 */
		protected String destinationDir = Environment.DIRECTORY_DOWNLOADS;

		/**
		 * default: all network can download.
		 */
		protected int allowedNetworkTypes = -1;

		/**
		 * whether we need to show notification for user.
		 */
		protected boolean showNotification = true;

		/**
		 * the destination file name, will use
		 * <tt>title (without spaces) + "_" + System.currentTimeMillis() / 100000 + .apk</tt> by default.
		 */
		protected String fileName = null;

		/**
		 * the id after downloading enqueued.
		 */
		long downloadId = -1;

		public DownloadTask() {
		}

		/**
		 * Installs only when the file exists, but always sends the "on_apk_download_complete"
		 * broadcast and always returns true.
		 */
		public final boolean onDownloaded(Context context, File downloadedFile) {
			final boolean hasFile = (downloadedFile != null && downloadedFile
					.exists());
			if (hasFile) {
				PackageUtil.installAPK(context, downloadedFile);
			}
			context.sendBroadcast(new Intent(
					"on_apk_download_complete"));
			return true;
		}

		@Override
		public final String toString() {
			return super.toString();
		}
	}

	@Override
	public void onReceive(Context ctx, Intent intent) {
		if (intent == null) {
			return;
		}

		// Defaults to 0 when the extra is missing; the query by this id supplies the local file
		// name.
		long completeDownloadId = intent.getLongExtra(
				DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		final DownloadManager.Query q = new DownloadManager.Query();
		q.setFilterById(completeDownloadId);
		final DownloadManager downloadManager = (DownloadManager) RegisterMethod
				.getSystemService(context, Context.DOWNLOAD_SERVICE);
		final Cursor cursor = downloadManager.query(q);
		// Stays empty when no row matches, which renameTmpFile returns unchanged.
		String fileName = "";
		if (cursor.moveToFirst()) {
			final int nameIndex = cursor
					.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
			fileName = cursor.getString(nameIndex);
		}
		Libs.closeCursor(cursor);

		// The rename must come before checkExistingFile, which looks for the name without ".tmp".
		renameTmpFile(fileName);

		// remove all dup tasks of this download so we can remove this Broadcast
		// receiver.
		downloadComplete: {
			final List<DownloadTask> snapshotTasks = snapshotPendingTasks();
			final ArrayList<DownloadTask> allDoneTasks = new ArrayList<DownloadTask>();
			// Every task sharing the finished id is handled, since repeated requests for one URL
			// join a single download.
			for (final DownloadTask task : snapshotTasks) {
				if (task.downloadId == completeDownloadId) {
					allDoneTasks.add(task);

					// cleanup the task in download manager when the file does not match.
					boolean success = checkExistingFile(task, true);
					// A missing or non-matching file has just been deleted; removing the entry
					// also keeps the one-day history lookup from reusing it.
					if (!success) {
						downloadManager.remove(task.downloadId);
					}
				}
			}

			if (!allDoneTasks.isEmpty()) {
				removePendingTasks(allDoneTasks);
				// Unregisters only when no task for any download is left waiting.
				if (isPendingEmpty()) {
					unregisterCompletionReceiver();
				}
			}
		}
	}

	/**
	 * Parses the archive and checks package name, then minimum version, then signature; any
	 * exception counts as no match.
	 */
	private boolean matchesPackage(final DownloadTask task, final File file) {
		final PackageManager packageManager = context.getPackageManager();
		try {
			// Signatures are requested only when the task has one to compare.
			final int flag = task.signature == null ? 0
					: PackageManager.GET_SIGNATURES;
			final PackageInfo packageInfo = packageManager
					.getPackageArchiveInfo(file.getPath(), flag);
			if (packageInfo == null) {
				// cannot parse the apk file.
				return false;
			}

			if (!task.packageName.equals(packageInfo.packageName)) {
				// package name not match
				return false;
			}

			// A minVersionCode of 0 or less turns the check off; with minimum 20, an archive at
			// versionCode 19 fails.
			if (task.minVersionCode > 0
					&& packageInfo.versionCode < task.minVersionCode) {
				// version not match
				return false;
			}

			// Only the archive's first signature is compared, byte for byte.
			if (task.signature != null) {
				final Signature[] signatures = packageInfo.signatures;
				if (signatures == null || !Arrays.equals(
						signatures[0].toByteArray(),
						task.signature.toByteArray())) {
					// signature not match
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Looks for fileName, without ".tmp", inside the public directory; a match triggers
	 * onDownloaded as a side effect.
	 */
	private boolean checkExistingFile(DownloadTask task,
			boolean deleteFileWhenFail) {
		final File file = new File(Environment
				.getExternalStoragePublicDirectory(task.destinationDir),
				task.fileName);
		if (!file.exists()) {
			return false;
		}

		if (!matchesPackage(task, file)) {
			if (deleteFileWhenFail) {
				file.delete();
			}
			return false;
		}

		task.onDownloaded(context, file);
		return true;
	}

	private synchronized void registerCompletionReceiver() {
		if (!registered) {
			final IntentFilter intentFilter = new IntentFilter(
					DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			context.registerReceiver(this, intentFilter);
			registered = true;
		}
	}

	private synchronized void unregisterCompletionReceiver() {
		if (registered) {
			context.unregisterReceiver(this);
			registered = false;
		}
	}

	/**
	 * Column read as the completion time in the one-day reuse check.
	 */
	private static final String COLUMN_LAST_MODIFIED_TIMESTAMP = "last_modified_timestamp";
}
