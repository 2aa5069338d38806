/*
 * Works on per-series media folders under ENPC/series and on files under ENPC/res, with both paths
 * resolved through IAccessFile. It maps ids to folders, lists files with their sizes, fingerprints
 * subfolders and deletes files. An id becomes a relative folder by turning each "_" into a path
 * separator, and listings come back as "name$value" strings.
 */
package fr.zennofen.mediaplayer.core.utils.intefaces;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public interface IAccessMediaAndRessource extends IAccessFile {

    /**
     * Deletes only entries directly inside each series folder; a non-empty subfolder cannot be
     * removed by File.delete and makes the result false. Once one delete fails, res is false and
     * the && skips every remaining delete call, so later files stay on disk.
     */
    default boolean deleteMedias (ArrayList<String> seriesId, Context context) {

        boolean res = true;

        if (seriesId == null || seriesId.isEmpty()) {
            return res;
        }

        ArrayList<String> listFolder = getAbsolutePathsSeriesFolders(seriesId, context);

        for (String path : listFolder) {
            File folderSerie = new File(path);

            if (folderSerie.exists() && folderSerie.isDirectory()) {

                File[] filesList = folderSerie.listFiles();
                if (filesList != null) {
                    for(File f : filesList) {
                        if (res && f.delete()) {
                            res = true;
                        }
                        else {
                            res = false;
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns null for a null or empty list, otherwise one absolute folder path per id in input
     * order, each under the media folder and ending with a separator.
     */
    default ArrayList<String> getAbsolutePathsSeriesFolders(ArrayList<String> seriesId, Context context) {

        if (seriesId == null || seriesId.isEmpty()) {
            return null;
        }

        ArrayList<String> listFolder;

        String path = getMediaFolderPath(context);

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        listFolder = new ArrayList<String>();
        for (String id : seriesId) {

            String s = getSerieIdOrDvdIdToEndPathFolder(id);

            listFolder.add(path + s);
        }

        return listFolder;
    }

    /**
     * Creates the series folder when absent, so a first call for a new id returns an empty list
     * instead of failing. Each entry joins the name and byte length with "$", e.g. "a.mp4$2048";
     * subdirectories are listed the same way.
     */
    default ArrayList<String> getFilesOfSeriesWithSizeBytes(String basePath, String serieIdAndLang) {
        ArrayList<String> listFiles = new ArrayList<>();
        String path = basePath;

        if (path == null) {
            return listFiles;
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        path = path+ getSerieIdOrDvdIdToEndPathFolder(serieIdAndLang);
        File folderSerie = new File(path);
        if (!folderSerie.exists()) {
            folderSerie.mkdirs();
        }

        if (folderSerie.isDirectory()) {
            File[] filesList = folderSerie.listFiles();

            if (filesList == null) {
                return listFiles;
            }

            for(File f : filesList) {
                listFiles.add(f.getName()+"$"+f.length());
            }
        }

        return listFiles;
    }

    /**
     * A null base path returns false, while a null or empty name list returns true because there
     * is nothing to delete. Unlike deleteMedias, every name is tried even after a failure; the
     * result is false if any delete failed, including a name that does not exist.
     */
    default boolean deleteFilesOfSeries(String basePath, String serieIdAndLang, ArrayList<String> listFilesName) {
        String path = basePath;

        if (path == null) {
            return false;
        }

        if (listFilesName == null) {
            return true;
        }
        if (listFilesName.isEmpty()) {
            return true;
        }

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        path += getSerieIdOrDvdIdToEndPathFolder(serieIdAndLang);

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        boolean res = true;
        for (String name : listFilesName) {
            if (!deleteFile(path + File.separator + name)) {
                res = false;
            }
        }

        return res;
    }

    /**
     * Every "_" is replaced and a separator appended, so "12_FR" becomes "12/FR/" on Android; a
     * null id throws NullPointerException.
     */
    default String getSerieIdOrDvdIdToEndPathFolder(String serieId) {
        return serieId.replace("_", File.separator)+ File.separator;
    }
 
    /**
     * @param serialIds Serie Id ou Dvd Id
     * @return liste des medias sous format SHA-1
     */
    default ArrayList<String> getListMediasEncoded(String folderSeriesPath, Set<String> serialIds) {
        // Entries from all ids go into one list in Set iteration order; a null path or id set
        // returns null rather than an empty list.
        if (folderSeriesPath == null || serialIds == null) {
            return null;
        }

        ArrayList<String> listMediasEncoded = new ArrayList<String>();

        for (String serieId : serialIds) {
            transformToListFilesMediaEncode(listMediasEncoded, folderSeriesPath, serieId);
        }

        return listMediasEncoded;
    }

    default void transformToListFilesMediaEncode(List<String> liste, String folderSeriesPath,  String serieId) {

        String path = folderSeriesPath;

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }

        File folderSeries = new File(path + getSerieIdOrDvdIdToEndPathFolder(serieId));

        if (folderSeries.isDirectory()) {

            File[] filesList = folderSeries.listFiles();
            if (filesList == null) {
                return;
            }
            // Each subfolder of a series folder yields one entry "<serieId>_<subfolder>$<digest>";
            // plain files at that level are ignored, and a subfolder whose listing fails is
            // skipped.
            for (File folderLanguage : filesList) {
                if (folderLanguage.isDirectory()) {
                    String fingerPrint = getDigest(folderLanguage);
                    if (fingerPrint != null) {
                        liste.add(serieId + "_" + folderLanguage.getName() + "$" + fingerPrint);
                    }
                }
            }
        }
    }

    /**
     *
     * @param folder Dossier contenant un ou plusieurs fichiers
     * @return Le code base64 contenant l'encodage de tous les fichiers dans le dossier
     */
    default String getDigest(File folder) {

        // The fingerprint depends only on the byte lengths of the folder's direct entries, fed in
        // as decimal text; names and content are not hashed, so a file changed without changing
        // size keeps the same digest.
        File[] fileList = folder.listFiles();

        if (fileList == null) {
            return null;
        }

        MessageDigest sha1 = null;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
            sha1.reset();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        // Sorting by path makes the digest independent of listFiles order, which File does not
        // fix.
        Arrays.sort(fileList);

        for (File file : fileList) {

            sha1.update(
                    String.valueOf(
                            file.length()
                    )
                            .getBytes()
            );
        }

        // A 20-byte SHA-1 digest encodes to 28 Base64 characters; NO_WRAP keeps them on one line
        // with no trailing newline, so the digest fits after "$" in a single entry.
        return Base64.encodeToString(sha1.digest(), Base64.NO_WRAP);
    }

    /**
     * After the first failed delete the && skips the remaining names, as in deleteMedias; names
     * are relative to the resource folder.
     */
    default boolean deleteRessources(ArrayList<String> ressources, Context context) {

        boolean res = true;

        if (ressources == null || ressources.isEmpty()) {
            return res;
        }

        String path = getRessourceFolderPath(context);

        if (!path.endsWith(File.separator)) {
            path += File.separator;
        }


        for (String file : ressources) {
            if (res && deleteFile(path + File.separator + file)) {
                res = true;
            }
            else {
                res = false;
            }
        }

        return res;
    }

    default ArrayList<String> getListRessourcesEncoded(String ressourcesPath) {
        ArrayList<String> liste = new ArrayList<>();
        if (ressourcesPath != null) {
            transformToListFilesResourcesEncode(liste, new File(ressourcesPath), "");
        }

        return liste;
    }

    /**
     * Recurses through the tree under root, carrying the path relative to root joined with "/",
     * and records each regular file as "<relative path>$<length>", e.g. "img/logo.png$5120".
     * Directories add no entry, and if root itself is a file the entry is "$<length>".
     */
    default void transformToListFilesResourcesEncode(List<String> liste, File root, String path) {

        File currentPath = new File(root, path);

        if (currentPath.isDirectory()) {

            File[] fileList = currentPath.listFiles();

            if (fileList != null) {
                for (File file : fileList) {

                    transformToListFilesResourcesEncode(liste, root, (path.isEmpty() ? "" : path+ "/")+file.getName());
                }
            }

        }
        else if (currentPath.isFile()) {

            liste.add(path + "$" + currentPath.length());
        }
    }
}
