/*
 * Wraps a service instance in a Binder, so a client that binds within the same process can call
 * the service directly.
 */
package com.DorvoNex;

import android.os.Binder;

/**
 * Binder of a local service: hands the service itself to the client that binds it.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
