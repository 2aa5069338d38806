/*
 * Finds a storage root on the device and derives the ENPC/series and ENPC/res folders from it, as
 * default methods that implementers inherit. getStorageFolderPath is the entry point: it trusts a
 * root cached in the default SharedPreferences only if both folders still exist there, then scans
 * environment variable values and mount points with findBasePath. As a last resort it accepts a
 * root that holds one of two Android/data package folders and creates the ENPC folders under it.
 * Each successful scan writes the root back to the preferences, so the next call stops at the
 * cache.
 */
package fr.zennofen.mediaplayer.core.utils.intefaces;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import fr.zennofen.mediaplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public interface IAccessFile {

    String BASE_ANDROID_DATA_FOLDER = "Android/data";
    String BASE_FOLDER_NAME = "ENPC";
    String MEDIA_FOLDER_NAME = "series";
    String RESOURCE_FOLDER_NAME = "res";

    String PACKAGE_NAME_EDIPLAY = "air.com.ediser.ediserbox";
    String PACKAGE_NAME_EDISERVER = "com.ediplayservice.ediser.ediplayserver";

    default boolean isFileExist(String path) {
        File file = new File(path);
        return file.exists();
    }

    default boolean deleteFile(String path) {
        File file = new File(path);
        return file.delete();
    }

    default boolean isFileExistAndIsDirectory(String folderPath) {
        File folder = new File(folderPath);
        return (folder.exists() && folder.isDirectory());
    }

    /**
     * Returns true without touching the disk when the directory already exists; otherwise mkdirs
     * also creates missing parents and returns false on failure, including when a regular file
     * already occupies that path.
     */
    default boolean createFolder(String folderPath) {

        File file = new File(folderPath);
        if(file.exists() && file.isDirectory()) {
            return true;
        }
        return file.mkdirs();
    }

    /**
     * Enregistre le chemin de la racine du stockage si sa valeur est differente dans les SharedpPreferences
     * @param context
     * @param path
     */
    static void saveBasePathInSharedPreferences(Context context, String path) {
        // Writes only when the stored value is missing or differs; apply() updates the in-memory
        // preferences at once and writes to disk in the background.
        if (path != null) {
            SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
            String savedPath = shPref.getString(context.getString(R.string.pref_key_storage_path), null);
            if (savedPath == null || !(savedPath.equals(path))) {
                shPref.edit().putString(context.getString(R.string.pref_key_storage_path), path).apply();
            }
        }
    }

    /**
     * A root counts only when both <root>/ENPC/series and <root>/ENPC/res are directories; a null
     * root, as from an absent preference, returns false.
     */
    default boolean isMediaAndResourcesPathExist(String folderPath) {
        if (folderPath == null) {
            return false;
        }

        String mediaFolderPath = folderPath + File.separator + BASE_FOLDER_NAME + File.separator + MEDIA_FOLDER_NAME;
        String ressourceFolderPath = folderPath + File.separator + BASE_FOLDER_NAME + File.separator + RESOURCE_FOLDER_NAME;

        return (isFileExistAndIsDirectory(mediaFolderPath) && isFileExistAndIsDirectory(ressourceFolderPath));
    }

    /**
     *
     * @param basePathFolder Le chemin vers le dossier où sont stockees les bases donnees  d'epiplay
     * @return True si un des dossiers existe et si un des packagename est present dans le chemin fourni en parametre
     */
     default boolean isEpiplayDataPathExist(String basePathFolder) {
        if (basePathFolder == null) {
            return false;
        }

        boolean isAndroidFolderExist = false;
        String androidFolder = basePathFolder+ File.separator +BASE_ANDROID_DATA_FOLDER;
        //air.com.ediser.ediserbox ou com.ediplayservice.ediser.ediplayserver
        String dataPath = androidFolder + File.separator + PACKAGE_NAME_EDIPLAY;

        if (isFileExistAndIsDirectory(dataPath)) {
            isAndroidFolderExist = true;
        }
        else if (isFileExistAndIsDirectory(androidFolder + File.separator + PACKAGE_NAME_EDISERVER)) {
            isAndroidFolderExist = true;
        }
        return (isAndroidFolderExist);
    }

    /**
     * @return La racine du stockage sinon null
     */
    default String getStorageFolderPath(Context context) {

        // The first four passes look only for a root that already holds both ENPC folders, in this
        // order: cached preference, environment values, a scan to depth 3, then a scan to depth 5,
        // so the cheapest checks run first.
        String path;

        //Recherche dans les SharedPreferences
        path = getDataFolderSharedPreferences(context);
        if (path != null) {
            return path;
        }
        //Recherche dans System.getenv()
        path = chooseBasePath(context, getDataFolderFromSystemGetenv(false));
        if (path != null) {
            return path;
        }
        //Recherche 3 niveaux en profondeur
        path = getMountPointPathByDepth(context, 0, 3, false);
        if (path != null) {
            return path;
        }
        //Recherche 5 niveaux en profondeur
        path = getMountPointPathByDepth(context, 0, 5, false);
        if (path != null) {
            return path;
        }

        //Recherche dans System.getenv()
        path = chooseBasePath(context, getDataFolderFromSystemGetenv(true));
        //Recherche 3 niveaux en profondeur
        if (path == null) {
            // Reached only when no environment value held a package folder; the same mount points
            // are then scanned for that looser match, shallow first.
            path = getMountPointPathByDepth(context, 0, 3, true);
        }
        //Recherche 5 niveaux en profondeur
        if (path == null) {
            path = getMountPointPathByDepth(context, 0, 5, true);
        }
        // Only a root found by the package-folder passes gets here; creating the ENPC folders lets
        // the cached root pass isMediaAndResourcesPathExist on the next call. The createFolder
        // results are not checked.
        if (path != null) {
            String mediaFolderPath = path + File.separator + BASE_FOLDER_NAME + File.separator + MEDIA_FOLDER_NAME;
            String ressourceFolderPath = path + File.separator + BASE_FOLDER_NAME + File.separator + RESOURCE_FOLDER_NAME;

            createFolder(mediaFolderPath);
            createFolder(ressourceFolderPath);

            return path;
        }

        //Ne rien faire
        return null;
    }


    /**
     * Tries start points in a fixed order and stops at the first one under which findBasePath
     * finds a match: external storage, /mnt, /storage, the app files directory, then app external
     * directories from API 19 and volume names from API 29.
     */
    default String getMountPointPathByDepth(Context context, int min, int max, boolean isFolderEpiplay) {
        String path;

        path = findBasePath(Environment.getExternalStorageDirectory().getAbsolutePath(), min, max, isFolderEpiplay);

        if (path == null) {
            path = findBasePath(("/mnt"), min, max, isFolderEpiplay);
        }

        if (path == null) {
            path = findBasePath(("/storage"), min, max, isFolderEpiplay);
        }

        if (path == null && context != null) {
            path = findBasePath(context.getFilesDir().getAbsolutePath(), min, max, isFolderEpiplay);
        }

        if (path == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            File[] dirs = context.getExternalFilesDirs(null);
            for (File dir : dirs) {
                if (dir != null) {
                    path = findBasePath(dir.getAbsolutePath(), min, max, isFolderEpiplay);
                    if (path != null) {
                        break;
                    }

                    // Splitting at "Android" keeps the text before its first occurrence, so
                    // "/storage/ABCD-1234/Android/data/x/files" becomes "/storage/ABCD-1234/", the
                    // volume root holding that app folder.
                    path = findBasePath(dir.getAbsolutePath().split("Android")[0], min, max, isFolderEpiplay);
                    if (path != null) {
                        break;
                    }
                }
            }

            if (path == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Set<String> volumeNames = MediaStore.getExternalVolumeNames(context);
                for (String volumeName : volumeNames) {
                    path = findBasePath("/storage/"+volumeName.toUpperCase(), min, max, isFolderEpiplay);
                    if (path != null) {
                        break;
                    }
                }
            }
        }

        // A hit from these scans is cached, so the next getStorageFolderPath call can return it
        // from the preferences if the ENPC folders exist there.
        if (context != null && path != null) {
            saveBasePathInSharedPreferences(context, path);
        }
        return path;
    }

    /**
     * Depth-first search: the start directory is at level currentLevel and each child one deeper,
     * so with 0 and 3 directories up to three levels below the start are tested and a level-4 call
     * returns null at once. The first match in listFiles order wins, and File does not guarantee
     * that order.
     */
    default String findBasePath(String startPath, int currentLevel, int maxLevel, boolean isFolderEpiplay) {

        if (currentLevel > maxLevel) {
            return null;
        }

        if (startPath == null) {
            return null;
        }


        // The start is tested before its children, so a shallower match returns before any of its
        // subdirectories are searched.
        boolean exist = (isFolderEpiplay ? isEpiplayDataPathExist(startPath) : isMediaAndResourcesPathExist(startPath));

        if (exist) {
            return startPath;
        }

        File startDir = new File(startPath);

        File[] files = startDir.listFiles();
        String foundPath;
        if (files == null || files.length == 0) {
            return null;
        }
        for (File subDir : files) {
            if (subDir.isDirectory()) {
                foundPath = findBasePath(subDir.getAbsolutePath(), currentLevel+1, maxLevel, isFolderEpiplay);
                if (foundPath != null) {
                    return foundPath;
                }
            }
        }

        return null;
    }

    /**
     * Cherche les dossier correspondant  = /ENPC/series ou /Android/data/packagename
     * @return  La liste des chemins des stockages
     */
    default ArrayList<String> getDataFolderFromSystemGetenv(boolean isFolderEpiplay) {

        // Each environment value beginning with "/" is a candidate root; one trailing slash is
        // removed, so "/sdcard/" is tested as "/sdcard" while "/" stays unchanged. A value listing
        // several paths, such as "/a:/b", is tested as a single string.
        Map<String, String> map  = System.getenv();
        ArrayList<String> list = new ArrayList<>();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            String path = entry.getValue();
            if (path.startsWith("/")) {
                if (path.endsWith("/") && path.length() > 1) {
                    path = path.substring(0, path.length()-1);
                }

                if (isFolderEpiplay) {
                    if (isEpiplayDataPathExist(path)) {
                        list.add(path);
                    }
                }
                else {
                    if (isMediaAndResourcesPathExist(path)) {
                        list.add(path);
                    }
                }
            }
        }

        return list;
    }

    /**
     * Takes only the first candidate, and System.getenv() gives no order, so with several matches
     * the pick is not predictable; the pick is also cached.
     */
    default String chooseBasePath(Context context, ArrayList<String> allPath) {
        String basePath = null;
        if (allPath == null || allPath.isEmpty()) {
            return null;
        }

        basePath = allPath.get(0);

        if (basePath == null) {
            return null;
        }

        if (context != null) {
            saveBasePathInSharedPreferences(context, basePath);
        }

        return basePath;
    }

    /**
     * Verifie  que le chemin stocke dans les SharedPreferences est  toujours valide
     * @return  NULL si les SharedPreferences sont a NULL ou si elles sont differentes du  storage path actuel sinon  valeur stockee
     */
    default String getDataFolderSharedPreferences(Context context) {
        // A stale or absent cached root gives null, so getStorageFolderPath goes on to scan.
        SharedPreferences shPref = PreferenceManager.getDefaultSharedPreferences(context);
        String savePathFolderStorage = shPref.getString(context.getString(R.string.pref_key_storage_path), null);

        return isMediaAndResourcesPathExist(savePathFolderStorage) ? savePathFolderStorage : null;
    }


    /**
     * Evalue si un dossier de stockage est trouve
     *
     * @return true si un chemin de stockage est trouve, sinon false
     */
    default boolean initializeDataFolders(Context context) {
        // Runs the full getStorageFolderPath search, which also caches the root and may create the
        // ENPC folders, and reports only whether a root was found.
        String basePath = getStorageFolderPath(context);

        if (basePath == null || basePath == "") {
            return false;
        }

        return true;
    }


    /**
     * 
     * @return Chemin du dossier des medias
     */
    default String getMediaFolderPath(Context context) {
        // Each call repeats the storage search before appending ENPC/series, and returns null when
        // no root is found or the folder is not a directory.
        String basePath = getStorageFolderPath(context);
        String mediaFolderPath = "";
        if (basePath == null || basePath.equals("")) {
            return null;
        }
        mediaFolderPath = basePath+File.separator+BASE_FOLDER_NAME+ File.separator +MEDIA_FOLDER_NAME;

        return isFileExistAndIsDirectory(mediaFolderPath) ? mediaFolderPath : null;
    }

    /**
     * 
     * @return Chemin du dossier des ressources
     */
    default String getRessourceFolderPath(Context context) {

        String basePath = getStorageFolderPath(context);

        String ressourceFolderPath = "";
        if (basePath == null || basePath.equals("")) {
            return null;
        }

        ressourceFolderPath = basePath+File.separator+BASE_FOLDER_NAME+ File.separator +RESOURCE_FOLDER_NAME;
  
    return isFileExistAndIsDirectory(ressourceFolderPath) ? ressourceFolderPath : null;
    }
}
