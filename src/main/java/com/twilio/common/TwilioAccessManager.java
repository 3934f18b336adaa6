package com.twilio.common;

import java.util.ArrayList;
import java.util.Date;

/**
 * Holds an access token and tells registered listeners when the token is updated, when it expires
 * and when an error occurs.
 */
public interface TwilioAccessManager {

    /**
     * Updates a token.<p>
     *
     * @param token the new access token string
     *
     */
    void updateToken(String token);

    /**
     * Returns the token held by the access manager.<p>
     *
     * @return The access token string
     *
     */
    String getToken();

    /**
     * Returns the identity from the token.<p>
     *
     * @return The identity string
     *
     */
    String getIdentity();

    /**
     * Returns true if the current token is expired; False otherwise.<p>
     *
     * @return True if the token is expired; False otherwise
     *
     */
    boolean isExpired();

    /**
     * Returns the expiration date of the token.<p>
     *
     * @return The Date of the expiration of the token
     *
     */
    Date getExpirationDate();

    /**
     * Returns access manager's listener objects.<p>
     *
     * @return ArrayList The array of TwilioAccessManagerListener objects.
     *
     */
    ArrayList<TwilioAccessManagerListener> getListeners();

    /**
     * Adds an access manager listener.<p>
     *
     * @param listener the access manager delegate for the callback
     *
     */
    void addListener(TwilioAccessManagerListener listener);

    /**
     * Removes a specific listener.<p>
     *
     * @param listener the listener to remove
     *
     */
    void removeListener(TwilioAccessManagerListener listener);

    /**
     * Removes every listener and frees the native access manager. Call it once, when the manager
     * is no longer needed.
     */
    void dispose();
}
