/*
 * Wraps a native access-token manager behind the TwilioAccessManager interface and relays its
 * token events to registered listeners. The constructor loads the native library once, registers
 * the optional first listener, then creates the native manager and keeps its handle, which every
 * later native call receives. Each listener is stored with a Handler bound to the thread that
 * added it, and the three event methods post the matching callback through that Handler. dispose
 * drops all listeners and then frees the native manager.
 */
package com.twilio.common.impl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.twilio.common.TwilioAccessManager;
import com.twilio.common.TwilioAccessManagerListener;
import com.getkeepsafe.relinker.ReLinker;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TwilioAccessManagerImpl implements TwilioAccessManager {
    private static final Logger logger = Logger.getLogger(TwilioAccessManagerImpl.class);
    /**
     * Shared by all instances, so the library is loaded by the first construction and skipped by
     * later ones.
     */
    private static volatile boolean libraryIsLoaded = false;

    /**
     * Set once in the constructor from createAccessManager and passed unchanged to every native
     * call, including disposeNative.
     */
    private long nativeContextHandle;

    /**
     * Maps each listener to the Handler it is called back on; adding the same listener again
     * replaces its Handler, and a null listener passed to addListener throws NullPointerException
     * because ConcurrentHashMap rejects null keys.
     */
    private ConcurrentHashMap<TwilioAccessManagerListener, Handler> listenerMap;

    public TwilioAccessManagerImpl(Context context, String token, TwilioAccessManagerListener listener) {
        if (!libraryIsLoaded) {
            // Must run before createAccessManager below, which is a native method.
            ReLinker.loadLibrary(context.getApplicationContext(), "twilio_common_android_so");
            TwilioAccessManagerImpl.libraryIsLoaded = true;
        }

        // Created before addListener is called, since addListener writes into it.
        this.listenerMap = new ConcurrentHashMap<>();

        if (listener != null) {
            this.addListener(listener);
        }

        // A null token becomes an empty string, so the length log and the native call always
        // receive a non-null String.
        if (token == null) {
            logger.e("Token argument is null.");
            token = "";
        }

        logger.d("Token length is " + token.length());

        this.nativeContextHandle = this.createAccessManager(token);
    }

    @Override
    public void updateToken(String token) {
        if (token == null) {
            logger.e("Token is passed null");
            token = "";
        }

        logger.d("Token length is " + token.length());

        // No listener is notified here; callbacks arrive only through onTokenUpdated,
        // onTokenExpired and onError.
        this.updateTokenNative(this.nativeContextHandle, token);
    }

    @Override
    public String getToken() {
        return this.getTokenNative(this.nativeContextHandle);
    }

    @Override
    public String getIdentity() {
        return this.getIdentityNative(this.nativeContextHandle);
    }

    @Override
    public boolean isExpired() {
        return this.isExpiredNative(this.nativeContextHandle);
    }

    @Override
    public Date getExpirationDate() {
        // The native value is in seconds and may be fractional; it is scaled to milliseconds and
        // truncated, so 1500000000.25 becomes 1500000000250.
        double dateDouble = this.getTokenExpTime(this.nativeContextHandle);
        return new Date((long)(dateDouble * 1000));
    }

    @Override
    public ArrayList<TwilioAccessManagerListener> getListeners() {
        Set<TwilioAccessManagerListener> set = listenerMap.keySet();
        if (set != null) {
            // Returns a snapshot copy; changing it does not add or remove listeners.
            return new ArrayList<TwilioAccessManagerListener>(set);
        } else {
            return new ArrayList<TwilioAccessManagerListener>();
        }
    }

    @Override
    public void addListener(TwilioAccessManagerListener listener) {
        // The Handler is chosen on the calling thread, so callbacks later run on the thread that
        // registered the listener; throws if no Looper is available.
        Handler handler = setupListenerHandler();
        logger.d("addListener");
        listenerMap.put(listener, handler);
    }

    @Override
    public void removeListener(TwilioAccessManagerListener listener) {
        logger.d("removeListener");
        listenerMap.remove(listener);
    }

    @Override
    public void dispose() {
        // Empties the map before the native manager is freed, so events raised afterwards find no
        // listeners.
        for (Map.Entry<TwilioAccessManagerListener, Handler> entry: listenerMap.entrySet()) {
            final TwilioAccessManagerListener listener = entry.getKey();
            removeListener(listener);
        }
        listenerMap.clear();

        disposeNative(this.nativeContextHandle);
    }

    /**
     * Callbacks are posted, not run inline, so each listener runs later on its own thread; a
     * runnable already queued still runs even if the listener is removed meanwhile.
     */
    private void onTokenUpdated(final String updatedToken) {
        for (Map.Entry<TwilioAccessManagerListener, Handler> entry: listenerMap.entrySet()) {
            final TwilioAccessManagerListener listener = entry.getKey();
            Handler handler = entry.getValue();

            if(handler != null) {
                logger.d("handleUpdateTokenEvent handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("handleUpdateTokenEvent calling listener");
                            listener.onTokenUpdated(TwilioAccessManagerImpl.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Dispatches the same way as onTokenUpdated, calling onTokenExpired instead.
     */
    private void onTokenExpired() {
        for (Map.Entry<TwilioAccessManagerListener, Handler> entry: listenerMap.entrySet()) {
            final TwilioAccessManagerListener listener = entry.getKey();
            Handler handler = entry.getValue();

            if (handler != null) {
                logger.d("handleTokenExpiredEvent handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("TwilioAccessManagerListener calling listener");
                            listener.onTokenExpired(TwilioAccessManagerImpl.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Each runnable captures the same error string and passes it unchanged to every listener.
     */
    public void onError(final String error) {
        for (Map.Entry<TwilioAccessManagerListener, Handler> entry: listenerMap.entrySet()) {
            final TwilioAccessManagerListener listener = entry.getKey();
            Handler handler = entry.getValue();

            if (handler != null) {
                logger.d("handleErrorEvent handler not null.");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            logger.d("handleErrorEvent calling listener");
                            listener.onError(TwilioAccessManagerImpl.this, error);
                        }
                    }
                });
            }
        }
    }

    /*
     * Listener management
     */
    private Handler setupListenerHandler() {
        Handler handler = null;
        Looper looper;
        // Prefers the current thread's Looper, falling back to the main Looper when the thread has
        // none.
        if ((looper = Looper.myLooper()) != null) {
            handler = new Handler(looper);
        } else if ((looper = Looper.getMainLooper()) != null) {
            handler = new Handler(looper);
        }
        if (handler == null) {
            throw new IllegalArgumentException("TwilioAccessManagerListener must have a Looper.");
        }
        return handler;
    }

    private long getNativeHandle() {
        return this.getAccessManagerHandle(this.nativeContextHandle);
    }

    /*
     * Native methods
     */
    private native long createAccessManager(String token);

    /**
     * Static, so it takes the handle as an argument rather than from the instance.
     */
    private static native void disposeNative(long nativeHandle);

    private native String getTokenNative(long nativeContextHandle);

    private native String getIdentityNative(long nativeContextHandle);

    private native boolean isExpiredNative(long nativeContextHandle);

    private native double getTokenExpTime(long nativeContextHandle);

    private native void updateTokenNative(long nativeContextHandle, String token);

    private native long getAccessManagerHandle(long nativeContextHandle);
}
