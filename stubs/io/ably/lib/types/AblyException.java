// Stand-in for Ably's AblyException (the in-process Ably stand-in never fails).
package io.ably.lib.types;

/**
 * Unlike Ably's AblyException, this has no errorInfo field.
 */
public class AblyException extends Exception {
}
