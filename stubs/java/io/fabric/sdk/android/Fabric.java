// Stand-in for Fabric (needs Google's services and app, which the host lacks): it starts no kit
// and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
