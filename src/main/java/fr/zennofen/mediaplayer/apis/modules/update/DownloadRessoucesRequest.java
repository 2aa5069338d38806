/*
 * Downloads a list of resource files that share one base URL, one at a time, into the resource
 * folder, and reuses one request object for all of them. The constructor takes the first relative
 * path and removes it from the caller's list. Each callback counts the result, loads the next path
 * and relaunches itself. When no paths remain, failed file names are saved to preferences and no
 * further request is started. After each file it reports progress for the resources step as a
 * success_errors_total string.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.volleyrequest.FileRequest;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DownloadRessoucesRequest extends FileRequest implements IAccessFile {
    private String mUrl;
    private int mNbFilesDownloadedSuccess;
    private final int mNbFilesToDownload;

    private final String mBaseUrl;
    private final ArrayList<String> mListDownloadError;
    private final ArrayList<String> mNextEndsUrl;
    private final String mBaseMediaPath;

    public DownloadRessoucesRequest(String baseUrl, ArrayList<String> endsUrl, Context context) {
        super(null);
        // endsUrl must be non-empty. Its size is read as the total before the first entry is
        // removed, so 3 paths give a total of 3.
        mUrl = baseUrl + endsUrl.get(0);
        setFileNameParam(endsUrl.get(0));
        mListDownloadError = new ArrayList<>();
        mBaseMediaPath = getRessourceFolderPath(context);
        mNbFilesToDownload = endsUrl.size();

        mBaseUrl = baseUrl;
        endsUrl.remove(0);
        // The caller's list is kept and emptied as the downloads proceed.
        mNextEndsUrl = endsUrl;
    }

    @Override
    public void successCallBack(InputStream body, Context context) {
        try {
            String destination = mBaseMediaPath;

            if(!mBaseMediaPath.endsWith(File.separator))
                destination += File.separator;

            // The path is the resource folder, a separator if missing, then the URL minus its
            // base. A base followed by img/a.png is written to <folder>/img/a.png.
            String filePath = destination + mUrl.replace(mBaseUrl, "");

            File media = new File(filePath);
            if(!media.getParentFile().exists())
                media.getParentFile().mkdirs();

            writeOutputStream(body, media);
            launchNextDownload(true, context);
        } catch(SecurityException | NullPointerException | IOException e) {
            launchNextDownload(false, context);
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        launchNextDownload(false, context);
    }

    private void launchNextDownload(boolean isSuccess, Context context) {
        boolean hasNext = false;

        if(isSuccess)
            mNbFilesDownloadedSuccess++;
        else {
            String fileName = mParams.get("filename");
            mListDownloadError.add(fileName);
        }
        if(!mNextEndsUrl.isEmpty()) {
            hasNext = true;
            setFileNameParam(mNextEndsUrl.get(0));
            mUrl = mBaseUrl + mNextEndsUrl.get(0);
            // The entry is removed only after it has been copied into the URL and the filename
            // parameter.
            mNextEndsUrl.remove(0);

            ApiInterface.launchRequest(this, context);
        }
        else {
            if(!mListDownloadError.isEmpty())
                saveLongErrorDlRessources(context);
        }

        // Unlike media downloads, failed resources give STATE_WARNING rather than STATE_ERROR.
        EUpdateStates newState = hasNext ? EUpdateStates.STATE_RUNNING : (
                !mListDownloadError.isEmpty() ? EUpdateStates.STATE_WARNING : EUpdateStates.STATE_CHECKED
        );
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_DL_RESSOURCES, newState, getDetail());
    }

    private String getDetail() {
        return mNbFilesDownloadedSuccess + "_" + mListDownloadError.size() + "_" + mNbFilesToDownload;
    }

    public static String getDetailMessage(String detail) {
        // 0_0_0 means nothing to download. Any other well-formed detail shows downloaded / total,
        // plus the error count when it is non-zero.
        if(detail.equals("0_0_0"))
            return "À jour.";

        String[] detailParts = detail.split("_");
        if(detailParts.length == 3) {
            if(detailParts[1].equals("0"))
                return detailParts[0] + " / " + detailParts[2] + " ressource(s) téléchargée(s)";
            return detailParts[0] + " / " + detailParts[2] + " ressource(s) téléchargée(s)\n" + detailParts[1] + " erreur(s) de téléchargement";
        }
        else
            return "? / ? ressource(s) téléchargée(s)";
    }

    private void saveLongErrorDlRessources(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String error = "Les fichiers suivants n'ont pu être téléchargés :\n\n" + getDetailError();

        prefs.edit()
                .putString(context.getString(R.string.pref_key_update_message_error_dl_ressources), error)
                .apply();
    }

    private String getDetailError() {
        StringBuilder str = new StringBuilder();

        for(String fileName : this.mListDownloadError) {
            str.append(fileName);
            str.append("\n");
        }

        return str.toString();
    }

    @Override
    public String getUrl() {
        // Only spaces are escaped before the request is sent.
        return mUrl.replace(" ", "%20");
    }
}
