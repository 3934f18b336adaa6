/*
 * Package-private logging handle: getLogger makes one per class, and d and e send each message to
 * Log at debug or error level.
 */
package com.twilio.common.impl;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the class that asked for it.
 */
final class Logger {
    private final String tag;

    private Logger(String tag) {
        this.tag = tag;
    }

    static Logger getLogger(Class<?> cls) {
        return new Logger(cls.getSimpleName());
    }

    void d(String message) {
        Log.d(tag, message);
    }

    void e(String message) {
        Log.e(tag, message);
    }
}
