/*
 * Runs an HTTP request through the same connect, send, retry and follow-up loop as the library's
 * default director. Along the way it records how long it took to get and set up a connection, how
 * long the server took to answer, and which address it reached. execute resets the timings and
 * leases a connection. It then opens the connection, establishes the route and sends with retries.
 * Each response goes to the follow-up handler, and the loop repeats until no redirect or
 * authentication step remains. The client that created this director reads the recorded fields,
 * and closeConnection tears the connection down on any failure.
 */
package unnamed;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.NonRepeatableRequestException;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.AbortableHttpRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.BasicManagedEntity;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ClientConnectionRequest;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.ManagedClientConnection;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.DefaultRequestDirector;
import org.apache.http.impl.client.EntityEnclosingRequestWrapper;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.impl.client.RoutedRequest;
import org.apache.http.impl.client.TunnelRefusedException;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpProcessor;
import org.apache.http.protocol.HttpRequestExecutor;

public final class TimedRequestDirector extends DefaultRequestDirector {
    public TimedRequestDirector(final HttpRequestExecutor requestExec, final ClientConnectionManager conman, final ConnectionReuseStrategy reustrat,
            final ConnectionKeepAliveStrategy kastrat, final HttpRoutePlanner rouplan, final HttpProcessor httpProcessor,
            final HttpRequestRetryHandler retryHandler, final RedirectHandler redirectHandler, final AuthenticationHandler targetAuthHandler,
            final AuthenticationHandler proxyAuthHandler, final UserTokenHandler stateHandler, final HttpParams params) {
        super(requestExec, conman, reustrat, kastrat, rouplan, httpProcessor, retryHandler, redirectHandler, targetAuthHandler, proxyAuthHandler,
                stateHandler, params);
        // Kept for execute, which asks it for a user token after the first exchange.
        this.userTokenHandler = stateHandler;
    }

