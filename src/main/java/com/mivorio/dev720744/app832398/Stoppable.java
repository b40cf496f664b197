/*
 * Something that can be stopped and asked whether it has stopped.
 */
package com.mivorio.dev720744.app832398;

public interface Stoppable {
    void stop();
    boolean isStopped();
}
