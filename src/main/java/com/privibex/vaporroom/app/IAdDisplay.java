/*
 * Declares one callback that hands an implementer a URL and a Drawable image.
 */
package com.privibex.vaporroom.app;

import android.graphics.drawable.Drawable;

import java.net.URL;

public interface IAdDisplay {
	void DisplayAd(URL url, Drawable adImage);
}
