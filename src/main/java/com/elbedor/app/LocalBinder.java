package com.elbedor.app;

import android.os.Binder;

// Binder of a service that runs in the same process: it hands the service itself to whoever binds.
public class LocalBinder<T> extends Binder
{
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    /**
     * Gives back the instance passed in, so the caller holds the service itself.
     */
    public T getService() {
        return service;
    }
}
