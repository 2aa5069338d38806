/*
 * Checks each new or changed series, one at a time, for the media files that must be fetched or
 * removed, then hands off to the next update step. A single request object is reused: after each
 * response, launchNextCheckSeries pops the next name from mNextSeries, rewrites the parameters and
 * relaunches itself. Success responses that have files to fetch accumulate in
 * listCheckSeriesResponses. When no names remain, it launches a DownloadMediasRequest if anything
 * needs fetching, or a CheckRightsRequest otherwise, and passes along whether every series was
 * checked cleanly. Progress goes to UpdaterService as a checked_total detail, which
 * getDetailMessage turns into display text.
 */
package fr.zennofen.mediaplayer.apis.modules.update;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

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

public class CheckSeriesRequest extends EsperanceRequest implements IAccessMediaAndRessource
{
    private static final String TAG = "CheckSeriesService";
    private static final String END_URL = "check/series/";
    /**
     * mNextSeries is the caller's list itself, not a copy, and is consumed from the front. The
     * other two lists collect series names for the final report.
     */
    private final ArrayList<String> mNextSeries, mListOutOfSubscription = new ArrayList<>(), mListError = new ArrayList<>();
    private final ArrayList<CheckSeriesResponse> listCheckSeriesResponses = new ArrayList<>();
    private String mSerieName;
    private final String mBaseMediaPath;
    private final int mNbTotalSeries;
    /**
     * Counts every answered series, whether it succeeded or failed; getDetail pairs it with
     * mNbTotalSeries.
     */
    private int mNbVerifierSeries;

    /**
     * nextSeries must hold at least one name, because the first one is read at once. That name is
     * removed from the list and checked first, so afterwards the list holds only the series still
     * pending.
     */
    public CheckSeriesRequest(final String uid, final ArrayList<String> nextSeries, final Context context)
    {
        super("https://updates.example/" + END_URL, uid);
        this.mSerieName = nextSeries.get(0);
        this.mNbTotalSeries = nextSeries.size();
        this.mNbVerifierSeries = 0;

        mBaseMediaPath = getMediaFolderPath(context);
        updateParams(mSerieName);
        nextSeries.remove(0);
        this.mNextSeries = nextSeries;
    }

    @Override
    public void successCallBack(String response, final Context context)
    {
        // -6: the serie is out of subscription
        if (getCode(response) == -6)
        {
            // Out of subscription does not break the chain: the series is recorded and the next
            // one is checked as usual.
            addOutOfSubscription(mSerieName);
            launchNextCheckSeries(context, null, true);
            return;
        }

        // Any other code except 1 stops the whole chain, so no further series, download or rights
        // request is launched. A network error, by contrast, moves on to the next series.
        if (mCodeReponse != 1)
        {
            final String message = getCodeToString();
            saveLongError(context, R.string.pref_key_update_message_error_check_series, message, null);
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_SERIES, EUpdateStates.STATE_ERROR, message);
            return;
        }

