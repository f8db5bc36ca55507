/*
 * Callbacks for download progress: readiness to start a file, completion of each file, and
 * completion of all tasks.
 */
package unnamed;

public interface DownloadListener {
    /**
     * 做好了下载准备了，通知可以开始下载。
     */
    boolean onStartFileDownload(DownloadInfo downloadInfo);

    /**
     * 文件下载完成。
     */
    void onFileDownloaded(DownloadInfo downloadInfo);

    /**
     * 所有下载任务完成了。
     */
    void onFinished();
}
