/*
 * Wraps one service instance for local binding, so a client casts the returned binder once and
 * gets the service with its own type.
 */
package com.sylario.dancemonkey;

import android.os.Binder;

/**
 * Binder returned by a local service's onBind: the bound client gets the service from it.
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
