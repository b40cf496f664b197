/*
 * A task that can be cancelled, optionally interrupting it while it runs.
 */
package com.mivorio.dev720744.app832398;

public interface Cancelable {
    boolean cancel(boolean mayInterruptIfRunning);
}
