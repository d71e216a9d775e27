package com.privibex.vaporroom.app.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabSpec so the framework's own TabSpec builds the tabs. */
@Implements(TabHost.TabSpec.class)
public class ShadowFrameworkTabSpec {
}
