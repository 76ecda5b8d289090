/*
 * Wraps a service object in a Binder, so a client bound in the same process can cast the IBinder
 * it receives and call getService to reach the service instance.
 */
package com.prinenix.ceylontvapp;

import android.os.Binder;

/**
 * Binder handed to the clients of a local service, so that they can call the service directly.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * Create a binder for the given service
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    /**
     * Get the service this binder was created for
     */
    public T getService() {
        return service;
    }
}
