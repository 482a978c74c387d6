package com.briravio.bangalex.erangel44;

import android.os.Binder;

/**
 * Hands a bound client in the same process the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
