/*
 * Downloads a batch of files one at a time over a single HTTP client. Each file goes into a
 * ".temp" sibling of its target, which replaces the target only when the transfer counts as
 * complete. batchDownload drains the list, lets the listener veto each file, copies the body and
 * checks the byte count against Content-Length. It reports every file that was not vetoed back to
 * the listener, then calls onFinished once. A ConnectivityReceiver registered for the batch sets a
 * volatile flag on network changes; copyStream reacts to it by rechecking the file's network
 * condition and abandoning the file if that no longer holds.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.ralvitix.openapi.AbstractGuruStatistics;
import org.obvabex.common.utils.Libs;

/**
 * 下载文件任务
 *
 */
public abstract class DownloadFileTask implements Callable {
    private static final String TAG = "Guru.DownloadFileTask";
    /**
     * The application context, so the receiver registered for a batch is not tied to a short-lived
     * component.
     */
    protected final Context appContext;

    /**
     * Cleared at the end of each batch, so it must be set again before the next batchDownload
     * call.
     */
    public DownloadListener downloadListener;
    private ConnectivityReceiver connectivityReceiver;
    /**
     * Written from the receiver's onReceive and read inside copyStream's loop; volatile makes the
     * write visible across threads.
     */
    private volatile boolean isNetChanged;

