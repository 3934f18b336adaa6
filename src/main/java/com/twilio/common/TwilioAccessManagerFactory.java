package com.twilio.common;

import android.content.Context;

import com.twilio.common.impl.TwilioAccessManagerImpl;

public class TwilioAccessManagerFactory {

    /**
     * Creates a token access manager.
     *
     * @param context       application context
     * @param token         A valid access token
     * @param listener      the TwilioAccessManagerListener delegate for the callback
     * @return The access manager instance
     */
    public static TwilioAccessManager createAccessManager(Context context, String token, TwilioAccessManagerListener listener) {
        // The listener may be null. A null token is logged as an error and replaced by an empty
        // string.
        return new TwilioAccessManagerImpl(context, token, listener);
    }
}
