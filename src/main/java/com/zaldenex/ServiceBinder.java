package com.zaldenex;

import android.os.Binder;

/**
 * The Binder that a bound service returns; hands the bound client the service.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    /**
     * Returns the instance given to the constructor for the binder's lifetime.
     */
    public T getService()
    {
        return service;
    }
}
