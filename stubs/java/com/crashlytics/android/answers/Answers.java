/*
 * Stand-in for the Answers analytics kit of Crashlytics: a kit that Fabric.with takes; it reports nothing.
 */
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

public class Answers extends Kit {
}
