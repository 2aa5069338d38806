/*
 * Answers one HTTP/1.0 request on an accepted socket by streaming a media file through a cipher.
 * run reads request lines until a GET line, resolves the path under the media folder and checks
 * canonically that it stays inside. It derives a group code from the first three path segments and
 * asks RightsManager for that group's Cipher. It then sends a status line, headers and the
 * CipherInputStream output. Failures become ServerException or IOException and are answered with a
 * bare status line, and the finally block closes the writer, reader, file stream and socket, so
 * each socket carries exactly one request.
 */
package fr.zennofen.mediaplayer.server.core;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import fr.zennofen.mediaplayer.RightsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;

public class ClientSocketHandler implements Runnable {

    private Socket socket;
    /**
     * Root folder against which every route is resolved and contained; group folders are three
     * levels below it.
     */
    private String mediaFolderPath;
    private RightsManager rightsManager;

    public ClientSocketHandler(Socket socket, RightsManager rightsManager, String mediaFolderPath) {
        this.socket = socket;
        this.rightsManager = rightsManager;
        this.mediaFolderPath = mediaFolderPath;
    }

    @Override
    public void run() {
        BufferedReader socketReader = null;
        PrintStream socketWriter = null;
        InputStream socketStream = null;

        try {
            socketReader = new BufferedReader(new InputStreamReader(this.socket.getInputStream()));
            // Stays null until the file is opened, so the finally block closes a file stream only
            // when one exists.
            socketStream = null;
            socketWriter = new PrintStream(this.socket.getOutputStream());

            //Récupération de la route HTTP
            String route = this.getRoute(socketReader);
            // Null both for a missing file and for a path that resolves outside the media folder,
            // such as one using "..", so both give 404.
            final File fileToRead = this.getAbsoluteFilePathInExternalStorage(route);
            if (fileToRead == null) {
                throw new ServerException(404, "Not Found");
            }

            //Détection de la clé de chiffrement partagée pour ce fichier
            String groupFileCode = getGroupName(route, fileToRead);
            // Routes with fewer than three segments have no group and get a 403, even if the file
            // exists. So does a file that resolves outside the group the route names.
            if (groupFileCode == null) {
                throw new ServerException(403, "Forbidden");
            }
            Cipher cipher = null;
            try {
                // A null cipher, meaning no usable key for the group, is answered with 403; the
                // three crypto exceptions map to 500.
                cipher = rightsManager.getCipher(groupFileCode);
                if (cipher == null) {
                    throw new ServerException(403, "Forbidden");
                }
            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
                throw new ServerException(500, "Server Internal Error");
            }
            socketStream = new FileInputStream(fileToRead);
            // The bytes sent are the output of the group's cipher applied to the file contents,
            // not the raw file bytes.
            socketStream = new CipherInputStream(socketStream, cipher);

            //Détection du type de fichier à stream
            String mimeType = this.detectMimeType(route);

            //Settings du fichier envoyé dans le HEADER
            socketWriter.println("HTTP/1.0 200 OK");
            socketWriter.println("Content-Type: " + mimeType);
            // The length sent is the file's size on disk.
            socketWriter.println("Content-Length: " + fileToRead.length());
            // The wildcard lets pages from any origin read the response.
            socketWriter.println("Access-Control-Allow-Origin: *"); //Controle des CORS
            socketWriter.println(); //Fin du HEADER

            //Envoyer le fichier
            byte[] buffer = new byte[1024];
            int lastRead;
            // read returns -1 at end of stream; the final partial chunk is written using lastRead,
            // not the buffer size.
            while (-1 != (lastRead = socketStream.read(buffer))) {
                socketWriter.write(buffer, 0, lastRead);
            }
        } catch (ServerException e) {
            // The exception message is "code text", so a missing file gives the line "HTTP/1.0 404
            // Not Found", followed by a blank line and no body.
            String errorMessage = "HTTP/1.0 " + e.getMessage();
            Log.e("ClientSocketHandler", "ServerException : " + errorMessage);
            if (socketWriter != null) {
                socketWriter.println(errorMessage);
                socketWriter.println(); //Fin du HEADER
            }
        } catch (IOException e) {
            // Covers failures while reading the request, opening the file or writing the response.
            String errorMessage = "HTTP/1.0 500 Server Internal Error";
            Log.e("ClientSocketHandler", "IOException : " + errorMessage + " -> " + e.getMessage());
            if (socketWriter != null) {
                socketWriter.println(errorMessage);
                socketWriter.println(); //Fin du HEADER
            }
        } finally {
            //Close all
            if (socketWriter != null) {
                // Flushing before close makes sure buffered status lines and body bytes reach the
                // client.
                socketWriter.flush();
                socketWriter.close();
            }
            if (socketReader != null) {
                try {
                    socketReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (socketStream != null) {
                try {
                    socketStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                // The socket is closed after all its streams whatever the outcome, ending the
                // connection after one request.
                this.socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private String getGroupName(String route, File file) {
        try {
            // For the route "g1/g2/g3/video.mp4" the segments are g1, g2, g3 and video.mp4; the
            // file must lie under mediaFolder/g1/g2/g3 and the group code is "g1_g2_g3". Missing
            // segments throw an index exception that is caught and returns null.
            String[] tmpTab = Uri.decode(route).split("/");
            if (!this.isInsideFolder(file, this.mediaFolderPath + File.separator + tmpTab[0] + File.separator + tmpTab[1] + File.separator + tmpTab[2]))
                return null;
            return tmpTab[0] + "_" + tmpTab[1] + "_" + tmpTab[2];
        } catch (Exception e) {
            Log.e("getDecodedKey", "error split url : " + route + " : " + e.getMessage());
            return null;
        }
    }

    private String getRoute(BufferedReader socketReader) throws IOException, ServerException {
        String route = null;

        // Lecture des lignes du header jusqu'à la requête GET.
        String line = null;
        while (true) {
            line = socketReader.readLine();
            // isEmpty covers both null, at end of stream, and the blank line that ends the
            // headers; either stops the search with route still null, which gives 400.
            if (TextUtils.isEmpty(line)) {
                break;
            }
            // Only GET is accepted; lines of other methods are skipped until the blank line, which
            // leads to 400.
            if (line.startsWith("GET /")) {
                int start = line.indexOf('/') + 1;
                int end = line.indexOf(' ', start);
                // For "GET /a/b.mp4 HTTP/1.0", start is 5, end is the next space, and the route is
                // "a/b.mp4" with no leading slash. Without a space after the path it stays null.
                if (end != -1)
                    route = line.substring(start, end);
                break;
            }
        }

        if (route == null) {
            throw new ServerException(400, "Bad Request");
        }

        return route;
    }

    private File getAbsoluteFilePathInExternalStorage(String filePath) {
        // Percent-escapes are decoded before joining, so "%20" in the route becomes a space in the
        // file name.
        String decodedFilePath = Uri.decode(filePath);
        String absoluteFilePath = this.mediaFolderPath + File.separator + decodedFilePath;
        File absoluteFile = new File(absoluteFilePath);
        // The file must exist and its canonical path must start with the media folder's canonical
        // path.
        if (absoluteFile.exists() && this.isInsideFolder(absoluteFile, this.mediaFolderPath))
            return absoluteFile;
        else
            return null;
    }

    private boolean isInsideFolder(File file, String folderPath) {
        try {
            // getCanonicalPath drops the trailing separator, so it is re-added; without it a base
            // "/media" would also accept "/media2/x".
            String basePath = new File(folderPath + File.separator).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) {
                basePath += File.separator;
            }
            // Canonical paths resolve ".." and symbolic links before the prefix test.
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside the folder.
            return false;
        }
    }

    /**
     * Matched on the still-encoded route and case-sensitively, so a name ending in ".MP4" gives
     * 415.
     */
    private String detectMimeType(String mediaPath) throws ServerException {
        if (TextUtils.isEmpty(mediaPath))
            throw new ServerException(415, "Unsupported Media Type");

        if (mediaPath.endsWith(".mp4"))
            return "video/mp4";
        else if (mediaPath.endsWith(".m4v"))
            return "video/m4v";
        else if (mediaPath.endsWith(".html"))
            return "text/html";
        else if (mediaPath.endsWith(".js"))
            return "application/javascript";
        else if (mediaPath.endsWith(".css"))
            return "text/css";
        else
            throw new ServerException(415, "Unsupported Media Type");
    }

    /**
     * Internal class which represent an HTTP server error.
     */
    private static class ServerException extends Exception {
        public ServerException(int errorCode, String errorMessage) {
            // The message joins code and text with a space; run only prefixes "HTTP/1.0 " to build
            // the status line.
            super(errorCode + " " + errorMessage);
        }
    }
}
