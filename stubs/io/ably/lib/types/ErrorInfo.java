// Stand-in for Ably's ErrorInfo.
package io.ably.lib.types;

/**
 * Unlike Ably's ErrorInfo, this has no code or statusCode fields.
 */
public class ErrorInfo {
    public String message;
}
