/*
 * Runs a minimal HTTP listener on a fixed port on its own thread, one request per connection. Each
 * accepted client has its request line, headers and a Content-Length body read into a Request,
 * which the handler turns into a status code. That code goes back as a response with no body, and
 * the connection is then closed. The run thread and the caller of stop share mKeepRunning, mClient
 * and mServerSocket. An instance serves one start/stop cycle, because the constructor binds the
 * socket and shutdown closes it.
 */
package fr.zennofen.mediaplayer.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicStatusLine;

public class PlayerControlServer implements Runnable {
    private static final String TAG = PlayerControlServer.class.getSimpleName();

    private static final String CRLF = "\r\n";

    public static final int iPortEcoute = 4444;


    /**
     * The returned int is sent back unchanged as the HTTP status code of the response.
     */
    public interface IRequestHandler {
        public int handle(Request request);
    }

    public class Request {
        private String mMethod, mUri, mBody;

        public Request(String method, String uri, String body) {
            mMethod = method;
            mUri = uri;
            mBody = body;
        }

        public String getMethod() {
            return mMethod;
        }

        public String getUri() {
            return mUri;
        }

        public String getBody() {
            return mBody;
        }
    }

    private ServerSocket mServerSocket;
    private Thread mThread;
    /**
     * Volatile because stop writes it from the caller's thread while run polls it on the server
     * thread.
     */
    private volatile boolean mKeepRunning;
    /**
     * The connection being served, read by stop from another thread so it can close it and unblock
     * a pending read.
     */
    private Socket mClient;

    private IRequestHandler mRequestHandler;

    public PlayerControlServer(IRequestHandler handler) throws IOException {
        this.mRequestHandler = handler;
        // Backlog of 1, so only one further connection waits while a client is served; binding
        // fails with IOException if the port is taken.
        this.mServerSocket = new ServerSocket(iPortEcoute, 1);
    }

    public int getPort() {
        return mServerSocket.getLocalPort();
    }

    public void start() {
        mThread = new Thread(this);
        Log.w(TAG, "Server start");
        mThread.start();
    }

    /**
     * Interrupting alone does not release a thread blocked in plain socket accept or read, so the
     * sockets are closed too, which makes those calls throw SocketException and lets run leave its
     * loops.
     */
    public void stop() {
        mKeepRunning = false;

        if (mThread == null) {
            Log.w(TAG, "Server was stopped without being started");
            return;
        }

        /* Bloque sur l'accept */
        mThread.interrupt();

        if (mThread.isAlive()) {
            /* Bloque sur le read */
            if (mClient != null && !mClient.isClosed()) {
                try {
                    mClient.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while closing the client socket", e);
                }
                try {
                    // A short wait lets run leave the client loop before the server socket is
                    // closed under it.
                    mThread.join(100);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Interrupted while waiting for server stopping");
                }
            }

            if (mServerSocket != null && !mServerSocket.isClosed()) {
                try {
                    mServerSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error while closing the server socket", e);
                }
                mServerSocket = null;
            }
        }

        try {
            // Waits up to 5 seconds; if the thread is still alive this is only logged and the
            // reference is dropped anyway.
            mThread.join(5000);
        } catch (InterruptedException e) {
            Log.w(TAG, "Interrupted while waiting for server stopping");
        }

        if (mThread.isAlive()) {
            Log.e(TAG, "Server still alive");
        }

        mThread = null;
    }

