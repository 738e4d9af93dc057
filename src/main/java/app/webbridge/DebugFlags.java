/*
 * Holds one compile-time switch for debug behavior, fixed to true.
 */
package app.webbridge;

public final class DebugFlags {
    public static final boolean DEBUG = true;
}
