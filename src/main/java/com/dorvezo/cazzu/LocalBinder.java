/*
 * Holds the service only weakly, so a client that keeps the binder does not keep the service
 * alive, and serviceRef.get() may return null.
 */
package com.dorvezo.cazzu;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a local service hands to its clients; they reach the service through serviceRef.
 */
public class LocalBinder<S> extends Binder {
    public final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
