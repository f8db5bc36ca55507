/*
 * Downloads one file when call runs on a worker, but only if the current network is one that the
 * DownloadInfo allows; otherwise it logs statistics and downloads nothing. The caller's runningSet
 * holds the downloads in progress. This task removes its DownloadInfo in a finally block, however
 * call ends, so the same path can be queued again later.
 */
package unnamed;

import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.Set;

import org.ralvitix.openapi.AbstractGuruStatistics;

/**
 * 下载单一文件的task。同一个路径只能有一个task加入mRunningQueue。
 */
public final class DefaultDownloadFileTask extends DownloadFileTask {
    private final DownloadInfo downloadInfo;
    private final Set<DownloadInfo> runningSet;

    public DefaultDownloadFileTask(Context context, DownloadListener downloadListener,
                      DownloadInfo downloadInfo, Set<DownloadInfo> runningSet) {
        super(context);
        this.downloadListener = downloadListener;
        this.downloadInfo = downloadInfo;
        this.runningSet = runningSet;
    }

    @Override
    public final Object call() throws Exception {
        Log.i("Guru.DownloadFileTask", "DefaultDownloadFileTask call **start** this=" + hashCode());
        try {
            if (DownloadInfo.isNetworkAllowed(appContext, downloadInfo.checkNet)) {
                LinkedList<DownloadInfo> downloadInfos = new LinkedList<DownloadInfo>();
                downloadInfos.add(this.downloadInfo);
                // A list of one lets the batch download path handle this single file.
                batchDownload(downloadInfos, 20000, 40000);
            } else {
                Log.i("Guru.DownloadFileTask", "不满足网络环境." + hashCode());
                AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUN_DOWNLOAD_NETWORK_ENV_ERR, null);
                // A second statistic is logged only when no network is available at all, on top of
                // the environment mismatch above.
                if (!RegisterMethod.isNetworkAvailable(appContext))
                    AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUN_DOWNLOAD_NETWORK_UNKNOWN, null);
            }
        } finally {
            // Whatever happened, a later download of this path may start again.
            this.runningSet.remove(this.downloadInfo);
        }

        Log.i("Guru.DownloadFileTask", "DefaultDownloadFileTask call **end** this=" + hashCode());
        // Returns 0 whether or not anything was fetched; an exception from the download still
        // propagates, after the finally block has run.
        return 0;
    }
}
