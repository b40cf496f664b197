package com.mivorio.dev720744.app832398;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client its local service. The reference is weak, so the binder does not keep a
 * destroyed service alive; get() may then return null.
 */
public class ServiceBinder<T> extends Binder {
  public final WeakReference<T> serviceRef;

  public ServiceBinder(T service) {
    serviceRef = new WeakReference<T>(service);
  }
}
