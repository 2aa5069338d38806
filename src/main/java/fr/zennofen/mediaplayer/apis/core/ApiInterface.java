/*
 * Sends every network request through one lazily created instance that owns a single Volley queue
 * and a background HandlerThread. launchRequest creates the instance under the class lock, then
 * launch checks connectivity, builds the queue on first use, starts the thread and its Handler
 * once, and enqueues the request with listeners that repost each success or error onto that
 * thread. Without a connection nothing is sent and the updater state is set to error with the
 * network-missing message.
 */
package fr.zennofen.mediaplayer.apis.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;

import fr.zennofen.mediaplayer.R;
import fr.zennofen.mediaplayer.apis.core.volleyrequest.CallbackRequest;
import fr.zennofen.mediaplayer.apis.core.volleyrequest.InputStreamNetwork;
import fr.zennofen.mediaplayer.apis.modules.update.EUpdateStates;
import fr.zennofen.mediaplayer.apis.modules.update.service.UpdaterService;
import fr.zennofen.mediaplayer.util.Utils;

import java.io.File;

/**
 * Permet de concentrer toutes les requêtes réseau.
 * Réalise les appels sur l'API Volley et renvoie les réponses sur un thread dédié.
 */
public final class ApiInterface extends HandlerThread {

    private final static String TAG = "ApiInterface";

    private static ApiInterface instance;

    private RequestQueue requestQueue;
    private Handler handler;

    /**
     * Launch a request on API Volley
     * @param request Request to launch
     * @param context Current context
     * @param <T> Type of response
     */
    public synchronized static <T> void launchRequest(CallbackRequest<T> request, Context context) {
        // The method is synchronized static, so only one instance is made and concurrent launches
        // are serialized.
        if(instance == null){
            instance = new ApiInterface();
        }
        instance.launch(request, context);
    }

    private ApiInterface() {
        super("ApiInterface", Process.THREAD_PRIORITY_BACKGROUND);
    }

    private static RequestQueue newRequestQueue(Context context) {
        // Responses are cached on disk under "volley" in the cache folder; the queue is started at
        // once so its dispatchers run.
        File cacheDir = new File(context.getCacheDir(), "volley");
        InputStreamNetwork network = new InputStreamNetwork(new HurlStack());
        RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir), network);
        queue.start();
        return queue;
    }

    private <T> void launch(CallbackRequest<T> request, Context context) {
        if (Utils.checkInternetConnection(context)) {
            if (requestQueue == null) {
                // The application context is used so the shared queue does not keep the caller's
                // context.
                requestQueue = newRequestQueue(context.getApplicationContext());
            }
            // A thread can be started only once, so the isAlive guard also makes the Handler be
            // created only the first time.
            if(!isAlive()){
                start();
                handler = new Handler(getLooper());
            }
            // Volley delivers to the main thread by default; these listeners move callbacks onto
            // the background thread, where they run one after another.
            request.setListener(response -> postSuccess(request, response, context));
            request.setErrorListener(error -> postError(request, error, context));
            requestQueue.add(request);
        } else {
            UpdaterService.updateState(context, null, EUpdateStates.STATE_ERROR,
                    context.getString(R.string.network_missing));
        }
    }

    private <T> void postError(CallbackRequest<T> request, VolleyError error, Context context) {
        handler.post(() -> request.errorCallBack(error, context));
    }

    private <T> void postSuccess(CallbackRequest<T> request, T response, Context context) {
        handler.post(() -> request.successCallBack(response, context));
    }
}
