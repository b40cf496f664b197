/*
 * An abstract base whose subclasses decide how pooled objects are created, reset and stored in
 * arrays.
 */
package com.mivorio.dev720744.app832398;

/**
 * Base of the pools: a subclass says how its objects are made, reset and held.
 */
public abstract class ObjectPool {

    protected abstract Object[] newArray(int size);

    protected abstract Object create();

    protected abstract void reset(Object o);
}
