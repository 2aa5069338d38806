/*
 * Checks, removes and installs one hard-coded package, treating a single version code as the
 * accepted one. Each check reads the package's versionCode and falls back to -1 when the package
 * manager does not know the name, so -1 means absent. An installed package with any other code
 * counts as old and can be handed to the system uninstall screen. The accepted build is copied
 * from the app's assets into its private files folder and handed to the package installer.
 * PackageReceiver deletes that copy when a broadcast names the package.
 */
package fr.zennofen.mediaplayer.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FlashUpdater {
	Context mCtx;

	public FlashUpdater(Context ctx) {
		mCtx = ctx;
	}

	public boolean bIsOldFlashPresent() {
		// Verifie en version courante est la version autorisee sur ce player ?
		PackageInfo info;
		int versionInstalled = -1;
		try {
			info = mCtx.getPackageManager().getPackageInfo(
					"com.adobe.flashplayer",
					PackageManager.GET_UNINSTALLED_PACKAGES);
			versionInstalled = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
		}
		
		// True only when an installed version differs from the accepted one; a missing package
		// (-1) is not counted as old.
		return versionInstalled >=0 && versionInstalled != 111115017;
	}

	public void vRemoveOldFlash() {
		// Verifie en version courante est la version autorisee sur ce player ?
		PackageInfo info;
		int versionInstalled = -1;
		try {
			info = mCtx.getPackageManager().getPackageInfo(
					"com.adobe.flashplayer",
					PackageManager.GET_UNINSTALLED_PACKAGES);
			versionInstalled = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
		}
		
		// This only opens the system uninstall screen; the user confirms it, and the removal
		// happens after this method returns.
		if (versionInstalled >=0 && versionInstalled != 111115017) {
			Uri packageUri = Uri.parse("package:com.adobe.flashplayer");
			Intent uninstallIntent = new Intent(
					Intent.ACTION_DELETE, packageUri);
			mCtx.startActivity(uninstallIntent);
		}
	}
	
	public boolean bIsNewFlashPresent() {
		// Verifie en version courante est la version autorisee sur ce player ?
		PackageInfo info;
		int versionInstalled = -1;
		try {
			info = mCtx.getPackageManager().getPackageInfo(
					"com.adobe.flashplayer",
					PackageManager.GET_UNINSTALLED_PACKAGES);
			versionInstalled = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(this.getClass().getSimpleName(), "Name not found", e);
		}
		
		// A missing package leaves -1, so this is false.
		return versionInstalled == 111115017;
	}

	public void vInstallNewFlash() {
		AssetManager assetManager = mCtx.getAssets();  
	    InputStream in = null;  
	    OutputStream out = null;  
	    try {  
	        in = assetManager.open("flashplayer-v11.1.115.17-1.jb.apk");  
	        // Every run overwrites the same file name in the files folder, which is the path
	        // PackageReceiver deletes.
	        out = new FileOutputStream(mCtx.getFilesDir().getAbsolutePath()
					+ "/" + "install_flash_player" + ".apk");  
            
	        //copy stream  
	        byte[] buffer = new byte[1024];  
	        int read;  
	        while((read = in.read(buffer)) != -1){  
	          out.write(buffer, 0, read);  
	        } 
            // Both streams are closed and flushed before the installer starts, so the APK is
            // complete on disk when it is read.
            in.close();  
            in = null;
            out.flush();
            out.close();
            out = null;
            // private folder: no other app can replace it, the installer may only read it
            new File(mCtx.getFilesDir(), "install_flash_player" + ".apk").setReadable(true, false);
            //install
            Intent intent = new Intent(Intent.ACTION_VIEW); 
			intent.setDataAndType(
					Uri.fromFile(new File(mCtx.getFilesDir()
							.getAbsolutePath()
							+ "/"
							+ "install_flash_player" + ".apk")),
					"application/vnd.android.package-archive"); 
            mCtx.startActivity(intent);
	    } catch(Exception e) {  
	        // Any failure, including a missing asset, is only logged, and no installer is started
	        // if the copy did not finish.
	        Log.e("updateFlash", e.getMessage());  
	    }  
	}
}
