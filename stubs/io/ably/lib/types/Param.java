// Stand-in for Ably's Param (a request parameter).
package io.ably.lib.types;

public class Param {
    public final String key;
    public final String value;

    public Param(String key, String value) {
        this.key = key;
        this.value = value;
    }
}
