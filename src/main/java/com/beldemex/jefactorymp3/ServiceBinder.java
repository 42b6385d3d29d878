/*
 * The service passes itself in when the binder is built, and the client reads it back through
 * serviceRef.
 */
package com.beldemex.jefactorymp3;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * A local binder that hands the bound service to its client. The reference is weak, so a client
 * that outlives the service does not keep it alive.
 */
public class ServiceBinder<T> extends Binder
{
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service)
    {
        // serviceRef.get() returns null once the service has been collected, so clients have to
        // check it.
        serviceRef = new WeakReference<T>(service);
    }
}
