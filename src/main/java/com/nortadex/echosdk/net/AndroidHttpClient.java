/*
 * Wraps a DefaultHttpClient behind the HttpClient interface, with fixed connection settings and a
 * per-thread guard on outgoing requests. createWithUserAgent builds the parameters and a
 * thread-safe connection manager for http and https, then passes both to the private constructor,
 * which installs a customised inner client. Every execute overload forwards to that inner client,
 * so all requests pass through the guard interceptor. close shuts down the connection manager and
 * belongs after the last request on this instance.
 */
package com.nortadex.echosdk.net;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

public final class AndroidHttpClient implements HttpClient {
    
    /**
     * Per-thread switch read by forbidInterceptor. Only an exact Boolean.TRUE blocks requests, so
     * an unset (null) or FALSE value lets them through.
     */
    private final static ThreadLocal<Boolean> forbidFlag = new ThreadLocal<Boolean>();
        

    /**
     * Runs before each request is sent. On a thread whose forbidFlag holds TRUE it throws
     * RuntimeException, so the request never reaches the network.
     */
    private final static HttpRequestInterceptor forbidInterceptor = new HttpRequestInterceptor() {
        public final void process(final HttpRequest request, final HttpContext context) {
            if(Boolean.TRUE.equals(AndroidHttpClient.forbidFlag.get()))
                throw new RuntimeException("This thread forbids HTTP requests");
        }
    };

    /**
     * Inner client that does the real work; every HttpClient method below delegates to it.
     */
    private final HttpClient client;

    private AndroidHttpClient(final ClientConnectionManager cm, final HttpParams params) {
        this.client = new DefaultHttpClient(cm, params) {
            // Each execution context carries only the auth scheme registry, the cookie spec
            // registry and the credentials provider. No cookie store attribute is set here.
            protected final HttpContext createHttpContext() {
                final HttpContext context = new BasicHttpContext();
                context.setAttribute(ClientContext.AUTHSCHEME_REGISTRY, getAuthSchemes());
                context.setAttribute(ClientContext.COOKIESPEC_REGISTRY, getCookieSpecs());
                context.setAttribute(ClientContext.CREDS_PROVIDER, getCredentialsProvider());
                return context;
            }

            protected final BasicHttpProcessor createHttpProcessor() {
                // Starts from the default processor chain and appends the guard, so the guard runs
                // after the standard request interceptors.
                final BasicHttpProcessor processor = super.createHttpProcessor();
                processor.addRequestInterceptor(AndroidHttpClient.forbidInterceptor);
                
                return processor;
            }
        };
    }

    protected static AndroidHttpClient createWithUserAgent(final String userAgent) {
        final HttpParams params = new BasicHttpParams();

        // Turn off stale checking.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);

        // Default connection and socket timeout of 20 seconds.
        HttpConnectionParams.setConnectionTimeout(params, 20 * 1000);
        HttpConnectionParams.setSoTimeout(params, 20 * 1000);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        // Redirects are not followed, so a 3xx status is returned to the caller as it is.
        HttpClientParams.setRedirecting(params, false);

        // Add userAgent information.
        HttpProtocolParams.setUserAgent(params, userAgent);

        // Register the http and https schemes.
		final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80 ));
        // https uses the default SSL socket factory on port 443, and plain http uses port 80.
        schemeRegistry.register( new Scheme("https", SSLSocketFactory.getSocketFactory(), 443 ));
        
        // One manager pools connections for both schemes. The same params object configures both
        // the manager and the client.
        final ClientConnectionManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);
        return new AndroidHttpClient(manager, params);
    }

    protected final void close() {
        // After shutdown the pooled connections are closed, so this instance cannot serve further
        // requests.
        getConnectionManager().shutdown();
    }

    public final HttpParams getParams() {
        return client.getParams();
    }

    public final ClientConnectionManager getConnectionManager() {
        return client.getConnectionManager();
    }

    public final HttpResponse execute(final HttpUriRequest request) throws IOException {
        return client.execute(request);
    }

    public final HttpResponse execute(final HttpUriRequest request, final HttpContext context) throws IOException {
        return client.execute(request, context);
    }

    public final HttpResponse execute(final HttpHost target, final HttpRequest request) throws IOException {
        return client.execute(target, request);
    }

    public final HttpResponse execute(final HttpHost target, final HttpRequest request, final HttpContext context) throws IOException {
        return client.execute(target, request, context);
    }
    
    public final <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException {
        return client.execute(request, responseHandler);
    }

    public final <T> T execute(final HttpUriRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException {
        return client.execute(request, responseHandler, context);
    }

    public final <T> T execute(final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler) throws IOException {
        return client.execute(target, request, responseHandler);
    }

    public final <T> T execute(final HttpHost target, final HttpRequest request, final ResponseHandler<? extends T> responseHandler, final HttpContext context) throws IOException {
        return client.execute(target, request, responseHandler, context);
    }
    
}
