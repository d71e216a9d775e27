package com.privibex.vaporroom.app.host;

import android.app.TabActivity;

import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.annotation.Implements;

/** Replaces Robolectric's ShadowTabActivity so the framework's own TabActivity runs. */
@Implements(TabActivity.class)
public class ShadowFrameworkTabActivity extends ShadowActivityGroup {
}
