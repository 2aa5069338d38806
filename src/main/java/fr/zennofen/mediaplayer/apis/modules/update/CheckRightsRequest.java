/*
 * Asks the update server which playback rights the device should gain or lose, applies the answer
 * locally and closes the rights step of an update run. The constructor sends the current rights
 * list. On a response with code 1, successCallBack parses it into CheckRightsResponse, and
 * onSuccess hands the additions and deletions to a RightsManager before reporting the step state
 * through UpdaterService and a broadcast. Any other code, or a network failure, stores an error
 * text and marks the step as failed. The isCorrectlyCompleted flag carries the outcome of earlier
 * update steps, so a rights check that succeeds still ends as a warning when they did not.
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
import fr.zennofen.mediaplayer.apis.modules.config.TokenRequest;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CheckRightsRequest extends EsperanceRequest
{
    private static final String TAG = "CheckRightsService";
    private static final String END_URL = "check/rights/";

    public final static String ACTION_INTENT_CHECK_RIGHTS = "ACTION_INTENT_CHECK_RIGHTS";

    /**
     * True when the earlier steps of this run finished cleanly: CheckUpdatesRequest passes true
     * and CheckSeriesRequest passes its own result. It chooses between the checked and warning end
     * states in onSuccess.
     */
    private final boolean isCorrectlyCompleted;

    public CheckRightsRequest(final String uid, final List<?> rightsList, final boolean isCorrectlyCompleted )
    {
        super("http://updates.example/" + END_URL, uid);
        mParams.put("r", rightsList);
        this.isCorrectlyCompleted = isCorrectlyCompleted;
    }

    @Override
    public void successCallBack(String response, final Context context)
    {
        int code = getCode(response);

        // Any code other than 1 ends the rights step here, so nothing is parsed and no right is
        // added or removed.
        if (code != 1)
        {
            final String message = getCodeToString();
            saveLongError(context, R.string.pref_key_update_message_error_check_rights, message, null);
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_RIGHTS, EUpdateStates.STATE_ERROR, message);
            return;
        }

        onSuccess(context, gson.fromJson(response, CheckRightsResponse.class));

    }

    @Override
    public void errorCallBack(VolleyError error, final Context context)
    {
        final String message = context.getString(R.string.check_rights_error);
        saveLongError(context, R.string.pref_key_update_message_error_check_rights, message, error.getMessage());
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_RIGHTS, EUpdateStates.STATE_ERROR, message);
    }

    private void onSuccess(final Context context, final CheckRightsResponse res)
    {
        final HashMap<String, String> mapRightsToAdd = res.getMapRightsToAdd();
        final ArrayList<String> listRightsToDelete = res.getRightsToDelete();
        EUpdateStates updateStates;

        // Either part of the answer may be absent, and getMapRightsToAdd also returns null for an
        // empty list. A response with no additions and no deletions therefore leaves the stored
        // rights untouched and never builds a RightsManager.
        if ((mapRightsToAdd != null) || (listRightsToDelete != null))
        {
            final RightsManager rightsManager = new RightsManager(context);

            if (mapRightsToAdd != null)
                rightsManager.addRightsMap(mapRightsToAdd);

            if (listRightsToDelete != null)
                rightsManager.deleteRightList(listRightsToDelete);
        }

        if (isCorrectlyCompleted)
        {
            updateStates = EUpdateStates.STATE_CHECKED;

            final SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);

            // This runs only when the is-config preference is set and the migration-complete
            // preference is not.
            if (defaultPrefs.getBoolean(context.getString(R.string.pref_key_is_config), false) && ! defaultPrefs.getBoolean(context.getString(R.string.pref_key_migration_complete), false))
            {
                // The flag is written before the TokenRequest is launched, so later runs skip the
                // token request even if this one fails.
                defaultPrefs.edit().putBoolean(context.getString(R.string.pref_key_migration_complete), true).apply();
                final TokenRequest tokenRequest = new TokenRequest();
                ApiInterface.launchRequest(tokenRequest, context);
            }
        }
        else
        {
            updateStates = EUpdateStates.STATE_WARNING;
            saveLongError(context, R.string.pref_key_update_message_error_check_rights, "Bien que les droits soient à jours, une erreur s'est produite lors du téléchargement des fichiers ou de la vérification des séries.", null);
        }

        // Both branches send the same success text; only the state given to UpdaterService
        // differs.
        sendBroadCastResult(context, true, ACTION_INTENT_CHECK_RIGHTS, context.getResources().getString(R.string.check_rights_success));
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_RIGHTS, updateStates, context.getResources().getString(R.string.check_rights_success));
    }

    public static class CheckRightsResponse
    {
        @Expose
        @SerializedName("a")
        private ArrayList<Rights> rightsToAdd;
        @Expose
        @SerializedName("d")
        private ArrayList<String> rightsToDelete;

        /**
         * Builds a map from name to decoder key. With duplicate names the last entry wins, so (A,
         * k1) followed by (A, k2) yields {A=k2}. It returns null, not an empty map, when there is
         * nothing to add.
         */
        public HashMap<String, String> getMapRightsToAdd()
        {
            if ((rightsToAdd==null) || (rightsToAdd.isEmpty()))
                return null;

            final HashMap<String, String> mapRightsToAdd = new HashMap<>();

            for (final Rights rights : rightsToAdd)
                mapRightsToAdd.put(rights.name, rights.decoderKey);

            return mapRightsToAdd;
        }

        /**
         * Follows the same null-on-empty rule as getMapRightsToAdd but keeps only the names, in
         * response order and with duplicates.
         */
        public ArrayList<String> getListRightsNameToAdd()
        {
            if ((rightsToAdd==null) || (rightsToAdd.isEmpty()))
                return null;

            final ArrayList<String> ListRightsToAdd = new ArrayList<>();

            for (final Rights rights : rightsToAdd)
                ListRightsToAdd.add(rights.name);

            return ListRightsToAdd;
        }

        public ArrayList<Rights> getRightsToAdd()
        {
            return rightsToAdd;
        }

        public ArrayList<String> getRightsToDelete()
        {
            return rightsToDelete;
        }
    }

    /**
     * One right to add, read from the server keys n and k.
     */
    public static class Rights
    {
        @Expose
        @SerializedName("n")
        private String name;

        @Expose
        @SerializedName("k")
        private String decoderKey;
    }
}
