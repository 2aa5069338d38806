package fr.zennofen.mediaplayer.apis.core.volleyrequest;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Volley request whose answer is handed back through successCallBack / errorCallBack.
 * ApiInterface sets the listeners when it launches the request and calls the callbacks on its own
 * thread with the context. Answers are not cached: each launch asks the server again, so a request
 * may be launched again (next file, next series) once its answer has arrived.
 */
public abstract class CallbackRequest<T> extends Request<T> {

    private static final String EXTRA_RESULT = "result";
    private static final String EXTRA_DETAIL = "detail";

    private Response.Listener<T> mListener;
    private Response.ErrorListener mErrorListener;

    public CallbackRequest(int method, String url) {
        super(method, url, null);
        setShouldCache(false);
    }

    public void setListener(Response.Listener<T> listener) {
        mListener = listener;
    }

    public void setErrorListener(Response.ErrorListener errorListener) {
        mErrorListener = errorListener;
    }

    public abstract void successCallBack(T response, Context context);

    public abstract void errorCallBack(VolleyError error, Context context);

    @Override
    protected void deliverResponse(T response) {
        if (mListener != null) {
            mListener.onResponse(response);
        }
    }

    @Override
    public void deliverError(VolleyError error) {
        if (mErrorListener != null) {
            mErrorListener.onErrorResponse(error);
        }
    }

    /**
     * Broadcasts the result of the request inside the application: action, extras "result" and
     * "detail" (the message).
     */
    protected void sendBroadCastResult(Context context, boolean result, String action, String message) {
        Intent intent = new Intent(action);
        intent.putExtra(EXTRA_RESULT, result);
        intent.putExtra(EXTRA_DETAIL, message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    protected void sendBroadCastResult(Context context, boolean result, String action, int messageId) {
        sendBroadCastResult(context, result, action, context.getString(messageId));
    }

    /**
     * The detail (an error message, may be null) is added under the message.
     */
    protected void sendBroadCastResult(Context context, boolean result, String action, int messageId, String detail) {
        String message = context.getString(messageId);
        if (detail != null) {
            message += "\nDétail:\n" + detail;
        }
        sendBroadCastResult(context, result, action, message);
    }
}
