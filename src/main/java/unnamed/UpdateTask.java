/*
 * Downloads the update files in a list on one shared background thread and acts as its own
 * DownloadListener. updateFiles drops entries whose external file is already at the expected
 * version, broadcasts the total size still to fetch, and passes the rest to the inherited
 * batchDownload. Each finished file whose size is close to the expected one goes to
 * UpgradeFileHandler on the shared thread pool, and the others are deleted. Every entry's tag must
 * be an UpdateInfo, because updateFiles casts it without checking.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 完成文件下载更新的任务。这个任务会下载所有在列表中需要的更新文件。
 */
public final class UpdateTask extends DownloadFileTask implements DownloadListener {
    /**
     * A single thread, so submitted update runs execute one after another.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private LinkedList<DownloadInfo> files;

    public UpdateTask(final Context context, LinkedList<DownloadInfo> files) {
        super(context);
        downloadListener = this;
        this.files = files;
    }

    public Future<Integer> submitUpdate() {
        return executor.submit(this);
    }

    private Integer updateFiles() throws Exception {
        Log.i("Guru.DownloadFileTask", "Updating files...");
        // 计算需要升级的文件
        final Iterator<DownloadInfo> it = files.iterator();
        // 需要下载的文件总大小
        int updateSize = 0;
        while (it.hasNext()) {
            final DownloadInfo info = it.next();
            final UpdateInfo update = (UpdateInfo) info.tag;
            // Internal files are always downloaded. An external file is skipped when readSigFile
            // for its path returns versionCode and either no signature is expected or its length
            // equals size. Skipped entries are removed from the list the caller passed in.
            if (!update.internal) {
                int exist = RegisterMethod.readSigFile(update.file.getAbsolutePath(), false);
                if (exist == update.versionCode && (update.signature == null || update.file.length() == update.size)) {
                    Log.i("Guru.DownloadFileTask", update.file.getAbsolutePath() + " is update to date.");
                    it.remove();
                    continue;
                }
            }
            updateSize += update.size;

        }
        Log.i("Guru.DownloadFileTask", "Total download size = " + updateSize);
        // 发一个广播把下载总大小发出去。
        Intent intent = new Intent("com.apus.launcher.action.FUS");
        intent.putExtra("ex_up_size", updateSize);
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);


        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
        }
        batchDownload(files, 20000, 40000);
        return 0;
    }

    // -- [ DownloadListener 接口实现 ]

    @Override
    public boolean onStartFileDownload(DownloadInfo downloadInfo) {
        return true;
    }

    @Override
    public void onFileDownloaded(DownloadInfo downloadInfo) {
        if (!(downloadInfo.tag instanceof UpdateInfo)) {
            Log.e("Guru.DownloadFileTask", "Invalid tag: " + downloadInfo.url);
            return;
        }

        // A downloaded size of zero or less is treated as a failed download and the file is
        // deleted.
        if (downloadInfo.downloadedSize > 0) {
            Log.i("Guru.DownloadFileTask", downloadInfo.localPath + ": DONE");
            // 如果是更新文件，提交给升级处理器。
            UpdateInfo update = (UpdateInfo) downloadInfo.tag;
            // Allows a difference of under 32 bytes: with 1000 expected, 1020 downloaded passes,
            // while 1040 is deleted.
            if (Math.abs(update.size - downloadInfo.downloadedSize) < 32) {
                ThreadPoolManager.getInstance().submit(new UpgradeFileHandler(appContext, downloadInfo.localPath, update));
            } else {
                Log.i("Guru.DownloadFileTask", "[Skip] " + downloadInfo.localPath + ": expect size = " + update.size + ", downloaded = " + downloadInfo.downloadedSize);
                new File(downloadInfo.localPath).delete();
            }
        } else {
            Log.i("Guru.DownloadFileTask", "[Skip] Fail: " + downloadInfo.localPath);
            new File(downloadInfo.localPath).delete();
        }
    }

    @Override
    public void onFinished() {
        Log.i("Guru.DownloadFileTask", "File update finished.");
        // 发一个广播，标志本次文件更新完成了。
        Intent intent = new Intent("com.apus.launcher.action.FUF");
        LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);

    }

    @Override
    public Object call() throws Exception {
        return updateFiles();
    }

}
