package io.fabric.sdk.android;

/** Stand-in for a Fabric kit (Fabric is on no registry). */
public abstract class Kit {
}
