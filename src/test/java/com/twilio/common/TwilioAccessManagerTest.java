/*
 * Robolectric tests that build fake tokens (a base64url header and claims around a fixed tail),
 * give them to factory-made managers, and check the parsed identity, expiry and token plus the
 * callbacks a shared Recorder collects. Each manager goes into managers, so the Recorder can check
 * callbacks and the @After hook disposes it. Callbacks only show up after deliver runs the main
 * looper.
 */
package com.twilio.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TwilioAccessManagerTest {
    private final List<TwilioAccessManager> managers = new ArrayList<>();

    /** Keeps each callback as "updated", "expired" or "error", and checks the manager passed. */
    private class Recorder implements TwilioAccessManagerListener {
        final List<String> heard = new ArrayList<>();

        private void hear(TwilioAccessManager manager, String what) {
            // Fails on a callback carrying a manager not made through create, or one already taken
            // out of managers.
            assertTrue(managers.contains(manager));
            heard.add(what);
        }

        @Override public void onTokenUpdated(TwilioAccessManager manager) { hear(manager, "updated"); }
        @Override public void onTokenExpired(TwilioAccessManager manager) { hear(manager, "expired"); }
        @Override public void onError(TwilioAccessManager manager, String error) { hear(manager, "error"); }
    }

    private final Recorder recorder = new Recorder();

    static String token(String identity, double exp) {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        // Concatenating a double writes large values in scientific form, e.g. 1.7000036005E9,
        // which is still a valid JSON number.
        String claims = "{\"exp\": " + exp + ", \"grants\": {\"identity\": \"" + identity + "\"}}";
        return encoder.encodeToString("{\"alg\":\"HS256\"}".getBytes()) + "."
                + encoder.encodeToString(claims.getBytes()) + ".c2ln";
    }

    static double inSeconds(double seconds) {
        // Floors now to a whole second before adding, so inSeconds(3600.5) ends in exactly .5 and
        // the millisecond check in readsIdentityExpiryAndToken has an exact expected value.
        return Math.floor(System.currentTimeMillis() / 1000.0) + seconds;
    }

    private TwilioAccessManager create(String token) {
        TwilioAccessManager manager = TwilioAccessManagerFactory.createAccessManager(
                RuntimeEnvironment.getApplication(), token, recorder);
        managers.add(manager);
        return manager;
    }

    private static void deliver() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void dispose() {
        managers.forEach(TwilioAccessManager::dispose);
    }

    @Test
    public void readsIdentityExpiryAndToken() {
        double exp = inSeconds(3600.5);
        String token = token("alice", exp);
        TwilioAccessManager manager = create(token);
        assertEquals("alice", manager.getIdentity());
        assertEquals((long) (exp * 1000), manager.getExpirationDate().getTime());
        assertEquals(token, manager.getToken());
        assertFalse(manager.isExpired());
        assertTrue(create(token("bob", inSeconds(-10))).isExpired());
    }

    @Test
    public void updateTellsListenersAndChangesIdentity() {
        TwilioAccessManager manager = create(token("alice", inSeconds(3600)));
        manager.updateToken(token("bob", inSeconds(3600)));
        deliver();
        assertEquals(List.of("updated"), recorder.heard);
        assertEquals("bob", manager.getIdentity());
    }

    @Test
    public void expiryTellsListeners() throws InterruptedException {
        // Expiry about one second away, not floored, so the expired callback should come during
        // the polling loop below.
        TwilioAccessManager manager = create(token("alice", System.currentTimeMillis() / 1000.0 + 1));
        long deadline = System.currentTimeMillis() + 4000;
        // Polls every 50 ms for up to four seconds, running the looper each time so a posted
        // expiry callback can land.
        while (recorder.heard.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            deliver();
        }
        assertEquals(List.of("expired"), recorder.heard);
        assertTrue(manager.isExpired());

        create(token("bob", inSeconds(-10)));
        deliver();
        assertEquals(List.of("expired", "expired"), recorder.heard);
    }

    @Test
    public void unreadableTokensGiveErrors() {
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String noExp = "e30." + encoder.encodeToString("{\"grants\":{\"identity\":\"a\"}}".getBytes()) + ".c2ln";
        // Bad inputs: one, two and four dot-separated parts, a claims part with characters outside
        // base64url, another unusable claims part, and claims lacking exp.
        for (String token : new String[] {"abc", "a.b", "a.b.c.d", "e30.!!.c2ln", "e30.YWJj.c2ln", noExp}) {
            TwilioAccessManager manager = create(token);
            assertEquals(token, "", manager.getIdentity());
            assertTrue(token, manager.isExpired());
        }
        TwilioAccessManager manager = create(null);
        deliver();
        // Seven errors: the six bad strings plus null, all delivered by one deliver call.
        assertEquals(List.of("error", "error", "error", "error", "error", "error", "error"), recorder.heard);

        // A manager that started with a null token still accepts a good one; index 7 is the
        // callback after the seven errors.
        manager.updateToken(token("bob", inSeconds(3600)));
        deliver();
        assertEquals("updated", recorder.heard.get(7));
    }

    @Test
    public void removedAndDisposedListenersHearNothing() throws InterruptedException {
        TwilioAccessManager manager = create(token("alice", inSeconds(3600)));
        Recorder removed = new Recorder();
        manager.addListener(removed);
        manager.removeListener(removed);
        // The manager's list must survive this clear, so getListeners is expected to return a
        // copy.
        manager.getListeners().clear();
        assertEquals(List.of(recorder), manager.getListeners());
        manager.updateToken(token("bob", inSeconds(3600)));
        deliver();
        assertEquals(List.of(), removed.heard);

        TwilioAccessManager disposed = create(token("carol", System.currentTimeMillis() / 1000.0 + 0.5));
        // Taken out of managers so @After does not dispose it again.
        managers.remove(disposed);
        disposed.dispose();
        assertEquals(List.of(), disposed.getListeners());
        // Waits past carol's half-second expiry; a disposed manager must add nothing beyond
        // alice's earlier update.
        Thread.sleep(1000);
        deliver();
        assertEquals(List.of("updated"), recorder.heard);
    }
}
