/*
 * Obtains an access token with the client-credentials grant and uses it to register the box. A box
 * not yet marked configured gets a BoxConfigRequest, which chains to a BoxConnectRequest on
 * success. A configured box goes straight to BoxConnectRequest. The identifiers sent come from
 * shared preferences, with empty strings when absent, and from the device's Android id. Success
 * and failure of the token call itself are broadcast under ACTION_INTENT_TOKEN.
 */
package fr.zennofen.mediaplayer.apis.modules.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.core.EdiserRequest;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessIp;
import fr.zennofen.mediaplayer.util.Utils;

public class TokenRequest extends EdiserRequest<TokenRequest.TokenParam> implements IAccessIp {

    public static final String ACTION_INTENT_TOKEN = "ACTION_INTENT_TOKEN";
    private static final String TAG = "TokenService";
    private static final String END_URL = "oauth/token";

    public TokenRequest() {
        // No token is passed because this is the request that produces one.
        super("https://api.boxservice.example/api/" + END_URL, new TokenParam(), null);
    }

    @Override
    public void successCallBack(String response, Context context) {
        try {
            TokenResponse tokenResponse = gson.fromJson(response, TokenResponse.class);
            // Success is broadcast before the follow-up request is built, so it reflects only the
            // token call. A JsonSyntaxException from parsing skips both the broadcast and the
            // follow-up.
            sendBroadCastResult(context, true, ACTION_INTENT_TOKEN, R.string.token_success);
            saveSucces(tokenResponse, context);
        } catch (JsonSyntaxException e) {
            sendBroadCastResult(context, false, ACTION_INTENT_TOKEN, R.string.token_error, e.getMessage());
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        sendBroadCastResult(context, false, ACTION_INTENT_TOKEN, R.string.token_error, error.getMessage());
    }

    /**
     * Missing preferences fall back to empty strings, false or port 7576, so a box without stored
     * identifiers still sends a request with blank ids.
     */
    private void saveSucces(TokenResponse tokenResponse, Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String autoEcoleNum = sharedPreferences.getString(context.getString(R.string.pref_key_num_autoecole), "");
        String idBox = sharedPreferences.getString(context.getString(R.string.pref_key_id_box), "");
        // The default is computed on every call, even when a token id is stored, so the access
        // token must be non-null and at least 19 characters long. With no stored id, an access
        // token "abcdefghijklmnopqrstuvwxyz" yields "abcdefghijklmnopqrs". Once BoxConfigRequest
        // has saved the server's token id, that stored value is used instead.
        String idTokenBox = sharedPreferences.getString(context.getString(R.string.pref_key_token_id),
                tokenResponse.getAccessToken().substring(0, 19));
        String uid = Utils.getAndroidId(context.getContentResolver());
        boolean isMigrationComplete = sharedPreferences.getBoolean(context.getString(R.string.pref_key_migration_complete), false);

        // BoxConfigRequest sets this flag after a successful configuration, which moves later runs
        // onto the connect branch.
        boolean alreadyConfig = sharedPreferences.getBoolean(context.getString(R.string.pref_key_is_config), false);

        if (!alreadyConfig) {
            BoxConfigRequest boxConfigRequest =
                    new BoxConfigRequest(
                            new BoxConfigRequest.BoxConfigParams(
                                    autoEcoleNum, idBox, idTokenBox, "3.1.1",
                                    "Migrate to Virtuel'Box", uid, isMigrationComplete),
                            tokenResponse);
            ApiInterface.launchRequest(boxConfigRequest, context);
        } else {
            // The address and port are needed only for the connect body; the configure body
            // carries no IP.
            int httpPort = sharedPreferences.getInt(context.getString(R.string.pref_key_port_server), 7576);
            String ip = getLocalIpAddress(context) + ":" + httpPort;
            // Passing false makes the reply's server flag be ignored, so a reconnect leaves the
            // stored server-activated setting and the server state unchanged.
            BoxConnectRequest boxConnectRequest =
                    new BoxConnectRequest(
                            new BoxConnectRequest.BoxConnectParams(
                                    autoEcoleNum,
                                    idBox,
                                    idTokenBox,
                                    "3.1.1",
                                    "Migrate to Virtuel'Box",
                                    ip,
                                    uid,
                                    isMigrationComplete),
                            tokenResponse,
                            false);
            ApiInterface.launchRequest(boxConnectRequest, context);
        }
    }

    // ******************
    // * PARMAS COSTUM
    // ******************

    public static class TokenResponse {
        /**
         * Only the access token is read in this class; the whole object is also handed to the
         * requests it launches.
         */
        @SerializedName("access_token")
        @Expose
        private String accessToken;

        @SerializedName("expires_in")
        @Expose
        private Integer expiresIn;

        @SerializedName("token_type")
        @Expose
        private String tokenType;

        @SerializedName("state")
        @Expose
        private String state;

        public String getAccessToken() {
            return accessToken;
        }

        public Integer getExpiresIn() {
            return expiresIn;
        }

        public String getState() {
            return state;
        }

        public String getTokenType() {
            return tokenType;
        }
    }

    public static class TokenParam {
        @SerializedName("grant_type")
        @Expose
        private String grantType;

        @SerializedName("client_id")
        @Expose
        private String clientId;

        @SerializedName("client_secret")
        @Expose
        private String clientSecret;

        /**
         * A fixed client-credentials body; the same three values are sent on every token request.
         */
        public TokenParam() {
            this.grantType = "client_credentials";
            this.clientId = "CLIENT_ID_PLACEHOLDER";
            this.clientSecret = "CLIENT_SECRET_PLACEHOLDER";
        }
    }
}
