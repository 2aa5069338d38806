package fr.zennofen.mediaplayer.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Utils that are used over the all the application
 */
public abstract class Utils {
	private static final String TAG = Utils.class.getSimpleName();

	/**
	 * Check the network connection and returns if the device has an Internet connection
	 * @param context Context where to check the network connection
	 * @return Whether or not the device has an Internet connection
	 */
	public static boolean checkInternetConnection(Context context) {
		ConnectivityManager connec = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (connec != null) {
			NetworkInfo ni = connec.getActiveNetworkInfo();
			return ni != null && ni.isAvailable() && ni.isConnected();
		}
		return false;
	}

	/**
	 * We use the Android ID.
	 * If it has 15 chars, we add a '0' at the begining.
	 * @param contentResolver ContentResolver where the Android ID is store
	 * @return Android ID
	 */
	public static String getAndroidId(ContentResolver contentResolver) {
		String android_id = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID);
		if (android_id.length() == 15) {
			android_id = "0" + android_id;
		}
		return android_id;
	}

	/**
	 * Computes and returns the sha1 key of the size of the specified file.
	 * @param inputZipFile Specified zip file
	 * @return String of the encode key
	 */
	public static String computeZipFileSHA1(File inputZipFile) {
		MessageDigest md;
		String keyData = null;
		try {
			md = MessageDigest.getInstance("SHA-1");

			// Compute the key as the file size
			String fileSize = String.valueOf(inputZipFile.length());
			md.update(fileSize.getBytes());

			byte[] keydigest = md.digest();
			keyData = Base64.encodeToString(keydigest, Base64.NO_WRAP);

		} catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "The requested cryptographic algorithm is not available in the environment" + e.getMessage());
		}
		return keyData;
	}
}
