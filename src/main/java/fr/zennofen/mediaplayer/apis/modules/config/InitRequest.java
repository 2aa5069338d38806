/*
 * Activates the app against the activation service with codeAutoEcole and a telephone number. It
 * stores the account name and reference returned, and can go on to start the token, configure and
 * connect chain. Results are broadcast under ACTION_INTENT_INIT.
 */
package fr.zennofen.mediaplayer.apis.modules.config;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.EsperanceRequest;

public class InitRequest extends EsperanceRequest {

    private static final String END_URL = "init/";
    private final boolean mNeedInstallServer;
    public static final String ACTION_INTENT_INIT = "ACTION_INTENT_INIT";

    public InitRequest(String codeAutoEcole, String telephone, boolean needInstallServer) {
        super("https://activation.service.example/" + END_URL, codeAutoEcole);
        // The telephone number is sent under the parameter name "code"; codeAutoEcole goes to the
        // parent constructor.
        mParams.put("code", telephone);
        mNeedInstallServer = needInstallServer;
    }

    @Override
    public void successCallBack(String response, Context context) {
        getCode(response);
        // mCodeReponse is read after getCode(response). Both 1 and -2 count as success and store
        // the account; any other code is reported with the text from getCodeToString.
        if (mCodeReponse == 1 || mCodeReponse == -2) {
            InitResponse initResponse = gson.fromJson(response, InitResponse.class);
            // All three values go into one editor and one apply, so the initialized flag is never
            // stored without the name and reference.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putBoolean(context.getResources().getString(R.string.pref_key_initialized), true)
                    .putString(context.getResources().getString(R.string.pref_key_name), initResponse.accountName)
                    .putString(context.getResources().getString(R.string.pref_key_accounting_ref), initResponse.accountRef)
                    .apply();
            sendBroadCastResult(context, true, ACTION_INTENT_INIT, R.string.initialisation_success);

            // Only when requested does initialisation go on to fetch a token. TokenRequest then
            // picks the configure or connect request from the saved preferences.
            if (mNeedInstallServer) {
                TokenRequest tokenRequest = new TokenRequest();
                ApiInterface.launchRequest(tokenRequest, context);
            }
        } else {
            sendBroadCastResult(context, false, ACTION_INTENT_INIT, getCodeToString());
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        sendBroadCastResult(context, false, ACTION_INTENT_INIT, R.string.initialisation_invalid,
                error.getMessage());
    }

    // ****************
    // * CTUSTOM CLASS
    // ****************

    public static class InitResponse {
        /**
         * The reply uses one-letter keys: "a" maps to the account reference and "i" to the account
         * name.
         */
        @SerializedName("a")
        @Expose
        private String accountRef;

        @SerializedName("i")
        @Expose
        private String accountName;

        public String getAccountRef() {
            return accountRef;
        }

        public String getAccountName() {
            return accountName;
        }

        @Override
        public String toString() {
            return "InitSuccess{" +
                    "accountRef='" + accountRef + '\'' +
                    ", accountName='" + accountName + '\'' +
                    '}';
        }
    }
}
