package com.torbelio.chebadjel;

import android.os.Binder;

/**
 * The binder a service hands to its bound clients, which get the service itself from it.
 */
public class ServiceBinder<T> extends Binder
{
	/**
	 * Clients get this very object, so they call the service directly.
	 */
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
