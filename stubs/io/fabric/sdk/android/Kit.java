// Stand-in for the crash-reporting service's kit type (Fabric), which no registry serves: does nothing.
package io.fabric.sdk.android;

public abstract class Kit {
}
