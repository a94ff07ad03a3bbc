/*
 * Logging helpers that can write to Android logcat under one fixed tag and also forward every
 * message to the Unity callback held by the worker. The one-argument overloads pass false, so
 * their messages go only to Unity and never to logcat. The two-argument overloads let the caller
 * choose.
 */
package com.solnorel.googleiap;

import android.util.Log;

import com.solnorel.googleiap.enums.LogCatMessageType;

final class Logger {

    /**
     * All logcat lines from this class share this tag, so filtering logcat on it shows every
     * message that was written there.
     */
    public final static String TAG = "PreyNativeGoogleIAP";

    public static void v(String message) {
        LogMessage(LogCatMessageType.VERBOSE, false, message);
    }

    public static void d(String message) {
        LogMessage(LogCatMessageType.DEBUG, false, message);
    }

    public static void i(String message) {
        LogMessage(LogCatMessageType.INFO, false, message);
    }

    public static void w(String message) {
        LogMessage(LogCatMessageType.WARNING, false, message);
    }

    public static void e(String message) {
        LogMessage(LogCatMessageType.ERROR, false, message);
    }

    public static void v(Boolean outputToLogCat, String message) {
        LogMessage(LogCatMessageType.VERBOSE, outputToLogCat, message);
    }

    public static void d(Boolean outputToLogCat, String message) {
        LogMessage(LogCatMessageType.DEBUG, outputToLogCat, message);
    }

    public static void i(Boolean outputToLogCat, String message) {
        LogMessage(LogCatMessageType.INFO, outputToLogCat, message);
    }

    public static void w(Boolean outputToLogCat, String message) {
        LogMessage(LogCatMessageType.WARNING, outputToLogCat, message);
    }

    public static void e(Boolean outputToLogCat, String message) {
        LogMessage(LogCatMessageType.ERROR, outputToLogCat, message);
    }

    private static void LogMessage(LogCatMessageType messageType, Boolean outputToLogCat, String message) {
        if (outputToLogCat) {
            // There is no default branch because each of the five LogCatMessageType constants has
            // a case.
            switch (messageType) {
                case DEBUG:
                    Log.d(TAG, message);
                    break;
                case VERBOSE:
                    Log.v(TAG, message);
                    break;
                case INFO:
                    Log.i(TAG, message);
                    break;
                case WARNING:
                    Log.w(TAG, message);
                    break;
                case ERROR:
                    Log.e(TAG, message);
                    break;
            }
        }

        // Forwarding does not depend on outputToLogCat. It is skipped silently while the worker
        // has no callback, so a message logged before then is seen only if logcat output was
        // requested.
        if (GoogleIAPWorker.GetInstance().unityCallbackInterface != null) {
            // This sends the android.util.Log priority from getValue(), not the enum's ordinal.
            // For example, WARNING arrives as the value of Log.WARN.
            GoogleIAPWorker.GetInstance().unityCallbackInterface.LogCatMessage(messageType.getValue(), outputToLogCat, message);
        }
    }

}
