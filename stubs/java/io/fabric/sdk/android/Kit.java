// Stand-in for Fabric's Kit (needs Google's services and app, which the host lacks).
package io.fabric.sdk.android;

public abstract class Kit {
}
