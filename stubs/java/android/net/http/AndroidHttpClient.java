/*
 * Stand-in for android.net.http.AndroidHttpClient, which left the platform (API 23) and which no
 * package registry serves. Written for this project: only the members JsonRequestor calls, handing
 * the work on to Apache httpclient 4.5. Not the platform's code.
 *
 * Only the "http" scheme is registered: on the Robolectric host, android-all holds legacy copies of
 * org.apache.http.conn.ssl.* that shadow httpclient's, so httpclient's SSL socket factory cannot be
 * initialised there. The one caller (RLog's remote log) posts over http.
 */
package android.net.http;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParamConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public final class AndroidHttpClient extends CloseableHttpClient {

    /** Default connection and socket timeout, as the platform's client had. */
    private static final int SOCKET_OPERATION_TIMEOUT = 60 * 1000;

    private final CloseableHttpClient delegate;
    private final HttpParams params;

    private AndroidHttpClient(CloseableHttpClient delegate, HttpParams params) {
        this.delegate = delegate;
        this.params = params;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, SOCKET_OPERATION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, SOCKET_OPERATION_TIMEOUT);

        CloseableHttpClient client = HttpClientBuilder.create()
                .setConnectionManager(new BasicHttpClientConnectionManager(
                        RegistryBuilder.<ConnectionSocketFactory>create()
                                .register("http", PlainConnectionSocketFactory.getSocketFactory())
                                .build()))
                .setUserAgent(userAgent)
                .disableContentCompression()
                .build();
        return new AndroidHttpClient(client, params);
    }

    /** Asks the server for a gzip answer (read back with getUngzippedContent). */
    public static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
        request.addHeader("Accept-Encoding", "gzip");
    }

    /** The entity's content, unzipped when its Content-Encoding is gzip. */
    public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
        InputStream responseStream = entity.getContent();
        if (responseStream == null) {
            return null;
        }
        Header header = entity.getContentEncoding();
        if (header != null && header.getValue() != null && header.getValue().contains("gzip")) {
            return new GZIPInputStream(responseStream);
        }
        return responseStream;
    }

    /** The client's parameters (timeouts), applied to each request it executes. */
    @Override
    public HttpParams getParams() {
        return params;
    }

    @Override
    protected CloseableHttpResponse doExecute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        if (request instanceof HttpRequestBase && ((HttpRequestBase) request).getConfig() == null) {
            ((HttpRequestBase) request).setConfig(HttpClientParamConfig.getRequestConfig(params));
        }
        return delegate.execute(target, request, context);
    }

    @Override
    @Deprecated
    public ClientConnectionManager getConnectionManager() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
        try {
            delegate.close();
        } catch (IOException ignored) {
        }
    }
}
