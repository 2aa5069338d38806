/*
 * For a FileRequest, it runs the HTTP stack itself and retries timeouts under the request's retry
 * policy. On a 2xx answer it returns an InputStreamResponse carrying the open body stream, which
 * FileRequest.parseNetworkResponse hands on. Any other status closes the body and throws. Every
 * other request is passed unchanged to BasicNetwork.
 */
package fr.zennofen.mediaplayer.apis.core.volleyrequest;

import android.os.SystemClock;

import com.android.volley.ClientError;
import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpResponse;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.util.Collections;
import java.util.List;

/**
 * Volley network that hands the answer of a FileRequest over as the open body stream instead of
 * reading it into memory, so a large file goes straight to disk. Other requests go through
 * BasicNetwork.
 */
public class InputStreamNetwork extends BasicNetwork {

    /**
     * Held here so that file requests can call the stack directly.
     */
    private final BaseHttpStack mStack;

    public InputStreamNetwork(BaseHttpStack httpStack) {
        super(httpStack);
        mStack = httpStack;
    }

    @Override
    public NetworkResponse performRequest(Request<?> request) throws VolleyError {
        if (!(request instanceof FileRequest)) {
            return super.performRequest(request);
        }

        // Taken before the first attempt, so the reported network time includes every retry.
        long requestStart = SystemClock.elapsedRealtime();
        while (true) {
            HttpResponse httpResponse;
            try {
                // No extra headers are added; only those the request itself gives are sent.
                httpResponse = mStack.executeRequest(request, Collections.emptyMap());
            } catch (SocketTimeoutException e) {
                // Retried as long as the retry policy allows, else thrown.
                request.getRetryPolicy().retry(new TimeoutError());
                continue;
            } catch (MalformedURLException e) {
                // A malformed URL fails the request at once, with no retry.
                throw new RuntimeException("Bad URL " + request.getUrl(), e);
            } catch (IOException e) {
                // Any other I/O failure is reported as no connection, also without retry.
                throw new NoConnectionError(e);
            }

            int statusCode = httpResponse.getStatusCode();
            List<Header> headers = httpResponse.getHeaders();
            long networkTimeMs = SystemClock.elapsedRealtime() - requestStart;
            InputStream content = httpResponse.getContent();

            // Any status outside 200 to 299 fails, 3xx included. For example, 304 or 503 throw
            // ServerError, while 404 throws ClientError.
            if (statusCode < 200 || statusCode > 299) {
                if (content != null) {
                    try {
                        // The body is closed here, since nothing will read it.
                        content.close();
                    } catch (IOException ignored) {
                    }
                }
                NetworkResponse networkResponse = new NetworkResponse(statusCode, new byte[0], false, networkTimeMs, headers);
                if (statusCode >= 400 && statusCode <= 499) {
                    throw new ClientError(networkResponse);
                }
                throw new ServerError(networkResponse);
            }

            // A missing body becomes an empty stream, so the reader always gets a non-null stream.
            return new InputStreamResponse(statusCode,
                    content != null ? content : new ByteArrayInputStream(new byte[0]),
                    networkTimeMs, headers);
        }
    }

    /**
     * Answer of a file: no data, the body is in the stream (closed by whoever reads it).
     */
    public static class InputStreamResponse extends NetworkResponse {

        private final InputStream inputStream;

        public InputStreamResponse(int statusCode, InputStream inputStream, long networkTimeMs, List<Header> allHeaders) {
            // Data is an empty array rather than null, so code that reads response.data sees zero
            // bytes.
            super(statusCode, new byte[0], false, networkTimeMs, allHeaders);
            this.inputStream = inputStream;
        }

        public InputStream getInputStream() {
            return inputStream;
        }
    }
}
