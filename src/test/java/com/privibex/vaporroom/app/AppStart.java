/*
 * Runs the app under Robolectric and prints each screen as an indented text tree. It starts the
 * stub feed server, prints the select screen, chooses the dispensary named by the `dispensary`
 * property, and prints the splash. For each tab it waits until the loading box and spinner are
 * gone, then prints the tab, and it prints the main screen once, on the home tab. At the end it
 * prints any dialog still showing and every intent sent to another app, then closes the host.
 * `dump` walks visible views depth-first and prints only views that carry text, HTML, an image or
 * a class from outside the platform.
 */
package com.privibex.vaporroom.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.privibex.vaporroom.app.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start, with Robolectric as its host (mvn test does not run it on its own):
 *
 *   mvn -q test -Dtest=AppStart -Ddispensary=1
 *
 * starts the feed server of stubs/, starts the app from its launcher activity, taps the
 * dispensary's button on the select screen, and prints the main screen and each tab once its
 * data is in, then each intent the app sent to another app.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/**
	 * Home comes first, so the main screen is printed once home's data is in.
	 */
	private static final String[] TABS = { "home", "calendar", "menu", "about", "news" };

	@Test
	public void start() throws Exception {
		Host.startFeedServer();
		Host host = new Host();
		host.launch();
		Activity select = host.screen();
		print("Select screen (" + select.getClass().getSimpleName() + ")", select.getWindow().getDecorView());
		// A value that is not a number makes `parseLong` throw `NumberFormatException`, which
		// fails the run.
		host.chooseDispensary(Long.parseLong(System.getProperty("dispensary", "1")), false);
		// The 500 ms let the splash appear in the container before it is printed.
		host.run(500);
		print("Splash", host.container().getWindow().getDecorView());
		final DispensaryApp main = (DispensaryApp) host.screen();
		host.runUntil(() -> host.shows(main), 5000);
		for (String tag : TABS) {
			Activity tab = host.tab(tag);
			// Waits up to 15 s until neither loading indicator is visible, then a further second
			// so late content such as images can land.
			host.runUntil(() -> main.findViewById(R.id.loading_box).getVisibility() != View.VISIBLE
					&& main.findViewById(R.id.loading_spinner).getVisibility() != View.VISIBLE, 15000);
			host.run(1000);
			if (tag.equals("home"))
				print("Main screen (" + main.getClass().getSimpleName() + ")", main.getWindow().getDecorView());
			print("Tab " + tag + " (" + tab.getClass().getSimpleName() + ")", tab.getWindow().getDecorView());
		}
		// `getLatestDialog` is null when no dialog was ever shown, and a dismissed dialog is
		// skipped.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			print("Dialog", ShadowDialog.getLatestDialog().getWindow().getDecorView());
		System.out.println("== Intents to other apps");
		for (Intent i : host.outsideIntents())
			System.out.println("  " + i.getAction() + " " + i.getData());
		host.close();
	}

	private static void print(String title, View root) {
		System.out.println("== " + title);
		dump(root, "  ");
	}

	private static void dump(View v, String indent) {
		// Views that are not visible are skipped with their whole subtree. The tab content frame
		// is skipped because each tab is printed from its own window.
		if (v.getVisibility() != View.VISIBLE || v.getId() == android.R.id.tabcontent)
			return;
		// A view without a positive id, such as one with no id, -1, is named by its class instead.
		String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : v.getClass().getSimpleName();
		// Checks are ordered HTML, then text, then image. A view with none of these is printed
		// only if its class is outside `android.` and `com.android.`, so plain layouts stay silent
		// while their children are still visited.
		if (v instanceof WebView && shadowOf((WebView) v).getLastLoadDataWithBaseURL() != null) {
			System.out.println(indent + name + " html: " + shadowOf((WebView) v).getLastLoadDataWithBaseURL().data);
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(indent + name + ": " + ((TextView) v).getText());
		} else if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
			System.out.println(indent + name + " image: " + describe(((ImageView) v).getDrawable()));
		} else if (!v.getClass().getName().startsWith("android.") && !v.getClass().getName().startsWith("com.android.")) {
			System.out.println(indent + name);
		}
		// Rows come from the adapter for every item, not only the ones on screen. They are marked
		// with "| ", and a null convert view builds each row fresh.
		if (v instanceof ListView && ((ListView) v).getAdapter() != null) {
			ListAdapter adapter = ((ListView) v).getAdapter();
			for (int i = 0; i < adapter.getCount(); i++)
				dump(adapter.getView(i, null, (ListView) v), indent + "| ");
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				dump(((ViewGroup) v).getChildAt(i), indent + " ");
		}
	}

	/**
	 * A drawable from a resource prints its resource name. A state list prints its current state's
	 * drawable, found recursively. A bitmap with no resource was built from downloaded bytes and
	 * prints its intrinsic size. Anything else prints its class name.
	 */
	private static String describe(Drawable d) {
		int res = shadowOf(d).getCreatedFromResId();
		if (res > 0)
			return "@drawable/" + RuntimeEnvironment.getApplication().getResources().getResourceEntryName(res);
		if (d instanceof StateListDrawable)
			return "states of " + describe(d.getCurrent());
		if (d instanceof BitmapDrawable)
			return "downloaded " + d.getIntrinsicWidth() + "x" + d.getIntrinsicHeight();
		return d.getClass().getSimpleName();
	}
}
