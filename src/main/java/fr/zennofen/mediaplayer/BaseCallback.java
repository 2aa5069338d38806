/*
 * Turns numeric error codes into French messages for display. applicationErrorToString picks a
 * message by application error code, and for code 2 it passes the reason code to the static
 * returnCodeToString, which maps the EsperanceRequest return codes. Only the resource-based
 * messages need the context given to the constructor.
 */
package fr.zennofen.mediaplayer;

import android.content.Context;
import android.text.TextUtils;

import fr.zennofen.mediaplayer.apis.core.EsperanceRequest;

public class BaseCallback {
    private final Context mContext;

    public BaseCallback(Context context) {
        mContext = context;
    }

    /**
     * Codes 1 and 3 read string resources, and code 3 fills the detail into its format. Any other
     * code builds a generic text that leaves out a zero reason and an empty or null detail, so
     * code 9, reason 0 and detail null give Erreur applicative, code=9.
     */
    public String applicationErrorToString(int code, int reason_code, String detail) {
        final String info;
        switch (code) {
            case 2:
                info = returnCodeToString(reason_code);
                break;
            case 1: {
                info = mContext.getString(R.string.transmission_failure);
                break;
            }
            case 3:
                info = String.format(mContext.getString(R.string.encoding_failure), detail);
                break;
            default: {
                StringBuilder builder = new StringBuilder();
                builder.append("Erreur applicative, code=").append(code);
                if (reason_code != 0) {
                    builder.append(", raison=").append(reason_code);
                }
                if (! TextUtils.isEmpty(detail)) {
                    builder.append(", détail=").append(detail);
                }
                info = builder.toString();
            }
        }
        return info;
    }

    /**
     * Static, so callers without a context can use it. Any code outside the listed constants falls
     * to the default: 42 gives Réponse absente ou inconnue (42).
     */
    public static String returnCodeToString(int code) {
        final String info;
        switch (code) {
            case EsperanceRequest.RC_INIT_ALREADY_DONE:
                info = "Initialisation déjà accomplie";
                break;
            case EsperanceRequest.RC_INIT_INVALID_REQUEST:
                info = "Requête invalide";
                break;
            case EsperanceRequest.RC_INVALID_UID:
                info = "Matériel inconnu";
                break;
            case EsperanceRequest.RC_INVALID_NAME:
                info = "Nom de série invalide";
                break;
            case EsperanceRequest.RC_OUT_OF_SUBSCRIPTION:
                info = "Hors période d'abonnement";
                break;
            case EsperanceRequest.RC_EMPTY_PLAYLIST:
                info = "Pas de playlist";
                break;
            case EsperanceRequest.RC_SERVER_ERROR:
                info = "Echec de téléchargement";
                break;
            case EsperanceRequest.RC_UNKNOWN_ACCOUNT:
                info = "Référence client inconnue";
                break;
            case EsperanceRequest.RC_UNKNOWN_INIT_CODE:
                info = "Code d'initialisation erroné";
                break;
            case EsperanceRequest.RC_INTERNAL_ERROR:
                info = "Erreur interne";
                break;
            default:
                info = String.format("Réponse absente ou inconnue (%s)", code);
        }
        return info;
    }
}
