/*
 * Sends tag-and-message log calls, with or without a throwable, to the matching android.util.Log
 * level (debug, warning, info, verbose, error), but only while the shared static flag
 * isInDebugMode is true. Every method is static and package-private, so code in this package calls
 * them without an instance. All of them read the same flag, so one value turns every level on or
 * off together.
 */
package bririvex.net.filedownloader;

import android.util.Log;

@SuppressWarnings({"unused","MismatchedQueryAndUpdateOfCollection","UseSparseArrays"})
public class FileDownloaderLogger
{
    // Static boolean with no initializer, so Java starts it as false and every method below drops
    // its message until the flag is set to true.
    private static boolean isInDebugMode;

    // region Methods | Internal
    // ================================================================================= //

    static void logDebug(final String tag,final String msg)
    {
        // When the flag is false the method returns without calling Log, and every other overload
        // repeats this same test.
        if (isInDebugMode)
        {
            Log.d(tag,msg);
        }
    }

    static void logDebug(final String tag,final String msg,final Throwable throwable)
    {
        if (isInDebugMode)
        {
            Log.d(tag,msg,throwable);
        }
    }

    static void logWarning(final String tag,final String msg)
    {
        if (isInDebugMode)
        {
            Log.w(tag,msg);
        }
    }

    static void logWarning(final String tag,final String msg,final Throwable throwable)
    {
        if (isInDebugMode)
        {
            Log.w(tag,msg,throwable);
        }
    }

    static void logInfo(final String tag,final String msg)
    {
        if (isInDebugMode)
        {
            Log.i(tag,msg);
        }
    }

    static void logInfo(final String tag,final String msg,final Throwable throwable)
    {
        if (isInDebugMode)
        {
            Log.i(tag,msg,throwable);
        }
    }

    static void logVerbose(final String tag,final String msg)
    {
        if (isInDebugMode)
        {
            Log.v(tag,msg);
        }
    }

    static void logVerbose(final String tag,final String msg,final Throwable throwable)
    {
        if (isInDebugMode)
        {
            Log.v(tag,msg,throwable);
        }
    }

    static void logError(final String tag,final String msg)
    {
        if (isInDebugMode)
        {
            Log.e(tag,msg);
        }
    }

    static void logError(final String tag,final String msg,final Throwable throwable)
    {
        if (isInDebugMode)
        {
            Log.e(tag,msg,throwable);
        }
    }

    // endregion Methods

}
