package fr.zennofen.mediaplayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the rights of the box: each right name (SeriesGroup.buildName, PUBLISHER_CATEGORY_TITLE)
 * with the RC4 key that decrypts its media. Stored in the app's private preferences; filled by
 * CheckRightsRequest and cleared by CheckVersionRequest.
 */
public class RightsManager {

	private static final String PREFS_NAME = "rights";

	private final SharedPreferences mPrefs;

	public RightsManager(Context context) {
		mPrefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public Set<String> getRights() {
		return new HashSet<>(mPrefs.getAll().keySet());
	}

	public boolean hasRight(String publisher, String category, String group) {
		return mPrefs.contains(SeriesGroup.buildName(publisher, category, group));
	}

	public String getKey(String group) {
		return mPrefs.getString(group, null);
	}

	/**
	 * The RC4 decrypting cipher of a right, null when the box does not hold it.
	 */
	public Cipher getCipher(String group) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException {
		String key = getKey(group);
		if (key == null) {
			return null;
		}
		Cipher cipher = Cipher.getInstance("RC4");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
		return cipher;
	}

	public void addRightsMap(HashMap<String, String> rights) {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (Map.Entry<String, String> right : rights.entrySet()) {
			editor.putString(right.getKey(), right.getValue());
		}
		editor.apply();
	}

	public void deleteRightList(ArrayList<String> rights) {
		SharedPreferences.Editor editor = mPrefs.edit();
		for (String right : rights) {
			editor.remove(right);
		}
		editor.apply();
	}

	public void clearRights() {
		mPrefs.edit().clear().apply();
	}
}
