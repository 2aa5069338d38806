package fr.zennofen.mediaplayer.util;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import fr.zennofen.mediaplayer.util.jsonrequestor.JsonRequestor;

import java.io.File;

/**
 * Class responsible for the Remote Log
 */
public class RLog {

    /**
     * Handle the logException event and make a HTTP request to the server in order to log the exception
     * @param context Context that sent the log
     * @param tag Activity name
     * @param details String details
     */
    public static void e(Context context, String tag, String details) {
        Log.e(tag, details);
        rlog(context, tag, details, null);
    }

    /**
     * Handle the logException event and make a HTTP request to the server in order to log the exception
     * @param context Context that sent the log
     * @param tag Activity name
     * @param details String details
     * @param tr Throwable error
     */
    public static void e(Context context, String tag, String details, Throwable tr) {
        Log.e(tag, details, tr);
        rlog(context, tag, details, tr);
    }

    private static void rlog(Context context, String tag, String details, Throwable tr) {
        if (!Utils.checkInternetConnection(context))
            return;

        details = tag + ": " + details + "\n" + Log.getStackTraceString(tr);
        Bundle bundle = new Bundle();
        // On identifie l'appareil par son identifiant Android
        bundle.putString("uid", Utils.getAndroidId(context.getContentResolver()));
        bundle.putString("m", details);

        RemoteLog remoteLog =  new RemoteLog(context.getFilesDir());
        remoteLog.addParams(bundle);
        remoteLog.execute("http://logs.example/log/");
    }

    /**
     * Subclass responsible of the HTTP Request
     */
    private static class RemoteLog extends JsonRequestor {
        public RemoteLog(File traceFolder) {
            super(traceFolder);
        }
    }
}
