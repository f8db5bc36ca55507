/*
 * Returns a locally cached copy of a URL's file, or starts one background download and returns
 * null. fetchFile names the cache file by the hex MD5 of the URL inside the directory from
 * getStorageFile, so within that directory a URL always maps to the same file. A hit refreshes the
 * file's modification time and returns it. A miss first checks the caller's network setting
 * against the current network, then submits a DefaultDownloadFileTask to a shared pool and passes
 * it the shared set of running downloads, so repeat requests for a file already being fetched are
 * not queued twice.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.ralvitix.openapi.AbstractGuruStatistics;

public final class DownloadFileManager {
    /**
     * Ordered by DownloadInfo.compareTo, not equals, so two infos with the same url, path and tag
     * count as one entry even if their checkNet differs.
     */
    private static ConcurrentSkipListSet<DownloadInfo> runningDownloads = new ConcurrentSkipListSet<DownloadInfo>();
    /**
     * Because the work queue is unbounded, the pool never grows past its four core threads and
     * further tasks wait in the queue; the five-second keep-alive only concerns threads above the
     * core size.
     */
    private static ThreadPoolExecutor downloadExecutor = new ThreadPoolExecutor(4, 8, 5, TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>());

    /**
     * 获取文件。如果本地已经有了就直接返回文件了；如果本地没有，就从网络下载，下载完成会回调DownloadListener.onFileDownloaded。
     *
     * @param checkNet      网络设置
     * @return 本地缓存文件
     */
    public static File fetchFile(final Context appContext, String url, String localFilename, int tag,
                                 DownloadListener callback, int checkNet) {

        if (url == null) {
            Log.w("Guru.DownloadFileManager", "下载地址为null。url+" + url);
            return null;
        }

        final File downloadPath = RegisterMethod.getStorageFile(appContext, localFilename);
        Log.i("Guru.DownloadFileManager", "Cache path " + downloadPath + ";checkNet=" + checkNet + ";url=" + url);
        if (downloadPath == null) {
            Log.w("Guru.DownloadFileManager", "没有外部存储空间。downloadPath=" + downloadPath);
            return null;
        }

        downloadPath.mkdirs();

        String fileMD5 = HexUtil.bytesToHex(RegisterMethod.computeDigest("MD5", url.getBytes()));

        File file = new File(downloadPath, fileMD5);
        if (file.isFile()) {
            // Each hit touches the cached file so its modification time stays current. If that
            // fails, the file is moved to a .tmp name and copied back, which gives the copy a new
            // time. If the copy fails, the partial copy is removed and the original name restored.
            if (!file.setLastModified(System.currentTimeMillis())) {
                Log.i("Guru.DownloadFileManager", "值文件的修改时间失败。采用copy的方法实现。");
                // 修改文件的时间失败时，采用copy的方法。
                File renameFile = new File(downloadPath, fileMD5 + ".tmp");
                file.renameTo(renameFile);

                // 从临时文件拷贝回原文件名，成功后删除临时文件。
                file = new File(downloadPath, fileMD5);
                if (RegisterMethod.copyFile(renameFile, file)) {
                    renameFile.delete();
                    Log.i("Guru.DownloadFileManager", "copy的方法来值文件修改时间成功。");
                } else {
                    file.delete();
                    renameFile.renameTo(file);
                    Log.i("Guru.DownloadFileManager", "copy的方法来值文件修改时间失败。");
                }
            }
            Log.i("Guru.DownloadFileManager", "[Cache Hit] " + url + ": " + file.getAbsolutePath());
            return file;
        } else {
            if (DownloadInfo.isNetworkAllowed(appContext, checkNet)) {
                Log.d("Guru.DownloadFileManager", "[Caching] " + url + ": " + file.getAbsolutePath());
                DownloadInfo downloadInfo = new DownloadInfo(url, file.getAbsolutePath(), tag, checkNet);
                Log.i("Guru.DownloadFileManager", "startDownloadFile **start**");
                Log.d("Guru.DownloadFileManager", "mRunningQueue.contains(downloadInfo)= " + runningDownloads.contains(downloadInfo));
                if (!runningDownloads.contains(downloadInfo)) {
                    runningDownloads.add(downloadInfo);
                    downloadExecutor.submit(new DefaultDownloadFileTask(appContext, callback, downloadInfo, runningDownloads));
                } else {
                    Log.d("Guru.DownloadFileManager", "已经有下载任务了，不用在创建新的下载任务。");
                }
                Log.i("Guru.DownloadFileManager", "startDownloadFile **end**");
            } else {
                AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_START_DOWNLOAD_NETWORK_ENV_ERR, null);
                if (!RegisterMethod.isNetworkAvailable(appContext))
                    AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_START_DOWNLOAD_NETWORK_UNKNOWN, null);
                Log.d("Guru.DownloadFileManager", "不符合要求的网络环境 checkNet=" + checkNet + ";url=" + url + ";curnetType=" + RegisterMethod.getNetworkType(appContext));
            }
        }
        return null;
    }

}
