package io.fabric.sdk.android;

/**
 * Stand-in for Fabric's Kit (io.fabric.sdk.android), which is not served: the type of the kits
 * given to Fabric.with.
 */
public abstract class Kit<Result> {
}
