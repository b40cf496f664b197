/*
 * Cancelable under another name, adding no methods.
 */
package com.mivorio.dev720744.app832398;

public interface CancelableTask extends Cancelable {
}