    @Override
    public final HttpResponse execute(final HttpHost target, final HttpRequest request, final HttpContext context) throws HttpException, IOException {
        // clear
        this.connectTime = -1;
        // Resetting both timings means a request that fails or is refused before a stage reports
        // -1 for that stage, not the value from a previous request.
        this.responseTime = -1;
        RequestWrapper wrapper;
        // Requests that carry a body need the wrapper that keeps the entity, so a retry can check
        // whether the body can be sent again.
        if (request instanceof HttpEntityEnclosingRequest) {
            wrapper = new EntityEnclosingRequestWrapper((HttpEntityEnclosingRequest) request);
        } else {
            wrapper = new RequestWrapper(request);
        }
        wrapper.setParams(params);
        HttpRoute route = determineRoute(target, wrapper, context);
        RoutedRequest roureq = new RoutedRequest(wrapper, route);
        // Maximum wait, in milliseconds, for a pooled connection.
        // CustomHttpClient.configureTimeouts sets it to 1000.
        long timeout = ConnManagerParams.getTimeout(params);
        // Taken before the connection lease, so connectTime includes any wait for a free pooled
        // connection as well as the socket open and tunnel setup.
        long requestStartTime = System.currentTimeMillis();
        boolean reuse = false;
        boolean done = false;
        HttpResponse response = null;
        try {
            while (!done) {
                wrapper = roureq.getRequest();
                route = roureq.getRoute();
                response = null;
                // See if we have a user token bound to the execution context
                Object userToken = context.getAttribute(ClientContext.USER_TOKEN);
                // Allocate connection if needed
                if (managedConn == null) {
                    // Registering the lease request lets an abort on the original request cancel
                    // the wait for a connection.
                    ClientConnectionRequest connRequest = connManager.requestConnection(route, userToken);
                    if (request instanceof AbortableHttpRequest) {
                        ((AbortableHttpRequest) request).setConnectionRequest(connRequest);
                    }
                    try {
                        managedConn = connRequest.getConnection(timeout, TimeUnit.MILLISECONDS);
                    } catch (InterruptedException interrupted) {
                        // Converted to an IOException, with the interrupt kept as its cause, so
                        // the catch below closes the connection and the caller sees an I/O
                        // failure.
                        InterruptedIOException iox = new InterruptedIOException();
                        iox.initCause(interrupted);
                        throw iox;
                    }
                    // Reset staleness attribute prevent the connection from
                    // being checked for staleness unnecessarily
                    if (HttpConnectionParams.isStaleCheckingEnabled(params)) {
                        // validate connection
                        if (managedConn.isOpen()) {
                            // A stale connection is closed here, so the step below reconnects
                            // instead of sending on a dead socket.
                            if (managedConn.isStale()) {
                                managedConn.close();
                            }
                        }
                    }
                }

                if (request instanceof AbortableHttpRequest) {
                    ((AbortableHttpRequest) request).setReleaseTrigger(managedConn);
                }

                // Reopen connection if needed
                if (!managedConn.isOpen()) {
                    // A fresh or closed connection is opened. One that is already open only gets
                    // the configured socket timeout.
                    managedConn.open(route, context, params);
                } else {
                    managedConn.setSocketTimeout(HttpConnectionParams.getSoTimeout(params));
                }
                try {
                    // A refused proxy tunnel ends the loop with the proxy's response and leaves
                    // connectTime at -1.
                    establishRoute(route, context);
                } catch (TunnelRefusedException ex) {
                    response = ex.getResponse();
                    break;
                }
                long connectedTime = System.currentTimeMillis();
                // Recomputed on every pass, so after a redirect it runs from the original start to
                // the latest connection.
                this.connectTime = connectedTime - requestStartTime;
                this.remoteAddress = managedConn.getRemoteAddress();

                // Reset headers on the request wrapper
                wrapper.resetHeaders();
                // Re-write request URI if needed
                rewriteRequestURI(wrapper, route);
                // Use virtual host if set
                HttpHost targetHost = (HttpHost) request.getParams().getParameter(ClientPNames.VIRTUAL_HOST);

                if (targetHost == null) {
                    targetHost = route.getTargetHost();
                }
                HttpHost proxy = route.getProxyHost();
                // Populate the execution context
                context.setAttribute(ExecutionContext.HTTP_TARGET_HOST, targetHost);
                context.setAttribute(ExecutionContext.HTTP_PROXY_HOST, proxy);
                context.setAttribute(ExecutionContext.HTTP_CONNECTION, managedConn);
                // Run request protocol interceptors
                requestExec.preProcess(wrapper, httpProcessor, context);
                context.setAttribute(ExecutionContext.HTTP_REQUEST, wrapper);
                boolean retrying = true;
                IOException executionException = null;
                // Retries the send on the same route. The exec count includes every attempt across
                // redirects, so a second attempt with a body that cannot be replayed is refused.
                while (retrying) {
                    // Increment total exec count (with redirects)
                    wrapper.incrementExecCount();
                    // A non-repeatable request cannot be sent again
                    if (wrapper.getExecCount() > 1 && !wrapper.isRepeatable()) {
                        if (executionException != null) {
                            throw new NonRepeatableRequestException("Cannot retry request " + "with a non-repeatable request entity.  The cause lists "
                                    + "the reason the original request failed: " + executionException);
                        } else {
                            throw new NonRepeatableRequestException("Cannot retry request " + "with a non-repeatable request entity.");
                        }
                    }

                    try {
                        // Send the request and receive a response from the server
                        response = requestExec.execute(wrapper, managedConn, context);
                        retrying = false;
                    } catch (IOException ex) {
                        // The failed connection is closed before the retry handler is asked. If
                        // the handler declines, the exception reaches the outer catch.
                        managedConn.close();
                        if (retryHandler.retryRequest(ex, wrapper.getExecCount(), context)) {
                            executionException = ex;
                        } else {
                            throw ex;
                        }
                        // A tunnelled route is not reopened here. The inner loop ends with no
                        // response, and the outer loop reopens the connection and sets up the
                        // tunnel again.
                        if (!route.isTunnelled()) {
                            managedConn.open(route, context, params);
                        } else {
                            retrying = false;
                        }
                    }
                }

                if (response == null) {
                    continue;
                }
                // Measured from connection setup until the executor returns. This covers sending
                // the request, any retries and receiving the response head, but not reading the
                // body.
                this.responseTime = System.currentTimeMillis() - connectedTime;
                response.setParams(params);

                // Run response protocol interceptors
                requestExec.postProcess(response, httpProcessor, context);
                // Decides whether the connection may stay open. If it may, its idle lifetime is
                // set from the keep-alive strategy.
                reuse = reuseStrategy.keepAlive(response, context);

                if (reuse) {
                    long duration = keepAliveStrategy.getKeepAliveDuration(response, context);
                    managedConn.setIdleDuration(duration, TimeUnit.MILLISECONDS);
                }

                // A non-null follow-up is a redirect or authentication step, and null means this
                // response is final.
                RoutedRequest followup = handleResponse(roureq, response, context);
                if (followup == null) {
                    done = true;
                } else {
                    // To reuse the connection for the follow-up, the current body must be drained
                    // first. Otherwise the connection is closed and reopened on the next pass.
                    if (reuse) {
                        // Make sure the response body is fully consumed
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            entity.consumeContent();
                        }
                        managedConn.markReusable();
                    } else {
                        managedConn.close();
                    }
                    // release the connection if the route changed
                    if (!followup.getRoute().equals(roureq.getRoute())) {
                        // Releasing drops the current connection, so the next pass leases a new
                        // one for the new route.
                        releaseConnection();
                    }
                    roureq = followup;
                }

                if (managedConn != null) {
                    // The user token is looked up only once, after the first exchange, and is set
                    // as the connection's state.
                    if (userToken == null) {
                        userToken = userTokenHandler.getUserToken(context);
                        context.setAttribute(ClientContext.USER_TOKEN, userToken);
                        if (userToken != null) {
                            managedConn.setState(userToken);
                        }
                    }
                }
            } // while not done

            // check for entity, release connection if possible
            if ((response != null) && (response.getEntity() != null) && response.getEntity().isStreaming()) {
                // streaming entity returned to caller; must be consumed
                HttpEntity entity = response.getEntity();
                // A streaming body is returned wrapped, so the connection is released or kept for
                // reuse only when the caller consumes or closes the entity.
                BasicManagedEntity managedEntity = new BasicManagedEntity(entity, managedConn, reuse);
                response.setEntity(managedEntity);
            } else {
                // With no streamed body, nothing else holds the connection, so it is released now.
                if (reuse)
                    managedConn.markReusable();
                // entity not available (already consumed) or not streaming
                // other cases: not reusable (nothing happened), [non-]repeatable
                releaseConnection();
            }

        } catch (HttpException ex) {
            // ClientProtocolException
            // do not retry a protocol exception
            closeConnection();
            throw ex;
        } catch (IOException ex) {
            // Each failure path aborts the connection before rethrowing, so a connection in an
            // unknown state is not handed back as reusable.
            closeConnection();
            throw ex;
        } catch (RuntimeException ex) {
            // unexpected, for example
            // IllegalStateException in decompressing
            // entities, PrematureCloseException in ChunkedStream
            closeConnection();
            throw ex;
        } // end of all exceptions
        return response;
    } // execute

    /**
     * Clears the field first so later code sees no connection, then aborts and releases it. Errors
     * from either step are ignored, because the original exception is already on its way out.
     */
    private void closeConnection() {
        ManagedClientConnection conn = this.managedConn;
        if (conn != null) {
            this.managedConn = null;
            try {
                conn.abortConnection();
            } catch (final IOException ex) {
            }
            try {
                conn.releaseConnection();
            } catch (final IOException ignore) {
            }
        }
    }

    private final UserTokenHandler userTokenHandler;
    /**
     * Set when a connection is established. Unlike the timings, it is not reset at the start of
     * execute, so a request that fails before connecting keeps this director's earlier value.
     */
    protected InetAddress remoteAddress = null;
    protected long connectTime = -1;
    protected long responseTime = -1;
}
