/*
 * Empty holder class with no members, so nothing in it can be called.
 */
package app.webbridge;

public final class EmptyResourceGroupB {
}
