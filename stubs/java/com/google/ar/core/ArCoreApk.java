// Stand-in for ARCore's com.google.ar.core.ArCoreApk: the stand-in device has ARCore installed and supported.
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        UNKNOWN_ERROR(false), UNKNOWN_CHECKING(false), UNKNOWN_TIMED_OUT(false), UNSUPPORTED_DEVICE_NOT_CAPABLE(false),
        SUPPORTED_NOT_INSTALLED(true), SUPPORTED_APK_TOO_OLD(true), SUPPORTED_INSTALLED(true);

        private final boolean supported;

        Availability(boolean supported) { this.supported = supported; }

        public boolean isSupported() { return supported; }

        public boolean isTransient() { return this == UNKNOWN_CHECKING; }

        public boolean isUnknown() { return name().startsWith("UNKNOWN"); }
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() { return INSTANCE; }

    /** The device this build runs on (the stand-in device) has a camera and the AR service installed. */
    public Availability checkAvailability(Context context) {
        return Availability.SUPPORTED_INSTALLED;
    }
}
