// Stand-in for Crashlytics crash reporting (needs Google's services and app, which the host
// lacks): a kit that reports nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
