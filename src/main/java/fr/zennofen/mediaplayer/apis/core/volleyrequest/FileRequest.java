package fr.zennofen.mediaplayer.apis.core.volleyrequest;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * GET of a file. The answer is handed back as an InputStream on the body (see InputStreamNetwork),
 * which the subclass writes to its file with writeOutputStream.
 */
public abstract class FileRequest extends CallbackRequest<InputStream> {

    private static final String KEY_FILE_NAME = "filename";

    /**
     * Holds the name of the file asked ("filename"), reported when its download fails.
     */
    protected final Map<String, String> mParams = new HashMap<>();

    public FileRequest(String url) {
        super(Method.GET, url);
    }

    public void setFileNameParam(String fileName) {
        mParams.put(KEY_FILE_NAME, fileName);
    }

    @Override
    protected Response<InputStream> parseNetworkResponse(NetworkResponse response) {
        InputStream body;
        if (response instanceof InputStreamNetwork.InputStreamResponse) {
            body = ((InputStreamNetwork.InputStreamResponse) response).getInputStream();
        } else {
            body = new ByteArrayInputStream(response.data != null ? response.data : new byte[0]);
        }
        return Response.success(body, null);
    }

    /**
     * Copies the body into the file (replaced if present) and closes both.
     */
    protected void writeOutputStream(InputStream body, File file) throws IOException {
        try (InputStream in = body; OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        }
    }
}
