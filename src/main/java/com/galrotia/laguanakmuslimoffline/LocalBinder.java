package com.galrotia.laguanakmuslimoffline;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder that a local service hands to its clients. It holds the service weakly, so a client
 * that keeps the binder does not keep a destroyed service alive; serviceRef.get() is then null.
 */
public class LocalBinder<S> extends Binder {
    final WeakReference<S> serviceRef;

    public LocalBinder(S service) {
        serviceRef = new WeakReference<S>(service);
    }
}
