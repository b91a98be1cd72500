/*
 * Stand-in for Stetho (a debug bridge to the desktop browser's developer tools), which no
 * registry serves: there is no such bridge here, so initialising does nothing.
 */
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {

    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
