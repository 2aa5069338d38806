/*
 * Sets up the process when the app starts. It broadcasts a request for a launcher shortcut to
 * MainActivity, then imports a backup file from external storage into the default shared
 * preferences once. Outside LeakCanary's analyzer process, it installs LeakCanary and chains its
 * own uncaught-exception logging in front of the previous default handler. A preference flag makes
 * the import a one-time step, and a valid backup on an already initialised box triggers a
 * TokenRequest.
 */
package fr.zennofen.mediaplayer;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.squareup.leakcanary.LeakCanary;

import fr.zennofen.mediaplayer.apis.core.ApiInterface;
import fr.zennofen.mediaplayer.apis.modules.config.TokenRequest;
import fr.zennofen.mediaplayer.core.utils.intefaces.IAccessFile;
import fr.zennofen.mediaplayer.util.RLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class MediaPlayerApplication extends Application implements IAccessFile {

    private static final String TAG = "MediaPlayerApplication";
    /**
     * Captured before replacement so the new handler can hand each crash on to it after logging.
     */
    private Thread.UncaughtExceptionHandler defaultUncaughtHandler;

    @Override
    public void onCreate() {
        super.onCreate();
        configApp();

        if (LeakCanary.isInAnalyzerProcess(this)) {
            // This process is dedicated to LeakCanary for heap analysis.
            // You should not init your app in this process.
            return;
        }
        LeakCanary.install(this);

        defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();
        // Logs first, then delegates; the previous handler, if any, decides what happens to the
        // process.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            handleUncaughtException(e);
            if (defaultUncaughtHandler != null)
            {
                defaultUncaughtHandler.uncaughtException(thread, e);
            }
        });
    }

    private void handleUncaughtException(Throwable e)
    {
        RLog.e(getApplicationContext(), TAG, "Uncaught Exception", e);

        try
        {
            // Waits 200 ms before control goes back to the chained handler; an interrupt only ends
            // the wait early.
            Thread.sleep(200);
        }
        catch (InterruptedException ex) { }

    }

    private void configApp() {

        shortcutIcon();

        // An IOException while reading the backup is printed and swallowed; the done flag is not
        // written in that case, so the import is tried again on the next start.
        try {
            saveEdiplayBackup();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    private void saveEdiplayBackup() throws IOException {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // La sauvegrde n'a pas encore été affectée ?
        if (!preferences.getBoolean(getResources().getString(R.string.pref_key_is_ediplay_backup_allready_saved), false)) {
            File backupEdiplay = getEdiplayBackupfile();
            SharedPreferences.Editor editor = preferences.edit();

            if (backupEdiplay != null) {
                String content = getFileContents(backupEdiplay);
                // The file lines are joined with no separator and then split on "_". Example:
                // "T_A_B_X" stores token "T", number "A_B" and box id "X"; any part after the
                // fourth is ignored.
                String[] tokenCarnet = content.split("_");

                if (tokenCarnet.length >= 4) {
                    editor.putString(getResources().getString(R.string.pref_key_token_id), tokenCarnet[0])
                            .putString(getResources().getString(R.string.pref_key_num_autoecole), tokenCarnet[1] + "_" + tokenCarnet[2])
                            .putString(getResources().getString(R.string.pref_key_id_box), tokenCarnet[3]);
                } else {
                    // A file with fewer than 4 parts is treated as absent, so no token request
                    // follows; the done flag is still set, so the file is not read again.
                    backupEdiplay = null;
                }
            }

            // A single apply writes the imported values together with the done flag.
            editor.putBoolean(getResources().getString(R.string.pref_key_is_ediplay_backup_allready_saved), true).apply();

            // Si la box est déjà initialisée, on relance la requête de token
            if (backupEdiplay != null && preferences.getBoolean(getResources().getString(R.string.pref_key_initialized), false)) {
                ApiInterface.launchRequest(new TokenRequest(), this);
            }
        }
    }

    private File getEdiplayBackupfile() {
        // Fixed file name at the root of external storage; null is returned when it does not
        // exist.
        File fileBackup = new File(Environment.getExternalStorageDirectory() + File.separator + "ediplay_backup.dat");

        if (fileBackup.exists()) {
            return fileBackup;
        } else {
            return null;
        }
    }

    private String getFileContents(File file) throws IOException {
        // Reads with the platform default charset; readLine drops the line breaks.
        final InputStream inputStream = new FileInputStream(file);
        final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder builder = new StringBuilder();

        boolean done = false;
        while (!done) {
            final String line = bufferedReader.readLine();
            done = (line == null);

            if (line != null) {
                builder.append(line);
            }
        }

        bufferedReader.close();
        inputStream.close();
        return builder.toString();
    }

    private String numVersionOfVirtuelBox() {
        PackageManager pm = getPackageManager();
        String versionName = null;
        try {
            // Returns null when the package lookup fails, since the exception is ignored.
            PackageInfo pInfo = pm.getPackageInfo("fr.zennofen.mediaplayer", 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return versionName;
    }

    private void shortcutIcon() {
        Intent shortcutIntent = new Intent(getApplicationContext(), MainActivity.class);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shortcutIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Intent shortcut = new Intent();
        // Asks the launcher not to add a second copy of the shortcut.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        Parcelable icon = Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.mipmap.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,icon);
        // Launcher broadcast action; it is sent on every app start, and only launchers that handle
        // this action react to it.
        shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        getApplicationContext().sendBroadcast(shortcut);
    }
}
