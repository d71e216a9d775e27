/*
 * Declares a single-method callback that receives an ImageData; extending EventListener marks it
 * as a standard listener type.
 */
package com.privibex.vaporroom.app;

import java.util.EventListener;

public interface OnImageDownloadedListener extends EventListener {
	public void onDownloaded(ImageData source);
}
