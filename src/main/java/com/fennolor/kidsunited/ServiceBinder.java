/*
 * Used for local binding: a client casts the IBinder from onServiceConnected to ServiceBinder and
 * calls getService to use the service object directly, in the same process.
 */
package com.fennolor.kidsunited;

import android.os.Binder;

/**
 * The Binder that a local service returns from onBind: it hands out the service itself.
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
