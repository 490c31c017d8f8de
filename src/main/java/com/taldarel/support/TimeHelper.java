/*
 * Gives the current Unix time in whole seconds, as an int.
 */
package com.taldarel.support;

/** Time helpers. */
public class TimeHelper {
    /** Unix time in seconds. */
    public static int currentTimestamp() {
        return (int) (System.currentTimeMillis() / 1000L);
    }
}
