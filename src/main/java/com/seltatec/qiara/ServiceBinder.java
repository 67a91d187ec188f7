/*
 * Holds one service reference fixed at construction and returns it, typed as T, from getService().
 */
package com.seltatec.qiara;

import android.os.Binder;

/**
 * Binder handed to local clients; it gives them the service itself.
 */
public class ServiceBinder<T> extends Binder
{
    private final T service;

    public ServiceBinder(T service)
    {
        this.service = service;
    }

    public T getService()
    {
        return service;
    }
}
