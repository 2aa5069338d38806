/*
 * Downloads every media file listed by a batch of series checks, one file at a time, and reuses a
 * single request object for all of them. The constructor takes the first pending file and removes
 * it from the shared list. Each success or error callback counts the result, loads the next
 * pending file into the same object and relaunches it. When the list is empty, it starts a
 * CheckRightsRequest and saves an error summary if needed. After every file it reports progress
 * for the media download step as a success_errors_total detail string.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.volleyrequest.FileRequest;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;
import fr.zennofen.mediaplayer.util.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class DownloadMediasRequest extends FileRequest implements IAccessFile {
    private String mUrl;
    private String mBaseUrl;
    private String mEndSeriePath;
    private int mNbFilesDownloadedSuccess;
    private final int mNbFilesToDownload;

    private final ArrayList<String> mListDownloadError = new ArrayList<>();
    /**
     * This is the caller's own list, shrunk as files are taken. A series is dropped once its file
     * list is empty.
     */
    private final ArrayList<CheckSeriesRequest.CheckSeriesResponse> mNextCheckSeriesResponses;
    private final String mBaseMediaPath;
    /**
     * Set when the earlier series check failed. It turns a clean finish into a warning and is
     * passed on to CheckRightsRequest.
     */
    private final boolean mHasErrorCheckSeries;

    public DownloadMediasRequest(ArrayList<CheckSeriesRequest.CheckSeriesResponse> checkSeries, boolean hasErrorCheckSeries, Context context) {
        super(null);
        mHasErrorCheckSeries = hasErrorCheckSeries;

        // The list and the first series' file list must be non-empty, or get(0) throws.
        CheckSeriesRequest.CheckSeriesResponse firstCheckSeries = checkSeries.get(0);

        mUrl = firstCheckSeries.getBaseUrl() + firstCheckSeries.getFilesNameToDownload().get(0);
        setFileNameParam(firstCheckSeries.getFilesNameToDownload().get(0));
        mBaseMediaPath = getMediaFolderPath(context);
        mEndSeriePath = firstCheckSeries.getSerieAsked().replace("_", File.separator) + File.separator;
        mBaseUrl = firstCheckSeries.getBaseUrl();
        mNbFilesDownloadedSuccess = 0;

        // Example: two series with 3 and 2 files give 5. The count is taken before the first file
        // is removed, so it includes the file being fetched now.
        int nbFilesToDownLoad = 0;
        for(CheckSeriesRequest.CheckSeriesResponse c : checkSeries)
            nbFilesToDownLoad += c.getFilesNameToDownload().size();
        mNbFilesToDownload = nbFilesToDownLoad;

        firstCheckSeries.removeFirstFileToDownLoad();
        if(firstCheckSeries.getFilesNameToDownload().isEmpty())
            checkSeries.remove(0);
        mNextCheckSeriesResponses = checkSeries;
    }

    @Override
    public void successCallBack(InputStream body, Context context) {
        try {
            String destination = mBaseMediaPath;

            if(!mBaseMediaPath.endsWith(File.separator))
                destination += File.separator;

            destination += mEndSeriePath;

            // The target path is the media folder, a separator if missing, the series name with
            // underscores turned into folders, then the URL minus its base. With series a_b and
            // file x.mp4, the file lands at <media>/a/b/x.mp4.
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
            // The failed file is recorded by the filename parameter still set for the request that
            // just finished.
            String fileName = mParams.get("filename");
            mListDownloadError.add(fileName);
        }
        if(!mNextCheckSeriesResponses.isEmpty()) {
            hasNext = true;
            CheckSeriesRequest.CheckSeriesResponse firstCheckSeries = mNextCheckSeriesResponses.get(0);
            setFileNameParam(firstCheckSeries.getFilesNameToDownload().get(0));
            mBaseUrl = firstCheckSeries.getBaseUrl();
            mUrl = firstCheckSeries.getBaseUrl() + firstCheckSeries.getFilesNameToDownload().get(0);
            mEndSeriePath = firstCheckSeries.getSerieAsked().replace("_", File.separator) + File.separator;

            firstCheckSeries.removeFirstFileToDownLoad();
            if(firstCheckSeries.getFilesNameToDownload().isEmpty())
                mNextCheckSeriesResponses.remove(0);

            // The same object is relaunched, with its fields now pointing at the next file.
            ApiInterface.launchRequest(this, context);
        }
        else {
            RightsManager rightsManager = new RightsManager(context);
            // The last flag is true only when every file downloaded and the series check
            // succeeded.
            CheckRightsRequest checkRightsRequest = new CheckRightsRequest(Utils.getAndroidId(context.getContentResolver()), new ArrayList<>(rightsManager.getRights()), mListDownloadError.isEmpty() && !mHasErrorCheckSeries);
            ApiInterface.launchRequest(checkRightsRequest, context);
            if(!mListDownloadError.isEmpty() || mHasErrorCheckSeries)
                saveLongErrorDlMedia(context);
        }

        // While files remain the state is STATE_RUNNING. At the end, any failed download gives
        // STATE_ERROR, a series-check error alone gives STATE_WARNING, and otherwise the state is
        // STATE_CHECKED.
        EUpdateStates newState = hasNext ? EUpdateStates.STATE_RUNNING : (
                !mListDownloadError.isEmpty() ? EUpdateStates.STATE_ERROR : (
                        mHasErrorCheckSeries ? EUpdateStates.STATE_WARNING : EUpdateStates.STATE_CHECKED
                )
        );
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_DL_MEDIAS, newState, getDetail());
    }

    private String getDetail() {
        // Example: 4 downloaded, 1 failed and 5 expected give 4_1_5.
        return mNbFilesDownloadedSuccess + "_" + mListDownloadError.size() + "_" + mNbFilesToDownload;
    }

    public static String getDetailMessage(String detail) {
        // -1_-1_-1 maps to the series-check error message, and 0_0_0 means there was nothing to
        // download.
        if(detail.equals("-1_-1_-1"))
            return "Une erreur s'est produite au contrôle des séries.";

        if(detail.equals("0_0_0"))
            return "À jour.";

        String[] detailParts = detail.split("_");
        // A well-formed detail gives downloaded / total, with the error count added only when it
        // is non-zero. Anything else shows question marks.
        if(detailParts.length == 3) {
            if(detailParts[1].equals("0"))
                return detailParts[0] + " / " + detailParts[2] + " média(s) téléchargé(s)";
            return detailParts[0] + " / " + detailParts[2] + " média(s) téléchargé(s)\n" + detailParts[1] + " erreur(s) de téléchargement";
        }
        else
            return "? / ? média(s) téléchargé(s)";
    }

    private void saveLongErrorDlMedia(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String error = "";

        // Series-check and download errors are combined into one message, followed by the failed
        // file names, one per line.
        if(mHasErrorCheckSeries)
            error += "Une erreur s'est produite lors du contrôle des séries.\n\n";

        if(!mListDownloadError.isEmpty())
            error += "Les fichiers suivants n'ont pu être téléchargés :\n\n" + getDetailError();


        prefs.edit()
                .putString(context.getString(R.string.pref_key_update_message_error_dl_media), error)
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
        // Only spaces are escaped in the URL; every other character is sent as built.
        return mUrl.replace(" ", "%20");
    }
}
