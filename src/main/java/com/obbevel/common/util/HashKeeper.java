/*
 * Keeps hash strings per item name in a private preferences file and builds salted SHA-1 hex
 * digests. One lazily created instance owns the preferences and a single shared editor, and each
 * setItemHash commits synchronously. generateItemHash hashes user id, name and score joined with
 * no separator, then hashes that hex result joined with the hex digest of the salt constant.
 */
package com.obbevel.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashKeeper {

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;
    /**
     * Built on the first getInstance call from that call's context; contexts passed later are
     * ignored.
     */
    private static HashKeeper INSTANCE;
    private static final String HASH_PREFERENCES_FILE_NAME = "hash_prefs";
    private static final String SALT_PASSWORD = "SALT_PLACEHOLDER";

    private HashKeeper(Context context) {
        mPreferences = context.getSharedPreferences(HASH_PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
        mEditor = mPreferences.edit();
    }

    public static HashKeeper getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new HashKeeper(context);
        }
        return INSTANCE;
    }

    public String getItemHash(String itemName) {
        return mPreferences.getString(itemName, "");
    }

    public void setItemHash(String itemName, String hash) {
        mEditor.putString(itemName, hash);
        mEditor.commit();
    }

    public String generateItemHash(String userID, String name, String score) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        String hash = getHash1(userID + name + score, md);
        hash = getHash1(hash + getHash1(SALT_PASSWORD, md), md);
        return hash;
    }

    private String getHash1(String content, MessageDigest md) {
        // digest() resets the MessageDigest, which lets the same instance serve the nested calls
        // in generateItemHash; getBytes uses the platform default charset.
        md.update(content.getBytes());
        byte[] digest = md.digest();
        return bytesToHex(digest);
    }

    private String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuffer strBuff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // The mask is needed because bytes are signed and >> keeps the sign: 0xAB is -85, -85
            // >> 4 is -6, and -6 & 0xf is 10, giving 'A'.
            strBuff.append(hexArray[(bytes[i] >> 4) & 0xf]);
            strBuff.append(hexArray[bytes[i] & 0xf]);
        }
        return strBuff.toString().toLowerCase();
    }
}