    public DownloadFileTask(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The loop removes entries with poll until the list is empty. If registering the receiver
     * fails, the error is swallowed and network changes are simply not noticed during the batch.
     */
    public final void batchDownload(LinkedList<DownloadInfo> downloadList, int connectTimeout, int soTimeout) {
        Log.i(TAG, "batchDownload downloadList=" + downloadList);
        isNetChanged = false;
        connectivityReceiver = new ConnectivityReceiver(this);
        try {
            // 注册广播，监听网络状态
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(connectivityReceiver, filter);
        } catch (Exception ignore) {
        }
        FileOutputStream fos;
        HttpResponse response;
        StatusLine status;
        HttpEntity entity;

        CustomHttpClient httpClient = new CustomHttpClient();
        httpClient.configureTimeouts(connectTimeout, soTimeout);
        // https
        try {
            // Sets browser-compatible hostname checking on the client's https socket factory. If
            // the lookup or the cast fails, this is logged and downloads go on with the client's
            // default.
            SSLSocketFactory sslSocketFactory = (SSLSocketFactory) httpClient.getConnectionManager()
                    .getSchemeRegistry().getScheme("https").getSocketFactory();
            sslSocketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }

        HttpGet request;
        FilterInputStream stream;
        // download
        for (DownloadInfo downloadInfo; (downloadInfo = downloadList.poll()) != null; ) {
            if (downloadListener != null) {
                boolean goOn = downloadListener.onStartFileDownload(downloadInfo);
                if (!goOn) {
                    Log.i(TAG, "onStartFileDownload 调用者不让继续下载.");
                    // A vetoed file gets no onFileDownloaded call, unlike every other outcome.
                    continue;
                }
            }
            String endTag = ".temp";
            File dstTempFile = new File(downloadInfo.localPath + endTag);
            fos = null;
            try {
                fos = new FileOutputStream(dstTempFile);
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            // When the temp file cannot be opened the file is skipped, but the listener still
            // hears about it through onFileDownloaded.
            if (fos == null) {
                Log.e(TAG, "Skip " + downloadInfo.localPath + " <- " + downloadInfo.url);
                dstTempFile.delete();
                if (downloadListener != null) {
                    downloadListener.onFileDownloaded(downloadInfo);
                }
                continue;
            }
            request = new HttpGet(downloadInfo.url);
            CustomHttpClient.setDefaultHeaders(request);
            stream = null;
            // Set when the whole request, from execute to the end of copying, took more than 20
            // seconds. It is reported only after the listener has been told about the file.
            boolean timeout = false;
            try {
                long dur, bps;
                long millis = System.currentTimeMillis();

                response = httpClient.execute(request);
                status = response.getStatusLine();
                if (status == null) {
                    Log.e(TAG, downloadInfo.url + ": No Status Line");
                } else {
                    Log.i(TAG, status.toString());
                    for (Header header : response.getAllHeaders()) {
                        Log.i(TAG, header.toString());
                    }

                    final int statusCode = status.getStatusCode();
                    // Only 2xx responses are copied. Other codes and a missing status line leave
                    // the file unmarked, so its temp file is deleted below.
                    if (statusCode >= 200 && statusCode < 300) {
                        entity = response.getEntity();
                        // Counts raw bytes from the entity before any gunzip, so the count is
                        // comparable with Content-Length, which describes the encoded body.
                        CountingInputStream countingStream = new CountingInputStream(entity.getContent());

                        Header header = response.getLastHeader("Content-Encoding"); //$NON-NLS-1$
                        boolean gzip = header != null && "gzip".equalsIgnoreCase(header.getValue()); //$NON-NLS-1$
                        if (gzip) {
                            Log.d(TAG, "服务端返回的数据是gzip流"); //$NON-NLS-1$
                            stream = new GZIPInputStream(countingStream);
                        } else {
                            stream = countingStream;
                        }
                        dur = System.currentTimeMillis();
                        downloadInfo.downloadedSize = copyStream(downloadInfo, stream, fos);
                        dur = System.currentTimeMillis() - dur;
                        // Keeps the speed formula's divisor non-zero when the copy finished within
                        // the same millisecond.
                        if (dur == 0)
                            dur = 1;
                        millis = System.currentTimeMillis() - millis;

                        Log.d(TAG, "[TestSpeed] cost " + millis);
                        timeout = millis > 20000;

                        long len = entity.getContentLength();
                        if (len > 0) {
                            // Bytes per second shifted right by 10 gives KB/s: 2,097,152 bytes in
                            // 2000 ms is 1,048,576 B/s, logged as 1024 KB/s. The figure is only
                            // logged.
                            bps = (int) (len / (dur / 1000.0)) >> 10;
                            final long cntRead = countingStream.getBytesRead();
                            // A shortfall of more than 1024 bytes against Content-Length zeroes
                            // the size, so the file is not marked; a shortfall of 1024 bytes or
                            // less is tolerated.
                            if (len - cntRead > 1024) {
                                Log.e(TAG, "Content-Length = " + len + ", downloaded = " + cntRead);
                                // 下载的数据比服务器指定的长度少
                                downloadInfo.downloadedSize = 0;
                                AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_DOWNLOAD_CHECK_FIEL_FAILED, null);
                            }
                        } else {
                            // Without a Content-Length no completeness check is possible, and any
                            // non-zero copied size counts as success.
                            bps = 0;
                            Log.i(TAG, "Download size = " + downloadInfo.downloadedSize);
                        }

                        Log.i(TAG, len + " bytes in " + dur + "ms, " + bps + "KB/s");

                        // Zero bytes leave the file unmarked, whether they come from an empty
                        // body, a network veto in copyStream or the length check.
                        if (downloadInfo.downloadedSize > 0) {
                            downloadInfo.markDownloaded(1);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "", e);
            }
            // Both streams are closed before the rename below, so the temp file's data is fully
            // written out.
            Libs.closeIO(stream);
            Libs.closeIO(fos);

            if (downloadInfo.isDownloaded()) {
                File dstFile = new File(downloadInfo.localPath);
                dstFile.delete();
                dstTempFile.renameTo(dstFile);
                Log.d(TAG, "下载文件成功：downloadInfo=" + downloadInfo);
                Log.d(TAG, "下载文件成功：重命名下载的临时文件=" + dstTempFile);
            } else {
                dstTempFile.delete();
                Log.w(TAG, "下载文件失败：downloadInfo=" + downloadInfo);
                Log.w(TAG, "下载文件失败：删除下载的临时文件=" + dstTempFile);
            }
            if (downloadListener != null) {
                downloadListener.onFileDownloaded(downloadInfo);
            }
            if (timeout) {
                AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.BUG_API_SERVER_DOWNLOAD_TIMEOUT, null);
            }
        }

        // close dl resource
        httpClient.shutdown();
        if (downloadListener != null) {
            downloadListener.onFinished();
        }
        downloadListener = null;

        try {
            appContext.unregisterReceiver(connectivityReceiver);
        } catch (Exception ignore) {
        }
        // Dropping the receiver's task reference turns any broadcast that still arrives into a
        // no-op.
        connectivityReceiver.task = null;
        connectivityReceiver = null;
    }

    /**
     * 拷贝数据，使用4096个字节缓冲区
     */
    private long copyStream(DownloadInfo downloadInfo, InputStream is, OutputStream os) throws IOException {
        final byte[] buffer = new byte[4096];
        int numRead = 0;
        long totalNumRead = 0;
        boolean isValid = true;
        // A read of -1 at end of stream ends the copy.
        while ((numRead = is.read(buffer)) > 0) {
            if (isNetChanged) {
                isValid = DownloadInfo.isNetworkAllowed(appContext, downloadInfo.checkNet);
                if (!isValid) {
                    totalNumRead = 0;
                    Log.w(TAG, "网络状态已经改变,当前网络环境，不符合下载要求的网络环境." + "downloadInfo="
                            + downloadInfo);
                    AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_ENV_ERR, null);
                    if (!RegisterMethod.isNetworkAvailable(appContext)) {
                        AbstractGuruStatistics.logOnlyGuru(appContext, AbstractGuruStatistics.FUNC_GURU_RUNNING_DOWNLOAD_NETWORK_UNKNOWN, null);
                    }
                    break;
                }
                isNetChanged = false;
            }
            os.write(buffer, 0, numRead);
            totalNumRead += numRead;
        }
        os.flush();
        return totalNumRead;
    }

    // 获取网络状态
    static final class ConnectivityReceiver extends BroadcastReceiver {
        private DownloadFileTask task;

        private ConnectivityReceiver(DownloadFileTask task) {
            this.task = task;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action != null && action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                boolean net = RegisterMethod.isNetworkAvailable(context);
                Log.i(TAG, "网络状态已经改变,当前网络是否有效=" + net);

                byte type = RegisterMethod.getNetworkType(context);
                Log.i(TAG, "网络状态已经改变,当前网络是:" + type);
                // task is null once the batch has finished.
                if (task != null) {
                    task.isNetChanged = true;
                }
            }
        }
    }
}
