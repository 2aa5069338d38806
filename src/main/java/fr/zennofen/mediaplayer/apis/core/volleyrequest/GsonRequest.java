package fr.zennofen.mediaplayer.apis.core.volleyrequest;

import java.util.Map;

/**
 * POST of the parameters as a JSON object. The answer is handed back as its raw text; the
 * subclasses read it with gson.
 */
public abstract class GsonRequest extends GsonObjectRequest<Map<String, Object>> {

    protected final Map<String, Object> mParams;

    public GsonRequest(String url, Map<String, Object> params) {
        super(url, params);
        mParams = params;
    }
}
