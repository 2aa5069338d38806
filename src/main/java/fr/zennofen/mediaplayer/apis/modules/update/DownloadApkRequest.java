/*
 * Downloads an APK and writes the response stream into the app's APK directory, under the file
 * name chosen by the caller.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import android.content.Context;
import android.util.Log;

import com.android.volley.VolleyError;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.ApkInstaller;
import fr.zennofen.mediaplayer.apis.core.volleyrequest.FileRequest;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class DownloadApkRequest extends FileRequest implements IAccessFile {
    private static final String TAG = "DownloadApkService";
    /**
     * This is a bare file name, resolved against the APK directory when the body arrives.
     */
    private final String fileName;

    public DownloadApkRequest(String url, String fileName) {
        super(url);

        this.fileName = fileName;
    }

    @Override
    public void successCallBack(InputStream body, Context context) {
        String filePath = ApkInstaller.getPathFileDirectoryApk(context);
        File apk = new File(filePath, fileName);

        try {
            writeOutputStream(body, apk);
        } catch(SecurityException | IOException e) {
            // A partly written file is deleted so that no incomplete APK is left under the
            // expected name.
            if(apk.exists())
                apk.delete();
            Log.e(TAG, context.getString(R.string.download_apk_error), e);
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        // A network failure is only logged; this request reports no update state.
        Log.e(TAG, context.getString(R.string.download_apk_error));
    }
}
