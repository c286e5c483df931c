/*
 * Stand-in for Fabric's kit type (crash reporting service): the common type of the kits handed to
 * Fabric.with.
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
