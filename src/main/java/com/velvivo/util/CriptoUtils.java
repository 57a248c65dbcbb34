/*
 * Hashes text to a lowercase hexadecimal SHA-1 string. stringToSHA1 encodes the text as UTF-8,
 * digests it, and passes the 20 digest bytes to convertToHex.
 */
package com.velvivo.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CriptoUtils {

    private static final String TAG = "CriptoUtils";

    /**
     * Returns null for null input, and also when the SHA-1 or UTF-8 lookup throws, so callers must
     * check for null.
     */
    public static String stringToSHA1(String text) {

        if (text != null) {

            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-1");

                byte[] textBytes = text.getBytes("UTF-8");
                digest.update(textBytes, 0, textBytes.length);
                return convertToHex(digest.digest());
            } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
                Log.e(TAG, e.getMessage());
                e.printStackTrace();
            }

        }

        return null;
    }

    private static String convertToHex(byte[] data) {

        if (data != null) {

            StringBuilder buf = new StringBuilder();

            for (byte aData : data) {
                // Masking after the shift drops the sign-extended bits of negative bytes. The
                // do-while runs twice, writing the high nibble and then the low one, so byte 0xA3
                // yields "a3".
                int halfByteMSB = (aData >>> 4) & 0x0F;
                int halfByteLSB = 0;
                do {
                    if (0 <= halfByteMSB && halfByteMSB <= 9) {
                        buf.append((char) ('0' + halfByteMSB));
                    } else {
                        buf.append((char) ('a' + (halfByteMSB - 10)));
                    }
                    halfByteMSB = aData & 0x0F;
                } while (halfByteLSB++ < 1);
            }

            return buf.toString();
        }

        return null;
    }

}
