package fr.zennofen.mediaplayer;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import fr.zennofen.mediaplayer.util.VolumeManager;

import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Content trees and box states the tests start from: a storage root holding ENPC/series, rights
 * stored as CheckRightsRequest stores them, a box initialized as a successful activation leaves it,
 * and media encrypted with RC4 as the publisher ships them.
 */
public final class TestContent {

    private TestContent() {
    }

    /**
     * The folder holding ENPC/, found by the app's storage search below external storage. An
     * earlier test's VolumeManager lives on in the sandbox and keeps its own root while that folder
     * exists: it is dropped, so that this test's root is searched anew.
     */
    public static File storageRoot() {
        File root = new File(Environment.getExternalStorageDirectory(), "usb");
        VolumeManager found = ReflectionHelpers.getStaticField(VolumeManager.class, "sInstance");
        if (found != null && !root.getPath().equals(found.mPathToStorage)) forgetStorageRoot();
        new File(root, "ENPC/series").mkdirs();
        new File(root, "ENPC/res").mkdirs();
        return root;
    }

    /** Forgets the storage root the app found (VolumeManager keeps it for the whole sandbox). */
    public static void forgetStorageRoot() {
        ReflectionHelpers.setStaticField(VolumeManager.class, "sInstance", null);
    }

    /** ENPC/series/PUB/CAT/GROUP/SERIE, created. */
    public static File seriesFolder(String publisher, String category, String group, String serie) {
        File folder = new File(storageRoot(), "ENPC/series/" + publisher + "/" + category + "/" + group + "/" + serie);
        folder.mkdirs();
        return folder;
    }

    /** Stores a right as CheckRightsRequest does; its name is PUB_CAT_GROUP. */
    public static void grant(Context context, String publisher, String category, String group, String key) {
        new RightsManager(context).addRightsMap(new HashMap<>(Collections.singletonMap(SeriesGroup.buildName(publisher, category, group), key)));
    }

    /** Marks the box initialized, as a successful activation leaves it. */
    public static void initialized(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_initialized), true).commit();
    }

    public static byte[] rc4(byte[] data, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("RC4");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "RC4"));
        return cipher.doFinal(data);
    }

    /** Writes the bytes to the file, encrypted with the key when one is given. */
    public static File write(File file, byte[] data, String key) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(key == null ? data : rc4(data, key));
        }
        return file;
    }

    public static File write(File file, String text) throws Exception {
        return write(file, text.getBytes("UTF-8"), null);
    }
}
