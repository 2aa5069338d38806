/*
 * Starts an update run by sending the device's local series and resource files to the server and
 * acting on its answer. The constructor marks the check-update step as running and fills the
 * request parameters. On code RC_OK, onSuccess deletes the resources and series the server names
 * and may start a resource download. It then either launches a CheckSeriesRequest over the series
 * to create and update or, when there are none, marks the series and media steps done and goes
 * straight to CheckRightsRequest. A failing code or a network error stores an error text, and no
 * further request is launched from this step.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import android.content.Context;

import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.RightsManager;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.EsperanceRequest;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessMediaAndRessource;

import java.util.ArrayList;

public class CheckUpdatesRequest extends EsperanceRequest implements IAccessMediaAndRessource
{
    private static final String TAG = "CheckUpdatesService";
    private static final String END_URL = "check/updates/";

    /**
     * The local series and resource lists are read when the request is built, not when it is sent,
     * and are posted under the keys s and f.
     */
    public CheckUpdatesRequest(final String uid, final Context context)
    {
        super("https://updates.example/" + END_URL, uid);
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_UPDATE, EUpdateStates.STATE_RUNNING, "");
        ArrayList<String> localSeries = getListMediasEncoded(getMediaFolderPath(context), new RightsManager(context).getRights());
        ArrayList<String> localRessources = getListRessourcesEncoded(getRessourceFolderPath(context));
        mParams.put("s", localSeries);
        mParams.put("f", localRessources);
    }

    @Override
    public void successCallBack(String response, final Context context)
    {
        int code = getCode(response);

        // Nothing is parsed on a failing code, so no file is deleted and no later step starts.
        if (code != RC_OK)
        {
            final String erreur = getCodeToString();
            saveLongError(context, R.string.pref_key_update_message_error_check_update, erreur, null);
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_UPDATE, EUpdateStates.STATE_ERROR, erreur);
            return;
        }

        onSuccess(gson.fromJson(response, CheckUpdatesResponse.class), context);
    }

    private void onSuccess(final CheckUpdatesResponse responseSuccess, final Context context)
    {
        final String message = context.getResources().getString(R.string.check_updates_success);
        boolean isDowloaderStarted = false;
        // Resource deletions run before the resource download is started, and both are skipped
        // when the answer has no resource block.
        if (responseSuccess.getResources() != null)
        {
            deleteRessources(responseSuccess.getResources().getDeleteEndPathFiles(), context);
            isDowloaderStarted = downloadRessources(responseSuccess.getResources(), context);
        }
        // Whole series named for deletion are removed from local media before any series check
        // begins.
        if (responseSuccess.getSeriesToDelete() != null && !responseSuccess.getSeriesToDelete().isEmpty())
            deleteMedias(responseSuccess.getSeriesToDelete(), context);

        // Created series come before updated ones. For example, create [A] and update [B, C] give
        // [A, B, C], so A is checked first and the progress total is 3.
        final ArrayList<String> checkSeriesList = new ArrayList<>();
        if (responseSuccess.getSeriesToCreate() != null && !responseSuccess.getSeriesToCreate().isEmpty())
            checkSeriesList.addAll(responseSuccess.getSeriesToCreate());
        if (responseSuccess.getSeriesToUpdate() != null && !responseSuccess.getSeriesToUpdate().isEmpty())
            checkSeriesList.addAll(responseSuccess.getSeriesToUpdate());


        if (! checkSeriesList.isEmpty())
        {
            // The list is handed over, not copied, and CheckSeriesRequest removes names from it as
            // it works.
            final CheckSeriesRequest checkSeriesRequest = new CheckSeriesRequest(mUid, checkSeriesList, context);
            ApiInterface.launchRequest(checkSeriesRequest, context);
        }
        else
        {
            // With no series to check, the series and media steps are closed here. The 0_0 detail
            // is the value that CheckSeriesRequest.getDetailMessage shows as up to date, and the
            // rights check runs with a clean flag.
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_SERIES, EUpdateStates.STATE_CHECKED, "0_0");
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_DL_MEDIAS, EUpdateStates.STATE_CHECKED,"0_0_0");
            final CheckRightsRequest checkRightsRequest = new CheckRightsRequest(mUid, new ArrayList<>(new RightsManager(context).getRights()), true);
            ApiInterface.launchRequest(checkRightsRequest, context);
        }

        // This step is marked checked whichever branch ran above, since its own work ends here.
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_UPDATE, EUpdateStates.STATE_CHECKED, message);


        // When no resource download was started, that step is closed here, because no downloader
        // will report on it.
        if (!isDowloaderStarted)
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_DL_RESSOURCES, EUpdateStates.STATE_CHECKED, "0_0_0");

    }

    @Override
    public void errorCallBack(final VolleyError error, final Context context)
    {
        // The Volley message is stored as the detail of the error; no series or rights check
        // follows.
        final String message = context.getString(R.string.check_updates_error);
        saveLongError(context, R.string.pref_key_update_message_error_check_update, message, error.getMessage());
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_UPDATE, EUpdateStates.STATE_ERROR, message);
    }

    /**
     * The parsed server answer. Any field missing from the JSON stays null, which onSuccess checks
     * before using each list.
     */
    public static class CheckUpdatesResponse
    {
        @Expose
        @SerializedName("r")
        private Resource resources;

        @Expose
        @SerializedName("n")
        private ArrayList<String> seriesToCreate;

        @Expose
        @SerializedName("o")
        private ArrayList<String> seriesToDelete;

        @Expose
        @SerializedName("u")
        private ArrayList<String> seriesToUpdate;

        public Resource getResources()
        {
            return resources;
        }

        public ArrayList<String> getSeriesToCreate()
        {
            return seriesToCreate;
        }

        public ArrayList<String> getSeriesToDelete()
        {
            return seriesToDelete;
        }

        public ArrayList<String> getSeriesToUpdate()
        {
            return seriesToUpdate;
        }

        @Override
        public String toString()
        {
            final StringBuilder stringBuilder = new StringBuilder("CheckUpdatesSuccess { \n");
            stringBuilder.append("resources=\n");

            if (resources != null)
                stringBuilder.append(resources.toString()).append("\n");

            if (seriesToCreate != null)
            {
                stringBuilder.append("seriesToCreate=\n");
                for (final String s : seriesToCreate)
                    stringBuilder.append(s).append("\n");
            }

            if (seriesToDelete != null)
            {
                stringBuilder.append("seriesToDelete=\n");
                for (final String s : seriesToDelete)
                    stringBuilder.append(s).append("\n");
            }

            if (seriesToUpdate != null)
            {
                stringBuilder.append("seriesToUpdate=\n");
                for (final String s : seriesToUpdate)
                    stringBuilder.append(s).append("\n");
            }

            return stringBuilder.append('}').toString();
        }
    }

    /**
     * Resource changes from the server: end paths of files to delete and end paths of files to
     * fetch, with baseUrl passed alongside the fetch list to the download request.
     */
    public static class Resource
    {
        @Expose
        @SerializedName("u")
        private String baseUrl;

        @Expose
        @SerializedName("d")
        private ArrayList<String> deleteEndPathFiles;

        @Expose
        @SerializedName("f")
        private ArrayList<String> fetchEndPathFiles;

        public String getBaseUrl()
        {
            return baseUrl;
        }

        public ArrayList<String> getDeleteEndPathFiles()
        {
            return deleteEndPathFiles;
        }

        public ArrayList<String> getFetchEndPathFiles()
        {
            return fetchEndPathFiles;
        }

        @Override
        public String toString()
        {
            final StringBuilder stringBuilder = new StringBuilder("Resource { \n");

            stringBuilder.append("baseUrl=\n").append(baseUrl).append("\n");

            if (deleteEndPathFiles != null)
            {
                stringBuilder.append("deleteEndPathFiles=\n");
                for (final String s : deleteEndPathFiles)
                    stringBuilder.append(s).append("\n");
            }

            if (fetchEndPathFiles != null)
            {
                stringBuilder.append("fetchEndPathFiles=\n");
                for (final String s : fetchEndPathFiles)
                    stringBuilder.append(s).append("\n");
            }

            return stringBuilder.append("}\n").toString();
        }
    }

    /**
     * Starts a DownloadRessoucesRequest only when there is a base URL and a non-empty fetch list,
     * and returns whether it did. onSuccess uses that result to decide whether to close the
     * resource-download step itself.
     */
    private boolean downloadRessources(final Resource resource, final Context context)
    {
        if (resource != null && resource.getBaseUrl() != null && resource.getFetchEndPathFiles() != null && !resource.getFetchEndPathFiles().isEmpty())
        {
            final DownloadRessoucesRequest downloadRessoucesRequest = new DownloadRessoucesRequest(resource.getBaseUrl(), resource.getFetchEndPathFiles(), context);
            ApiInterface.launchRequest(downloadRessoucesRequest, context);
            return true;
        }
        return false;
    }
}
