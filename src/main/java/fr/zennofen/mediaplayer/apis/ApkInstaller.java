/*
 * Keeps update APK files in one storage folder and hands their install, and the removal or launch
 * of other packages, to the system through intents. installAPK builds the file path from
 * getPathFileDirectoryApk and a name such as getApkFileName returns, starts the installer, closes
 * the current task and stops the local server. removeAPKFiles and isApkExist read the same folder,
 * so all three agree on where APKs live. Uninstalling checks each of two fixed packages: an
 * installed one gets a system delete prompt, and a missing one has its leftover data folder
 * deleted on a one-shot background thread.
 */
package fr.zennofen.mediaplayer.apis;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import androidx.core.content.FileProvider;

import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;
import fr.zennofen.mediaplayer.server.ServerService;

import java.io.File;

public final class ApkInstaller implements IAccessFile {

    private static ApkInstaller instance;

    //Singleton
    private ApkInstaller(){ }

    /**
     * Double-checked lazy creation under the class lock; the instance holds no fields, so any
     * caller gets the same behaviour.
     */
    public static ApkInstaller getInstance() {
        if (instance == null) {
            synchronized (ApkInstaller.class) {
                if (instance == null) {
                    instance = new ApkInstaller();
                }
            }
        }
        return instance;
    }

    public static void installAPK(String apkFileName , Context context) {
        String path = getPathFileDirectoryApk(context);
        Intent goToInstall;
        File intentFile = new File(path, apkFileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri downloadedApk = FileProvider.getUriForFile(context, "fr.zennofen.mediaplayer.provider", intentFile);
            goToInstall = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            goToInstall.setData(downloadedApk);
            goToInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            goToInstall.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
        } else {
            Uri downloadedApk = Uri.fromFile(intentFile);
            goToInstall = new Intent(Intent.ACTION_VIEW);
            goToInstall.setDataAndType(downloadedApk, "application/vnd.android.package-archive");
        }

        // NEW_TASK is needed because the context may not be an Activity, and starting an activity
        // from a non-Activity context requires it.
        goToInstall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(goToInstall);
        // Finishing every activity of this affinity happens only after the installer has been
        // started, so the installer is left in front.
        if (context instanceof Activity) {
            ((Activity) context).finishAffinity();// for closing current Activity
        }
        ServerService.stopServer(context, false);
    }

    /**
     * Only the top level of the folder is scanned, and every name ending in ".apk" is deleted with
     * failures ignored; listFiles gives null when the folder is missing or unreadable, and then
     * nothing is done.
     */
    public static void removeAPKFiles(Context context) {
        String filesDir = getPathFileDirectoryApk(context);
        File downloadDir = new File(filesDir);
        File[] files = downloadDir.listFiles();
        if (files != null) for (File file : files) {
            String path = file.getAbsolutePath();
            if (path.endsWith(".apk")) {
                file.delete();
            }
        }
    }

    public static String getPathFileDirectoryApk(Context context) {
        try {
            // getExternalFilesDir returns null when external storage is unavailable; the resulting
            // NullPointerException makes the public Downloads folder the fallback.
            return context.getExternalFilesDir(null).getAbsolutePath();
        } catch (NullPointerException e) {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
        }
    }

    public static String getApkFileName(Context context, String numVersion) {
        // For example, package "a.b" and version "12" give "a.b-12.apk".
        return context.getPackageName()+ "-" + numVersion + ".apk";
    }

    public static boolean isApkExist(Context context, String numVersion) {
        String baseFolder = getPathFileDirectoryApk(context);
        String fileName = getApkFileName(context, numVersion);
        // The separator is appended only when missing, so ".../files" becomes ".../files/" and
        // joins the file name with exactly one separator.
        if (!baseFolder.endsWith(File.separator)) {
            baseFolder = baseFolder + File.separator;
        }

        File apkFile = new File(baseFolder + fileName);
        return apkFile.exists();
    }

    public void uninstallEdiplayAndEdiserServer(Context context) {
        uninstallApp(context,"air.com.ediser.ediserbox");
        uninstallApp(context,"com.ediplayservice.ediser.ediplayserver");
    }

    /**
     * getPackageInfo serves only as an installed check: it throws NameNotFoundException when the
     * package is absent, which selects the cleanup branch instead of the delete prompt.
     */
    private void uninstallApp(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName,PackageManager.GET_META_DATA);
            Uri packageUri = Uri.parse("package:" + packageName);
            context.startActivity(new Intent(Intent.ACTION_DELETE, packageUri));
        } catch (PackageManager.NameNotFoundException e) {
            removePackageDataFolders(context, packageName);
        }
    }

    public void launchEdiplay(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            // Returns silently when the package is not installed.
            packageManager.getPackageInfo("air.com.ediser.ediserbox",PackageManager.GET_META_DATA);
            Intent launchIntent = packageManager.getLaunchIntentForPackage("air.com.ediser.ediserbox");
            context.startActivity(launchIntent);
        } catch (PackageManager.NameNotFoundException e) {
            //Package not installed, nothing to launch
        }
    }

    private void removePackageDataFolders(Context context, String name) {
        // getStorageFolderPath and isFileExistAndIsDirectory come from IAccessFile; a null storage
        // path skips the cleanup.
        String externalStorage = getStorageFolderPath(context);
        if (externalStorage != null) {
            String path = externalStorage + File.separator + "Android/data" + File.separator + name;
            if (isFileExistAndIsDirectory(path)) {
                // The thread is named after the last package segment, "x.y.zed" giving "zed"; a
                // name of only dots splits to an empty array and takes the fallback name.
                String[] arrayName = name.split("\\.");
                //Thread name is the last segment of the package name
                String commonThreadName;
                if (arrayName.length > 0) {
                    commonThreadName = arrayName[arrayName.length - 1];
                } else {
                    commonThreadName = "CommonNameThread";
                }
                // Each call makes a new thread that quits after its single deletion.
                new DeleteDirectory(commonThreadName).startHandler(path);
            }
        }
    }

    private static class DeleteDirectory extends HandlerThread {

        public DeleteDirectory(String name) {
            super(name, Process.THREAD_PRIORITY_BACKGROUND);
        }

        /**
         * A HandlerThread returns a null looper until started, so start must come before
         * getLooper.
         */
        public void startHandler(String filePath) {
            if (!isAlive()) {
                start();
            }
            Handler handler = new Handler(getLooper());
            handler.post(() -> {
                File file = new File(filePath);
                deleteDirectory(file);
                quitHandler();
            });
        }

        /**
         * Remove directory an all inside
         * @param element the directory to remove
         * @return true if is removed
         */
        private boolean deleteDirectory(File element) {
            // Children are removed first because File.delete fails on a non-empty folder; a plain
            // file lists as null and is deleted directly, and only the top element's result is
            // returned.
            File[] contents = element.listFiles();
            if (contents != null) {
                for (File file : contents) {
                    deleteDirectory(file);
                }
            }
            return element.delete();
        }

        private void quitHandler() {
            // quitSafely, from API 18, lets already-queued messages finish; older versions use
            // quit.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                quitSafely();
            } else {
                quit();
            }
        }
    }
}
