/*
 * Reports the box's connection and local address to the management API, then applies the first
 * entry of the reply to local settings. It is launched either by BoxConfigRequest right after a
 * first configuration, with the server flag honoured, or by TokenRequest for an already configured
 * box, with that flag ignored. BoxConnectParams serves both as the request body and as the element
 * type of the reply, so Gson fills its reply-only field when parsing. Results are broadcast under
 * ACTION_INTENT_BOX_CONNECT.
 */
package fr.zennofen.mediaplayer.apis.modules.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.EdiserRequest;
import fr.zennofen.mediaplayer.server.ServerService;

import java.util.List;

public class BoxConnectRequest extends EdiserRequest<BoxConnectRequest.BoxConnectParams> {

    private static final String TAG = "BoxConnectService";
    private static final String END_URL = "managements/box/stat/connect";
    /**
     * When true, the reply's has_editab value is saved as the server-activated preference and can
     * start the local server. When false, that preference is left untouched.
     */
    private final boolean mUseHasVirtuelTabReturn;

    public static final String ACTION_INTENT_BOX_CONNECT = "ACTION_INTENT_BOX_CONNECT";

    public BoxConnectRequest(BoxConnectParams body, TokenRequest.TokenResponse token, boolean useHasVirtuelTabReturn) {
        super("https://api.boxservice.example/api/" + END_URL, body, token);
        mUseHasVirtuelTabReturn = useHasVirtuelTabReturn;
    }

    @Override
    public void successCallBack(String response, Context context) {
        try {
            if (checkResponse(response)) {
                BoxConnectResponse boxConnectResponse = gson.fromJson(response, BoxConnectResponse.class);
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                // Stays false unless the flag is both requested and present, so a connect launched
                // by TokenRequest never starts the server.
                boolean hasServeurEdicab = false;
                // A missing message list, or a null has_editab value being unboxed, throws
                // NullPointerException. The exception is logged and skips only this preference.
                try {
                    if (mUseHasVirtuelTabReturn) {
                        hasServeurEdicab = boxConnectResponse.message.get(0).hasVirtuelTab;
                        editor.putBoolean(context.getResources().getString(R.string.pref_key_is_server_activated),
                                hasServeurEdicab);
                    }
                } catch (NullPointerException e) {
                    Log.e(TAG, "error : e");
                }

                // Handled in its own try block so that a failure reading the server flag does not
                // stop the migration state from being saved, and vice versa.
                try {
                    boolean isMigrationComplete = boxConnectResponse.message.get(0).getMigrationComplete();
                    editor.putBoolean(context.getString(R.string.pref_key_migration_complete),
                            isMigrationComplete);
                } catch (NullPointerException e) {
                    Log.e(TAG, "error :e");
                }

                // A single apply commits whichever of the two values were set, before the server
                // start and the success broadcast.
                editor.apply();

                if (hasServeurEdicab) {
                    ServerService.startServer(context);
                }

                sendBroadCastResult(context, true, ACTION_INTENT_BOX_CONNECT, R.string.connect_success);
            } else {
                sendBroadCastResult(context, false, ACTION_INTENT_BOX_CONNECT, R.string.connect_error, getResponseMessage(response));
            }
        } catch (JsonSyntaxException e) {
            sendBroadCastResult(context, false, ACTION_INTENT_BOX_CONNECT, R.string.connect_error, e.getMessage());
        }
    }

    @Override
    public void errorCallBack(VolleyError error, Context context) {
        sendBroadCastResult(context, false, ACTION_INTENT_BOX_CONNECT, R.string.connect_error, error.getMessage());
    }

    // ******************
    // * PARMAS COSTUM
    // ******************

    private static class BoxConnectResponse {
        /**
         * Only the first element is read; the reply's entries reuse the request parameter type.
         */
        @SerializedName("message")
        @Expose
        private List<BoxConnectParams> message;
    }

    public static class BoxConnectParams extends BoxConfigRequest.BoxConfigParams {
        @SerializedName("ip_locale")
        @Expose
        private String ipLocale;

        /**
         * Filled only when Gson parses a reply; the constructor leaves it null for outgoing
         * bodies.
         */
        @SerializedName("has_editab")
        @Expose
        private Boolean hasVirtuelTab;

        /**
         * The argument order differs from the parent constructor: ipLocale sits between info and
         * uid, so callers must keep this order.
         */
        public BoxConnectParams(String numAutoecole, String idBox, String tokenId, String version, String info, String ipLocale, String uid, Boolean migrationComplete) {
            super(numAutoecole, idBox, tokenId,  version, info, uid, migrationComplete);
            this.ipLocale = ipLocale;
            this.hasVirtuelTab = null;
        }
    }
}
