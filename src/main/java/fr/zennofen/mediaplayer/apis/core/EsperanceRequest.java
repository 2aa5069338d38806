/*
 * Base for form requests to a sync server: every request starts with an empty parameter map
 * holding "uid", and the return-code and short key constants are shared with subclasses. getCode
 * parses the "rc" field of a response and stores it in mCodeReponse, which getCodeToString then
 * turns into French text, so the text reflects only the last getCode call. saveLongError writes a
 * message, with optional detail, into the default shared preferences.
 */
package fr.zennofen.mediaplayer.apis.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import fr.zennofen.mediaplayer.apis.core.volleyrequest.GsonRequest;

import java.util.HashMap;

public abstract class EsperanceRequest extends GsonRequest {

    /* URL */
    protected static final String API_BASE_URL = "http://sync.media-service.example/";
    /* Succes reponses */
    public static final int RC_OK = 1;
    /* Errors reponses */
    public static final int RC_UNKNOWN_INIT_CODE = -1;
    public static final int RC_INIT_ALREADY_DONE = -2;
    public static final int RC_INIT_INVALID_REQUEST = -3;
    public static final int RC_INVALID_UID = -4;
    public static final int RC_INVALID_NAME = -5;
    public static final int RC_OUT_OF_SUBSCRIPTION = -6;
    public static final int RC_EMPTY_PLAYLIST = -7;
    public static final int RC_SERVER_ERROR = -8;
    public static final int RC_UNKNOWN_ACCOUNT = -9;
    /**
     * The error codes are negative; RC_OK, 1, is the only success value.
     */
    public static final int RC_INTERNAL_ERROR = -500;
    /* Keys des préférences */
    protected static final String KEY_INIT_CODE = "code";
    protected static final String KEY_UID = "uid";
    /* Keys de la réponse de synchronisation */
    protected static final String KEY_VERSION_NAME = "v";
    /**
     * The key letters repeat: "u" is both the APK URL and the base URL, and "n" is the APK
     * version, the new series and the series name, so a key's meaning depends on the object it is
     * read from.
     */
    protected static final String KEY_APK_NUM_VERSION = "n";
    protected static final String KEY_APK_URL = "u";
    protected static final String KEY_RIGHTS_CHANGED = "c";
    /* Keys de l'objet JSON */
    protected static final String KEY_ACCOUNTING_REF = "a";
    protected static final String KEY_ACCOUNTING_NAME = "i";
    protected static final String KEY_BASE_URL = "u";
    protected static final String KEY_RESOURCES = "r";
    /* Keys de la réponse de synchronisation */
    protected static final String KEY_RIGHTS = "r";
    protected static final String KEY_RIGHTS_TO_DELETE = "d";
    protected static final String KEY_RIGHTS_TO_ADD = "a";
    protected static final String KEY_SERIES_FILES_TO_DELETE = "d";
    protected static final String KEY_UPDATED_SERIES = "u";
    protected static final String KEY_OLD_SERIES = "o";
    protected static final String KEY_NEW_SERIES = "n";
    protected static final String KEY_UPDATE_SERIES = "s";
    protected static final String KEY_SERIES_NAME = "n";
    protected static final String KEY_SERIES_FILES = "f";
    protected static final String KEY_UPDATE_RESOURCE_FILES = "f";
    /**
     * Kept alongside the "uid" request parameter that the constructor adds.
     */
    protected String mUid;
    /* Code retour de la réponse */
    protected int mCodeReponse;

    /**
     * The map given to the superclass is the one reached as mParams, so "uid" is the first
     * parameter and subclasses add the rest.
     */
    protected EsperanceRequest(String url, String uid) {
        super(url, new HashMap<>());
        mUid = uid;
        mParams.put("uid", uid);
    }

    /**
     * key is a string resource id resolved to the preference key, so each call overwrites the
     * previous value; message "Echec" with detail "timeout" is stored as
     * "Echec\nDétail:\ntimeout", written asynchronously by apply.
     */
    protected void saveLongError(Context context, int key, String message, String detail) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        String logMessage = message;
        if (detail != null) {
            logMessage += "\nDétail:\n" + detail;
        }
        editor.putString(context.getString(key), logMessage).apply();
    }

    /**
     * Besides returning the code, this stores it for getCodeToString; an absent "rc" field parses
     * as 0.
     */
    protected int getCode(String response) {
        ResponseCode reponse = gson.fromJson(response, ResponseCode.class);
        mCodeReponse = reponse.getCode();
        return mCodeReponse;
    }

    public final String getCodeToString() {
        String requestState;
        // Before any getCode, or for a response without "rc", the code is 0 and gives "Réponse
        // absente ou inconnue (0)"; RC_OK has no case and also reaches the default text, with 1.
        switch (mCodeReponse) {
            case RC_UNKNOWN_INIT_CODE:
                requestState = "Code d'initialisation erroné";
                break;
            case RC_INIT_ALREADY_DONE:
                requestState = "Initialisation déjà accomplie";
                break;
            case RC_INIT_INVALID_REQUEST:
                requestState = "Requête invalide";
                break;
            case RC_INVALID_UID:
                requestState = "Matériel inconnu";
                break;
            case RC_INVALID_NAME:
                requestState = "Nom de série invalide";
                break;
            case RC_OUT_OF_SUBSCRIPTION:
                requestState = "Hors période d'abonnement";
                break;
            case RC_EMPTY_PLAYLIST:
                requestState = "Pas de playlist";
                break;
            case RC_UNKNOWN_ACCOUNT:
                requestState = "Référence client inconnue";
                break;
            case RC_SERVER_ERROR:
                requestState = "Echec de téléchargement";
                break;
            case RC_INTERNAL_ERROR:
                requestState = "Erreur interne";
                break;
            default:
                requestState = String.format("Réponse absente ou inconnue (%s)", mCodeReponse);
        }
        return requestState;
    }

    public static class ResponseCode {
        /* Key de la réponse JSON à la requête. */
        protected final String KEY_RETURN_CODE = "rc";

        /**
         * KEY_RETURN_CODE is a final field set from a literal, so it is a compile-time constant
         * and may be used in the annotation.
         */
        @Expose
        @SerializedName(KEY_RETURN_CODE)
        protected int code;

        /**
         * The no-argument constructor lets Gson create the object directly before filling the
         * field.
         */
        public ResponseCode() {
        }

        public int getCode() {
            return code;
        }
    }
}
