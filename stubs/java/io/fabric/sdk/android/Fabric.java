/*
 * Stand-in for Fabric's kit loader (crash reporting service), which no registry here serves:
 * only what MainApp.initCrashlytics calls. It takes the kits and reports nothing.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
