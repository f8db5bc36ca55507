/*
 * Measures download throughput by POSTing a body supplied by a subclass and timing how long the
 * subclass takes to parse the response. The subclass provides the length, entity, parser and
 * result callback. submit queues the task on one executor shared by all instances, so tasks run
 * one at a time in the order they were submitted. Each run builds a fresh client, fills a Result
 * with status, speed and result code, passes it to onResult, then shuts the client down.
 */
package unnamed;

import android.text.TextUtils;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;

public abstract class SpeedTestTask implements Callable {

    private final static ExecutorService executor = Executors.newSingleThreadExecutor();
    private final String url;
    private String host;

    public static final class Result {
        public CustomHttpClient client;
        public int statusCode;
        /**
         * These defaults (-1 speed, -99 result code) stay in place when no response was received
         * or reading failed early. A non-2xx status sets the result code to -3.
         */
        public int speed = -1;
        public int resultCode = -99;
    }

    public SpeedTestTask(final String url) {
        this(url, null);
    }

    private SpeedTestTask(final String url, final String host) {
        this.url = url;
        this.host = null;
        
    }

    public final Future<Integer> submit() {
        return executor.submit(this);
    }

    private Integer doRequest() throws Exception {
        int length = getRequestLength();
        int resultCode = 0;
        // A length of zero or less skips the request entirely, and the task returns 0.
        if (length > 0) {
            final CustomHttpClient client = new CustomHttpClient();
            // Allows 5 s to connect and 10 s between reads, both given in milliseconds.
            client.configureTimeouts(5 * 1000, 10 * 1000);
            final HttpPost req = new HttpPost(url);
            req.setEntity(getRequestEntity());
            // Close and gzip
            CustomHttpClient.setDefaultHeaders(req);
            req.setHeader("Content-Type", "application/octet-stream");
            req.setHeader("Connection", "Close");
            if (!TextUtils.isEmpty(host))
                req.setHeader("Host", host);

            Result result = new Result();
            result.client = client;

            final HttpResponse response = executeRequest(client, req);
            if (response != null) {
                try {
                    StatusLine statusLine = response.getStatusLine();
                    if (statusLine != null) {
                        result.statusCode = statusLine.getStatusCode();
                        if (result.statusCode >= 200 && result.statusCode < 300) {
                            final HttpEntity entity = response.getEntity();
                            final CountingInputStream is = new CountingInputStream(entity.getContent());
                            InputStream gzin = is;
                            boolean isGzip = false;
                            Header header = response.getLastHeader("Content-Encoding");
                            if (header != null) {
                                if ("gzip".equalsIgnoreCase(header.getValue()))
                                    isGzip = true;
                            }
                            if (isGzip)
                                gzin = new GZIPInputStream(is);
                            // The clock covers only parsing the body. It does not include
                            // connecting or waiting for the response headers.
                            long startTime = System.currentTimeMillis();
                            result.resultCode = parseResponse(gzin);
                            long costtime = System.currentTimeMillis() - startTime;
                            // Keeps the divisor below from being zero.
                            if (costtime == 0)
                                costtime = 1;
                            long bytesRead = is.getBytesRead();
                            // Content-Length, when sent, is the size on the wire, so for gzip it
                            // is the compressed size. Without it, the count from the raw stream
                            // (read before decompression) is used.
                            long len = entity.getContentLength();
                            if (len < 0)
                                len = bytesRead;
                            // Computes bytes per second, and the shift by 10 converts to KiB/s.
                            // For example, 204800 bytes in 400 ms gives 512000 B/s and a speed of
                            // 500.
                            final int retlen = len > 0 ? (int) ((len / (costtime / 1000.0))) : 0;
                            result.speed = retlen >> 10;

                            gzin.close();
                            entity.consumeContent();
                        } else
                            result.resultCode = -3;
                    }
                } catch (Exception e) {
                }
            }

            // Called even on failure, and before shutdown, so the client's timings can still be
            // read in onResult.
            onResult(result);
            client.shutdown();
            resultCode = result.resultCode;
        }
        return resultCode;
    }

    /**
     * Turns every execution failure into null, so doRequest reports the default -99 result code
     * instead of throwing.
     */
    private static HttpResponse executeRequest(final HttpClient client, final HttpUriRequest req) {
        HttpResponse ret = null;
        try {
            ret = client.execute(req);
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    @Override
    public Object call() throws Exception {
        return doRequest();
    }

    protected abstract int getRequestLength();

    protected abstract HttpEntity getRequestEntity();

    protected abstract int parseResponse(InputStream response);

    protected abstract void onResult(Result result);
}
