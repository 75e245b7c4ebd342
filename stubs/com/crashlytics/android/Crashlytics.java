// Stand-in for the crash-reporting kit (Crashlytics), which no registry serves: does nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
}
