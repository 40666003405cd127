package com.belvotor.lagufatinshidqialubislengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

// Binder of a local service: the client, in the same process, reads the service from reference.
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> reference;

    public ServiceBinder(T service) {
        reference = new WeakReference<>(service);
    }
}
