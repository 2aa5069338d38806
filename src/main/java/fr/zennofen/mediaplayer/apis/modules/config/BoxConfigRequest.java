/*
 * Sends the box configuration request with the token response obtained by TokenRequest. On a
 * positive reply it records the box as configured and chains straight into a BoxConnectRequest.
 * TokenRequest builds this request only while the preferences do not yet mark the box as
 * configured. The token id stored here is what later runs read back instead of deriving one from
 * the access token. Every outcome (success, rejected reply, unparsable JSON or network error) is
 * broadcast under ACTION_INTENT_BOX_CONFIG.
 */
package fr.zennofen.mediaplayer.apis.modules.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.EdiserRequest;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessIp;

public class BoxConfigRequest extends EdiserRequest<BoxConfigRequest.BoxConfigParams> implements IAccessIp {

    private static final String TAG = "BoxConfigService";
    private static final String END_URL = "managements/box/config";

    public static final String ACTION_INTENT_BOX_CONFIG = "ACTION_INTENT_BOX_CONFIG";

    public BoxConfigRequest(BoxConfigParams body, TokenRequest.TokenResponse token) {
        super("https://api.boxservice.example/api/" + END_URL, body, token);
    }

    @Override
    public void successCallBack(String response, Context context) {
        try {
            // The success broadcast goes out before saveSuccess runs, so listeners hear of success
            // even when the follow-up connect request is never launched. The reply's message text
            // becomes the stored token id.
            if (checkResponse(response)) {
                String message = getResponseMessage(response);
                sendBroadCastResult(context, true, ACTION_INTENT_BOX_CONFIG, R.string.config_success);
                saveSuccess(message, context);
            } else {
                // A reply rejected by checkResponse is reported with its own message as the error
                // detail.
                sendBroadCastResult(context, false, ACTION_INTENT_BOX_CONFIG, R.string.config_error, getResponseMessage(response));
            }
        } catch (JsonSyntaxException e) {
            // JSON that cannot be parsed is reported as a configuration error carrying the
            // parser's message, rather than being thrown back to the caller.
            sendBroadCastResult(context, false, ACTION_INTENT_BOX_CONFIG, R.string.config_error, e.getMessage());
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        sendBroadCastResult(context, false, ACTION_INTENT_BOX_CONFIG, R.string.config_error, error.getMessage());
    }

    /**
     * Persists the configured flag together with the server-issued token id, then reuses the
     * original request body to announce the box. Each field of mBody is copied into the connect
     * parameters except the token id, which takes the new value, and the local address is added.
     * apply() updates the in-memory preferences at once, so a later TokenRequest sees these
     * values.
     */
    private void saveSuccess(String token, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        sharedPreferences.edit()
                .putBoolean(context.getResources().getString(R.string.pref_key_is_config), true)
                .putString(context.getResources().getString(R.string.pref_key_token_id), token)
                .apply();

        if (mToken != null) {
            int httpPort = sharedPreferences.getInt(context.getString(R.string.pref_key_port_server), 7576);
            String ip = getLocalIpAddress(context) + ":" + httpPort;
            // Passing true lets the connect reply decide whether the local server is switched on.
            BoxConnectRequest boxConnectRequest =
                    new BoxConnectRequest(
                            new BoxConnectRequest.BoxConnectParams(
                                    mBody.numAutoecole,
                                    mBody.idBox,
                                    token,
                                    mBody.version,
                                    mBody.info,
                                    ip,
                                    mBody.uid,
                                    mBody.getMigrationComplete()),
                            mToken,
                            true);

            ApiInterface.launchRequest(boxConnectRequest, context);
        } else {
            // Without a token the chain stops here, but the configured flag and token id are
            // already saved, so the next TokenRequest takes its connect branch.
            Toast.makeText(context, context.getString(R.string.token_error) + "\nDétail:\nLe token est nul", Toast.LENGTH_LONG).show();
        }
    }

    // ******************
    // * PARMAS COSTUM
    // ******************

    public static class BoxConfigParams {
        @SerializedName("id_autoecole")
        @Expose
        private String numAutoecole;

        @SerializedName("id_box")
        @Expose
        private String idBox;

        @SerializedName("token")
        @Expose
        private String tokenId;

        @SerializedName("version")
        @Expose
        private String version;

        @SerializedName("info")
        @Expose
        private String info;

        @SerializedName("uid")
        @Expose
        private String uid;

        /**
         * Kept as text rather than a boolean; getMigrationComplete turns it back into a boolean.
         */
        @SerializedName("migration_complete")
        @Expose
        private String isMigrationComplete;


        /**
         * migrationComplete is unboxed, so it must not be null. It is stored as the text "true" or
         * "false".
         */
        public BoxConfigParams(String numAutoecole, String idBox, String tokenId, String version, String info, String uid, Boolean migrationComplete) {
            this.numAutoecole = numAutoecole;
            this.idBox = idBox;
            this.tokenId = tokenId;
            this.version = version;
            this.info = info;
            this.uid = uid;
            this.isMigrationComplete = migrationComplete ? "true" : "false";
        }

        /**
         * The constructor only writes "true" or "false", but instances that Gson builds from a
         * reply (as BoxConnectRequest does) keep whatever text arrived. Null or any value other
         * than "true" or "1" reads as false: "1" gives true and "0" gives false.
         */
        public boolean getMigrationComplete() {
            return this.isMigrationComplete != null && (this.isMigrationComplete.equals("true") || this.isMigrationComplete.equals("1"));
        }
    }
}
