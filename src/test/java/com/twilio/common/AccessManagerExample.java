/*
 * Manual driver that builds one access manager from the first token, pushes each later token
 * through updateToken, and prints the manager's state and every listener callback. After creation
 * and after each update it idles the Robolectric main looper so queued callbacks print before the
 * next step, then it disposes the manager.
 */
package com.twilio.common;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example, left out of the default test run: creates a manager with the first of -Dtokens=T1,T2,...,
 * updates it with each further token and prints what it reads and hears. Robolectric plays the app.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessManagerExample {
    private static void print(String what, TwilioAccessManager manager) {
        System.out.println(what + ": identity '" + manager.getIdentity() + "', expires "
                + manager.getExpirationDate() + ", expired " + manager.isExpired());
    }

    @Test
    public void run() {
        // With no tokens property, splitting the empty default still yields one empty element, so
        // tokens[0] exists and the manager gets an empty token.
        String[] tokens = System.getProperty("tokens", "").split(",");
        TwilioAccessManagerListener listener = new TwilioAccessManagerListener() {
            @Override public void onTokenUpdated(TwilioAccessManager manager) { print("updated", manager); }
            @Override public void onTokenExpired(TwilioAccessManager manager) { print("expired", manager); }
            @Override public void onError(TwilioAccessManager manager, String error) {
                System.out.println("error: " + error);
            }
        };
        TwilioAccessManager manager = TwilioAccessManagerFactory.createAccessManager(
                RuntimeEnvironment.getApplication(), tokens[0], listener);
        print("created", manager);
        shadowOf(Looper.getMainLooper()).idle();
        // Starts at one because tokens[0] already went to createAccessManager.
        for (int i = 1; i < tokens.length; i++) {
            manager.updateToken(tokens[i]);
            shadowOf(Looper.getMainLooper()).idle();
        }
        manager.dispose();
    }
}