        final CheckSeriesResponse res = gson.fromJson(response, CheckSeriesResponse.class);
        // Local files that the server lists for deletion are removed before moving on, whether or
        // not anything remains to download.
        deleteFilesOfSeries(mBaseMediaPath, mSerieName, res.getFilesNameToDelete());
        launchNextCheckSeries(context, res, true);
    }

    @Override
    public void errorCallBack(VolleyError error, final Context context)
    {
        // A network failure is recorded for this series only; the remaining series are still
        // checked.
        launchNextCheckSeries(context, null, false);
    }

    private void launchNextCheckSeries(final Context context, final CheckSeriesResponse checkSeriesResponse, final boolean isSuccess)
    {
        if (!isSuccess)
            mListError.add(mSerieName);

        mNbVerifierSeries++;
        // Starts true and, while series remain, stays true to mean "more to check". On the last
        // series it first holds whether every series was clean, then is reset to false so the
        // state logic below reports a final state.
        boolean isCorrectlyCompleted = true;

        if ((checkSeriesResponse != null) && checkSeriesResponse.hasFileToDownload())
            listCheckSeriesResponses.add(checkSeriesResponse);

        if (! mNextSeries.isEmpty())
        {
            mSerieName = mNextSeries.get(0);
            updateParams(mSerieName);
            mNextSeries.remove(0);
            ApiInterface.launchRequest(this, context);
        }
        else
        {
            // The run is clean only when no series was out of subscription and none failed;
            // DownloadMediasRequest receives the negation.
            isCorrectlyCompleted = mListOutOfSubscription.isEmpty() && mListError.isEmpty();
            if (!listCheckSeriesResponses.isEmpty())
            {
                ApiInterface.launchRequest(new DownloadMediasRequest(listCheckSeriesResponses, ! isCorrectlyCompleted, context), context);
            }
            else
            {
                // With nothing to download, the chain goes straight to the rights check and passes
                // a copy of the current rights.
                ApiInterface.launchRequest(new CheckRightsRequest(mUid, new ArrayList<>(new RightsManager(context).getRights()), isCorrectlyCompleted), context);

            }

            if ( ! isCorrectlyCompleted)
                saveLongErrorOutOfSubscription(context);

            isCorrectlyCompleted = false;
        }


        // Example with 3 series and no failures: the first two calls report RUNNING with details
        // 1_3 and 2_3, and the third reports CHECKED with 3_3. Any failed series makes the final
        // state ERROR, even if other series were out of subscription.
        EUpdateStates updateStates;
        if (isCorrectlyCompleted) // more series to check
            updateStates = EUpdateStates.STATE_RUNNING;
        else if (!mListError.isEmpty()) // error API
            updateStates = EUpdateStates.STATE_ERROR;
        else if (!mListOutOfSubscription.isEmpty()) // out of subscription
            updateStates = EUpdateStates.STATE_WARNING;
        else // all series checked
            updateStates = EUpdateStates.STATE_CHECKED;

        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_SERIES, updateStates, getDetail());
        // While no response has files to fetch, the media-download step is also updated here with
        // the detail -1_-1_-1, with ERROR lowered to WARNING. This also happens on intermediate
        // calls, where the state passed is RUNNING.
        if(listCheckSeriesResponses.isEmpty()){
            if (updateStates == EUpdateStates.STATE_ERROR)
                updateStates = EUpdateStates.STATE_WARNING;
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_DL_MEDIAS,updateStates, "-1_-1_-1");
        }

    }

    private void updateParams(final String serieName)
    {
        mParams.put("n", serieName);
        mParams.put("f", getFilesOfSeriesWithSizeBytes(mBaseMediaPath, serieName));
    }

    // Records the serie and flags the current update as out of subscription
    private void addOutOfSubscription(final String s)
    {
        mListOutOfSubscription.add(s);

        // The shared update state may be absent, so the flag is set only when one exists.
        final UpdateStates updateStates = UpdaterService.getUpdateStates(null);

        if(updateStates != null)
            updateStates.setIsOutOfSubscriptionTrue();

    }

    private String getDetail()
    {
        return "" + mNbVerifierSeries + "_" + mNbTotalSeries;
    }

    private String getDetailOutOfSubscription()
    {
        final StringBuilder str = new StringBuilder();
        for (final String s : mListOutOfSubscription)
            str.append(s).append("\n");
        return str.toString();
    }

    private String getDetailError()
    {
        final StringBuilder str = new StringBuilder();
        for (final String s : mListError)
            str.append(s).append("\n");
        return str.toString();
    }

    /**
     * Turns a detail such as 2_5 into "2 / 5 séries vérifiées". The detail 0_0 gives the
     * up-to-date text, and any string that does not split into exactly two parts, such as 0_0_0,
     * gives a question-mark placeholder.
     */
    public static String getDetailMessage(final String detail)
    {
        if (detail.equals("0_0"))
            return "À jour.";

        final String[] split = detail.split("_");

        if (split.length != 2)
            return "? / ? séries vérifiées";

        return split[0] + " / " + split[1] + " séries vérifiées";

    }

    /**
     * Called only when the run was not clean, so at least one of the two lists is non-empty. The
     * text goes straight to the check-series preference and replaces any earlier message, with API
     * errors listed before out-of-subscription series.
     */
    private void saveLongErrorOutOfSubscription(final Context context)
    {
        String preferenceString = "";

        final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        if (! mListError.isEmpty())
            preferenceString +=  "Une erreur Api s'est produite sur les séries suivantes :\n" + "\n" + getDetailError() + "\n\n";

        if (! mListOutOfSubscription.isEmpty())
            preferenceString += context.getString(R.string.out_of_subscription) + "\n" + "\n" + getDetailOutOfSubscription();

        defaultPrefs.edit().putString(context.getString(R.string.pref_key_update_message_error_check_series), preferenceString).apply();
    }

    public static class CheckSeriesResponse
    {
        @Expose
        @SerializedName("f")
        private ArrayList<String> filesNameToDownload;

        @Expose
        @SerializedName("n")
        private String serieAsked;

        @Expose
        @SerializedName("u")
        private String baseUrl;

        @Expose
        @SerializedName("d")
        private ArrayList<String> filesNameToDelete;

        public ArrayList<String> getFilesNameToDownload()
        {
            return filesNameToDownload;
        }

        public String getSerieAsked()
        {
            return serieAsked;
        }

        public String getBaseUrl()
        {
            return baseUrl;
        }

        public ArrayList<String> getFilesNameToDelete()
        {
            return filesNameToDelete;
        }

        /**
         * A response counts for download only if it has a series name, a base URL and a non-empty
         * file list; launchNextCheckSeries drops the others.
         */
        public boolean hasFileToDownload()
        {
            return serieAsked != null && baseUrl != null && filesNameToDownload != null && !filesNameToDownload.isEmpty();
        }

        /**
         * Removes the head of the download list and does nothing when the list is null or empty.
         */
        public void removeFirstFileToDownLoad()
        {
            if (filesNameToDownload != null && !filesNameToDownload.isEmpty())
                filesNameToDownload.remove(0);
        }

        @Override
        public String toString()
        {
            return "CheckSeriesSuccess{" + "\n" +
                    "filesNameToDownload=" + filesNameToDownload + "\n" +
                    ", serieAsked='" + serieAsked  + "\n" +
                    ", baseUrl='" + baseUrl + "\n" +
                    '}';
        }
    }
}
