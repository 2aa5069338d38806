/*
 * Asks the server whether a newer app version exists and whether the device's rights changed, then
 * picks the next update step from the answer. The constructor sends the app version and the rights
 * list. successCallBack checks the response code and either records an error or parses a
 * CheckVersionResponse for onSuccess. onSuccess stores account details, starts an APK download or
 * removes stale APKs, and then either chains a CheckUpdatesRequest or marks the
 * rights-before-update step as checked. Every failure path reports STATE_ERROR for that same step
 * through UpdaterService.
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
import fr.zennofen.mediaplayer.apis.ApkInstaller;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.EsperanceRequest;
import fr.zennofen.mediaplayer.apis.modules.config.InitRequest;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;

import java.util.ArrayList;

public class CheckVersionRequest extends EsperanceRequest {
    private static final String END_URL = "check/version/";
    private static final String TAG = "CheckVersionService";
    /**
     * When true, the update check is chained even if the server reports no rights change.
     */
    private boolean mForceUpdate;

    public CheckVersionRequest(String uid, String version, ArrayList<String> rights, boolean forceUpdate) {
        super("https://api.example/" + END_URL, uid);
        mParams.put("v", version);
        mParams.put("r", rights);

        mForceUpdate = forceUpdate;
    }

    @Override
    public void successCallBack(String response, Context context) {
        int code = getCode(response);

        // Any code other than 1 is a failure: stored rights are cleared, the error text is saved
        // and the step goes to STATE_ERROR, and the body is never parsed.
        if(code != 1) {
            new RightsManager(context).clearRights();

            String error = getCodeToString();
            saveLongError(context, R.string.pref_key_update_message_error_check_version, error, null);
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_RIGHTS_BEFORE_UPDATE, EUpdateStates.STATE_ERROR, error);
        }
        else {
            CheckVersionResponse checkVersionResponse = gson.fromJson(response, CheckVersionResponse.class);
            onSuccess(checkVersionResponse, context);
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        String message = context.getString(R.string.check_version_error);
        // The localized text becomes the state detail, and Volley's own message is also passed to
        // saveLongError.
        saveLongError(context, R.string.pref_key_update_message_error_check_version, message, error.getMessage());
        UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_RIGHTS_BEFORE_UPDATE, EUpdateStates.STATE_ERROR, message);
    }

    private void onSuccess(CheckVersionResponse response, Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Account name and reference are stored only together, so a response carrying just one of
        // them leaves both unchanged.
        if(response.getAccountRef() != null && response.getAccountName() != null) {
            prefs.edit()
                    .putString(context.getString(R.string.pref_key_name), response.getAccountName())
                    .putString(context.getString(R.string.pref_key_accounting_ref), response.getAccountRef())
                    .apply();
        }

        if(response.numVersion != null) {
            // A download starts only when that version's APK is not already present. The version
            // to install is saved first, so it stays recorded even if the download fails.
            if(!ApkInstaller.isApkExist(context, response.numVersion)) {
                prefs.edit().putString(context.getString(R.string.pref_key_apk_num_version_to_install), response.numVersion)
                        .apply();

                DownloadApkRequest request = new DownloadApkRequest(response.urlApk, ApkInstaller.getApkFileName(context, response.numVersion));
                ApiInterface.launchRequest(request, context);
            }
        }
        else {
            // When no version is offered, any pending version key is removed and the APK files are
            // deleted.
            if (prefs.getString(context.getString(R.string.pref_key_apk_num_version_to_install), null) != null) {
                prefs.edit().remove(context.getString(R.string.pref_key_apk_num_version_to_install))
                        .apply();
            }

            ApkInstaller.removeAPKFiles(context);
        }

        // A rights change or a forced update continues the chain with CheckUpdatesRequest.
        // Otherwise the flow ends here with STATE_CHECKED.
        if(response.isRightsChanged() || mForceUpdate) {
            CheckUpdatesRequest request = new CheckUpdatesRequest(mUid, context);
            ApiInterface.launchRequest(request, context);
        }
        else
            UpdaterService.updateState(context, EUpdateProgressStates.STATE_CHECK_RIGHTS_BEFORE_UPDATE, EUpdateStates.STATE_CHECKED, context.getString(R.string.check_version_success));
    }

    public static class CheckVersionResponse extends InitRequest.InitResponse {
        @SerializedName("n")
        @Expose
        private String numVersion;

        @SerializedName("u")
        @Expose
        private String urlApk;

        @SerializedName("c")
        @Expose
        private Boolean rightsChanged;

        public Boolean isRightsChanged() {
            // A missing "c" field deserializes to null and counts as no rights change.
            return rightsChanged == null ? false : rightsChanged;
        }
    }
}
