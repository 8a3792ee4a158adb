/*
 * Static salted SHA-1 helpers for score records and arbitrary text. Each public hash method
 * digests its input, then digests that 40-character lowercase hex result joined with the hex
 * digest of the salt constant, reusing one MessageDigest because digest() resets it.
 */
package com.obbevel.common.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    private static final String SALT_PASSWORD = "SALT_PLACEHOLDER";

    /**
     * A null user name becomes empty: user id 7, a null name, score 100 and game g are hashed as
     * the text 7100g.
     */
    public static String getScoreHash(String userId, String userName, int score, String game) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        userName = userName == null ? "":userName;
        String hash = getHash1(userId + userName + score + game, md);
        hash = getHash1(hash + getHash1(SALT_PASSWORD, md), md);
        return hash;
    }

    /**
     * The long overload prints the score the same way, so any value within int range hashes
     * exactly as in the int overload.
     */
    public static String getScoreHash(String userId, String userName, long score, String game) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        userName = userName == null ? "":userName;
        String hash = getHash1(userId + userName + score + game, md);
        hash = getHash1(hash + getHash1(SALT_PASSWORD, md), md);
        return hash;
    }

    private static String getHash1(String content, MessageDigest md) {
        md.update(content.getBytes());
        byte[] digest = md.digest();
        return bytesToHex(digest);
    }

    /**
     * Each byte gives two hex digits, so a 20-byte SHA-1 digest becomes 40 characters, lowercased
     * at the end.
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexArray = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        StringBuffer strBuff = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            strBuff.append(hexArray[(bytes[i] >> 4) & 0xf]);
            strBuff.append(hexArray[bytes[i] & 0xf]);
        }
        return strBuff.toString().toLowerCase();
    }

    /**
     * A null content throws NullPointerException at getBytes.
     */
    public static String getHash(String content) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        String hash = getHash1(content, md);
        hash = getHash1(hash + getHash1(SALT_PASSWORD, md), md);
        return hash;
    }

    public static void main(String[] args) {
    }
}
