package com.alnedor.ninholettreaunefemme;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to the clients of a local service: it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder {

    final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
