/*
 * Hands a bound client the in-process service through a weak reference, so the binder does not
 * keep the service reachable and get() may return null.
 */
package com.EvleVex;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder of an in-process service: the bound client reads the service from serviceRef.
 */
public class ServiceBinder<S extends Service> extends Binder {

	public final WeakReference<S> serviceRef;

	public ServiceBinder(S service) {
		serviceRef = new WeakReference<>(service);
	}
}
