package com.cyvinia.nissasabyan;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder that a local service returns from onBind; clients read the service through reference.
 */
public class ServiceBinder<T> extends Binder
{
	public final WeakReference<T> reference;

	public ServiceBinder(T service)
	{
		reference = new WeakReference<T>(service);
	}
}
