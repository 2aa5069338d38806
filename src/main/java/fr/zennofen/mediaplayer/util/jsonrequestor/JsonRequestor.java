/*
 * Sends one HTTP request in the background and parses the response body as a JSONObject. The first
 * execute argument is the URL. Further arguments are name/value pairs, and together with any
 * Bundle added by addParams they make the request a form-encoded POST; otherwise a GET is sent.
 * The request line, headers and body, and the response status, headers and body, are each appended
 * to log.txt in the trace folder and also logged. The result is null on encoding errors, non-200
 * status, timeouts, I/O or JSON failures, and an empty JSONObject for an empty body.
 */
package fr.zennofen.mediaplayer.util.jsonrequestor;

import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonRequestor extends AsyncTask<String, Void, JSONObject> {

    private static final String TAG = "JsonRequestor";

    /**
     * The platform's http.agent property becomes the User-Agent of every client created in
     * doInBackground.
     */
    private static final String USER_AGENT = System.getProperty("http.agent");

    /**
     * Read only inside doInBackground, so addParams must be called before execute; putAll replaces
     * earlier values stored under the same key.
     */
    private Bundle mParams = new Bundle();

    /** The app's private folder for the trace file. */
    private final File mTraceFolder;

    public JsonRequestor(File traceFolder) {
        mTraceFolder = traceFolder;
    }

    public void addParams(Bundle params) {
        mParams.putAll(params);
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        HttpClient client = AndroidHttpClient.newInstance(USER_AGENT);

        String url = params[0];

        HttpRequestBase request;
        if (!mParams.isEmpty() || params.length > 1) {
            request = new HttpPost(url);

            UrlEncodedFormEntity entity = null;
            try {
                List<NameValuePair> keyValuePairs = new ArrayList<NameValuePair>();

                // Extra arguments are read as pairs: execute(url, "a", "1", "b", "2") sends
                // a=1&b=2.
                for (int i = 1; i < params.length; i += 2) {
                    keyValuePairs.add(new BasicNameValuePair(params[i],
                            params[i + 1]));
                }

                for (String key : mParams.keySet()) {
                    Object value = mParams.get(key);
                    // A List value is sent as the same key repeated, e.g. key "id" with [3, 4]
                    // gives id=3&id=4; other values use toString.
                    if (value instanceof List<?>) {
                        for (Object val : (List<?>) value) {
                            keyValuePairs.add(new BasicNameValuePair(key, val
                                    .toString()));
                        }
                    } else {
                        keyValuePairs.add(new BasicNameValuePair(key, value
                                .toString()));
                    }
                }

                entity = new UrlEncodedFormEntity(keyValuePairs);

            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Encoding error while retrieving object", e);
                return null;
            }

            ((HttpPost) request).setEntity(entity);

            // Headers are captured before the gzip header is added further down, so the trace
            // omits Accept-Encoding.
            Header[] headers = request.getAllHeaders();
            appendToTrace("->" + request.getURI().toString());

			Log.e(TAG, "request.getURI().toString() : " + request.getURI().toString());

			for (Header header : headers) {
                appendToTrace(header.getName() + ": " + header.getValue());
				Log.e(TAG, "request header.toString() : "+header.getName() + ": " + header.getValue());
			}
            appendToTrace("\r\n");


            String body = null;
            try {
                // The form entity is read back as text only for the trace; it is repeatable, so it
                // can still be sent afterwards.
                body = EntityUtils.toString(entity);
            } catch (ParseException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            appendToTrace(body);
            appendToTrace("\r\n");

        } else {
            request = new HttpGet(url);

            Header[] headers = request.getAllHeaders();
            appendToTrace("->" + request.getURI().toString());
            for (Header header : headers) {
                appendToTrace(header.getName() + ": " + header.getValue());
            }
            appendToTrace("\r\n");

        }

        // Requests a gzip response, which is why the body is later read through
        // getUngzippedContent.
        AndroidHttpClient.modifyRequestToAcceptGzipResponse(request);


        // Sets only the 15000 ms connection timeout; no limit is set on waiting for data once
        // connected.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 15000); // Timeout Limit


        JSONObject json = null;


        try {
            HttpResponse response = client.execute(request);

            int statusCode = response.getStatusLine().getStatusCode();

            // Any status other than 200, including other 2xx codes, returns null after tracing the
            // code.
            if (statusCode != HttpStatus.SC_OK) {
                appendToTrace("sc:" + statusCode + "\r\n");
                Log.w(TAG, "Error " + statusCode + " while retrieving object");
                return null;
            }

            Header[] headers = response.getAllHeaders();
            appendToTrace("<-" + response.toString());
            for (Header header : headers) {
                appendToTrace(header.getName() + ": " + header.getValue());
            }
            appendToTrace("\r\n");

            InputStream is = null;
            BufferedReader reader = null;
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                try {
                    is = AndroidHttpClient.getUngzippedContent(entity);
                    // Lines are joined without separators; JSON parsing tolerates the lost line
                    // breaks outside string values.
                    reader = new BufferedReader(new InputStreamReader(is), 3072);
                    StringBuilder sb = new StringBuilder();
                    String line = reader.readLine();
                    while (line != null) {
                        sb.append(line);
                        line = reader.readLine();
                    }
                    String result = sb.toString();
                    appendToTrace(result);
                    appendToTrace("\r\n");

                    // An empty body becomes an empty object so callers can tell it apart from the
                    // null that signals failure.
                    if (result.length() == 0) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(result);
                    }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    // Consuming the entity releases the connection even when reading or parsing
                    // threw.
                    entity.consumeContent();
                }
            }

        } catch (ConnectTimeoutException e1) {
            // Aborting releases the connection held by the failed request before returning null.
            request.abort();

            Log.w(TAG, "Connect timeout");
            return null;

        } catch (IOException e) {
            request.abort();
            Log.w(TAG, "I/O error while retrieving object: "
                    + e.getClass().getName());
            return null;

        } catch (JSONException e) {
            request.abort();

            Log.w(TAG, "Error while converting to JSON object", e);
            return null;
        } finally {
            // The client is always an AndroidHttpClient, so it is closed on every path, including
            // the early returns.
            if (client instanceof AndroidHttpClient) {
                ((AndroidHttpClient) client).close();
            }
        }

        return json;
    }


    /**
     * Opens, appends to and closes log.txt on each call, so the file accumulates every traced line
     * across requests; the bytes use the platform default charset.
     */
    void appendToTrace(String data) {
        // The trace holds whole requests: it stays in the app's private folder.
        File path = mTraceFolder;
        // A fixed file name means all instances sharing a trace folder write to the same log.
        File file = new File(path, "log.txt");
        try {
            // Make sure the directory exists.
            path.mkdirs();
            // Append the data to the log file.
            try (OutputStream os = new FileOutputStream(file, true)) {
                os.write(data.getBytes());
            }

            Log.e(TAG, data);

        } catch (IOException e) {
            // Unable to write the file.
            Log.w("ExternalStorage", "Error writing " + file, e);
        }
    }
}
