/*
 * Declares a no-argument callback, so implementers are signalled without being passed any details.
 */
package com.privibex.vaporroom.app;

public interface OnOrientationChangeListener {
	public void orientationChanged();
}