    @Override
    public void run() {
        // Null once stop has closed the socket, so a restarted thread returns at once.
        if (mServerSocket == null) {
            Log.w(TAG, "Server not initialized");
            return;
        }

        /* Boucle principale */
        mKeepRunning = true;

        while (mKeepRunning && mServerSocket != null && !mServerSocket.isClosed()) {
            try {
                mClient = mServerSocket.accept();

                /* Gestion des requetes du client */
                while (mKeepRunning && !mClient.isClosed()) {

                    Log.i(TAG, "While...");

                    try {
                        Request request = getRequest();
                        if (request != null) {
                            int rc = mRequestHandler.handle(request);
                            sendResponse(rc);
                        }
                        else {
                            // A null request (end of stream, fewer than two tokens on the first
                            // line, or decoding failure) is answered with 500.
                            respondServerError();
                        }
                    }
                    catch (SocketException e) {
                        // Typically caused by stop closing mClient; the connection ends without
                        // logging.
                        break;
                    }
                    catch (IOException e) {
                        Log.e(TAG, "Error while processing connection", e);
                        break;
                    }

                    /* On ferme la connection apres chaque requete */
                    try {
                        mClient.close();
                    }
                    catch (IOException e) {
                        Log.e(TAG, "Error while closing the client socket", e);
                    }

                }
                Log.i(TAG, "End While...");
                if (!mClient.isClosed()) {
                    try {
                        mClient.close();
                    } catch (IOException e) {
                        Log.e(TAG, "Error while closing the client socket", e);
                    }
                }
            } catch (SocketException se) {
                /* Bloque sur l'accept */
            } catch (IOException e) {
                // Logged, then the outer loop goes back to accept unless the socket was closed.
                Log.e(TAG, "Error while waiting for client connection", e);
            }
        }

        if (mServerSocket != null && !mServerSocket.isClosed()) {
            try {
                mServerSocket.close();
            } catch (IOException e) {
                Log.e(TAG, "Error while closing the server socket", e);
            }
        }
    }

    /**
     * Case-insensitive and matched anywhere in a header line; if several lines match, the last one
     * wins, e.g. "content-length: 12" gives 12.
     */
    private static final Pattern sPatternContentLength = Pattern.compile("Content-Length:\\s*?(\\d+)", Pattern.CASE_INSENSITIVE);

    private Request getRequest() throws IOException {
        // Headers and body are read through this one reader, so body characters already buffered
        // are not lost.
        BufferedReader reader = new BufferedReader(new InputStreamReader(mClient.getInputStream()), 2048);

        /* Récupère la première ligne de la requète */
        String line = reader.readLine();
        if (line == null) {
            Log.e(TAG, "Timeout waiting for request");
            return null;
        }

        StringTokenizer st = new StringTokenizer(line);
        if (st.countTokens() < 2) {
            return null;
        }
        String method = st.nextToken();
        String uri = null;
        try {
            // URLDecoder also turns '+' into a space, e.g. "GET /a%20b+c HTTP/1.1" gives method
            // GET and uri "/a b c".
            uri = URLDecoder.decode(st.nextToken(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Unsupported encoding", e);
            return null;
        }

        /* Analyse du contenu de la requete */
        long contentLength = 0;
        while ((line = reader.readLine()) != null) {
            if (line.isEmpty()) break;

            Matcher m = sPatternContentLength.matcher(line);
            if (m.find()) {
                contentLength = Long.parseLong(m.group(1));
            }
        }

        /* Recuperation du body */
        String body = "";
        long charsRead = 0;
        StringBuilder sb = new StringBuilder();
        // Content-Length is applied as a count of decoded characters; end of stream stops early
        // and the shorter body is kept.
        while (charsRead < contentLength) {
            int c = reader.read();
            if (c == -1) break;
            charsRead++;
            sb.append((char) c);
        }

        body = sb.toString();

        return new Request(method, uri, body);
    }

    private void sendResponse(int status) throws IOException {
        StatusLine statusLine = new BasicStatusLine(HttpVersion.HTTP_1_1, status, "");
        Header contentLength = new BasicHeader("Content-Length", "0");

        // A status line, "Content-Length: 0" and a blank line make a complete response with no
        // body.
        String response = statusLine + CRLF + contentLength + CRLF + CRLF;

        OutputStream output = mClient.getOutputStream();
        output.write(response.getBytes());
        output.flush();
    }

    private void respondServerError() throws IOException {
        sendResponse(HttpStatus.SC_INTERNAL_SERVER_ERROR);
    }
}
