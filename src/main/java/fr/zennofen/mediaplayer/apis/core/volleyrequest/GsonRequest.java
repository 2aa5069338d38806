package fr.zennofen.mediaplayer.apis.core.volleyrequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * POST of the parameters as a JSON object. The answer is handed back as its raw text; the
 * subclasses read it with gson.
 */
public abstract class GsonRequest extends CallbackRequest<String> {

    protected final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    protected final Map<String, Object> mParams;

    public GsonRequest(String url, Map<String, Object> params) {
        super(Method.POST, url);
        mParams = params;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        return gson.toJson(mParams).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data, StandardCharsets.UTF_8);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
