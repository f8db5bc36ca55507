/*
 * Extends the stock HTTP client so that each request runs through a timing request director, and
 * exposes that director's connect time, response time and remote address after a call.
 * configureTimeouts sets the user agent and time limits on the client parameters, and
 * setDefaultHeaders prepares a request. shutdown closes the connection manager, after the caller
 * has read the timings.
 */
package unnamed;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.RequestDirector;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

public final class CustomHttpClient extends DefaultHttpClient {

    /**
     * Call this before execute, because the parameters are read when a request runs. The 1000 ms
     * manager timeout limits the wait for a connection from the pool. connTimeout and soTimeout
     * are in milliseconds. The timing director reads the stale-checking flag before it reuses a
     * pooled connection.
     */
    public final void configureTimeouts(final int connTimeout, final int soTimeout) {
        final String ua = UserAgentHelper.getUserAgent();
        final HttpParams params = getParams();
        HttpProtocolParams.setUserAgent(params, ua);
        // Turning off Expect: 100-continue sends a request body at once instead of waiting for an
        // interim reply from the server.
        HttpProtocolParams.setUseExpectContinue(params, false);
        ConnManagerParams.setTimeout(params, 1000);
        HttpConnectionParams.setConnectionTimeout(params, connTimeout);
        HttpConnectionParams.setSoTimeout(params, soTimeout);
        HttpConnectionParams.setStaleCheckingEnabled(params, true);
    }

    public static void setDefaultHeaders(final HttpUriRequest req) {
        // Support GZIP responses for http compression
        req.setHeader("Accept-Encoding", "gzip");
        req.setHeader("Accept-Charset", "utf-8");
        req.setHeader("Accept", "*/*");
        req.setHeader("Cache-Control", "no-cache");
        req.setHeader("Pragma", "no-cache");
    }

    public final void shutdown() {
        getConnectionManager().shutdown();
    }

    @Override
    protected final RequestDirector createClientRequestDirector(final HttpRequestExecutor requestExec,
            final ClientConnectionManager conman, final ConnectionReuseStrategy reustrat, final ConnectionKeepAliveStrategy kastrat,
            final HttpRoutePlanner rouplan, final HttpProcessor httpProcessor, final HttpRequestRetryHandler retryHandler,
            final RedirectHandler redirectHandler, final AuthenticationHandler targetAuthHandler, final AuthenticationHandler proxyAuthHandler,
            final UserTokenHandler stateHandler, final HttpParams params) {

        // The director is kept in a field so the getters below can read the timings it recorded.
        // Each new director replaces the previous one.
        requestDirector = new TimedRequestDirector(requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, retryHandler, redirectHandler,
                targetAuthHandler, proxyAuthHandler, stateHandler, params);
        return requestDirector;
    }

    /**
     * Returns the peer's numeric address as text. Returns null before any request, or when no
     * connection was made.
     */
    public final String getRemoteHost() {
        return requestDirector != null && requestDirector.remoteAddress != null ? requestDirector.remoteAddress.getHostAddress() : null;
    }

    /**
     * Both timings are in milliseconds. They are -1 when no director exists yet, or when the
     * request ended before that stage.
     */
    public final long getConnectTime() {
        return requestDirector != null ? requestDirector.connectTime : -1;
    }

    public final long getResponseTime() {
        return requestDirector != null ? requestDirector.responseTime : -1;
    }

    private TimedRequestDirector requestDirector = null;
}
