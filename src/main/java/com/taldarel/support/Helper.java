/*
 * Builds random strings of ASCII letters and digits, as used for media file names; a length of 0
 * gives an empty string.
 */
package com.taldarel.support;

import java.util.Random;

/** Small general helpers. */
public class Helper {
    public static String getRandomString(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
