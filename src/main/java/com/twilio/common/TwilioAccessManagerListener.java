package com.twilio.common;

/**
 * Each callback runs on the Looper of the thread that added the listener, or on the main Looper.
 */
public interface TwilioAccessManagerListener {
    /**
     * Notifies all the observers that the token was updated.<p>
     *
     */
    void onTokenUpdated(TwilioAccessManager twilioAccessManager);

    /**
     * Notifies all the observers that token has expired.<p>
     *
     */
    void onTokenExpired(TwilioAccessManager twilioAccessManager);

    /**
     * Notifies all the observers of an error.<p>
     *
     */
    void onError(TwilioAccessManager twilioAccessManager, String error);

}
