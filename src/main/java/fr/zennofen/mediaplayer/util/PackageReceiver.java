/*
 * Deletes the installer copy that FlashUpdater writes to the files folder once a received
 * broadcast names that package.
 */
package fr.zennofen.mediaplayer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.io.File;

public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context ctx, Intent intent) {
		String sPackageUri = intent.getDataString();
		
		// Only an exact match of the data string counts; the result of delete and any error are
		// ignored.
		if (sPackageUri.compareTo("package:com.adobe.flashplayer") == 0) {
			try {
				File fApk = new File(ctx.getFilesDir()
						.getAbsolutePath()
						+ "/" 
						+ "install_flash_player"
						+ ".apk");
				
				fApk.delete();
			} catch (Exception e) {
				
			}
		}
	}

}
