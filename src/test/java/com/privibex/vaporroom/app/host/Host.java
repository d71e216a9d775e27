package com.privibex.vaporroom.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityGroup;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.privibex.vaporroom.app.R;

import dalvik.system.CloseGuard;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Plays Android's part for the app under Robolectric, for the start class and the tests:
 * starts the feed server of stubs/, starts the app from its launcher activity, runs the main
 * looper in real time, starts and stops the services the app asks for, builds the app's own
 * activities it starts, keeps the intents it sends to other apps, and finishes the pages its
 * web views load (the WebView does not render here).
 */
public class Host {
	/**
	 * This must match the port in the URLs of settings.xml.
	 */
	public static final int FEED_PORT = 8089;
	/**
	 * The real-time loop advances in steps of this many milliseconds.
	 */
	private static final long STEP = 50;
	private static final List<String> sServerOutput = Collections.synchronizedList(new ArrayList<String>());
	private static Process sServer;

	private Application mApp;
	private ActivityController<? extends Activity> mContainer;
	private final Map<Class<?>, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final List<ActivityController<? extends Activity>> mStarted = new ArrayList<>();
	private final List<Intent> mOutsideIntents = new ArrayList<>();
	private long mLastRun;
	/**
	 * This is keyed by identity, so each load gets exactly one onPageFinished however its data
	 * compares.
	 */
	private final Set<Object> mFinishedPages = Collections.newSetFromMap(new IdentityHashMap<>());

	/** Starts stubs/FeedServer.java on the port settings.xml names, once for this JVM. */
	public static synchronized void startFeedServer() throws Exception {
		if (sServer != null)
			return;
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The server runs as a single-file source under this JVM's own launcher. Its error output
		// is merged into stdout so the reader below sees both.
		sServer = new ProcessBuilder(java, "stubs/FeedServer.java", Integer.toString(FEED_PORT), "stubs/feed")
				.redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(sServer::destroy));
		BufferedReader out = new BufferedReader(new InputStreamReader(sServer.getInputStream()));
		// The reader drains the server's output so a full pipe cannot block the server. The lines
		// are kept for the failure message.
		Thread reader = new Thread(() -> {
			try {
				for (String line = out.readLine(); line != null; line = out.readLine()) {
					System.out.println("[feed server] " + line);
					sServerOutput.add(line);
				}
			} catch (Exception e) {
				// the server ended
			}
		});
		// As a daemon it does not keep the JVM alive.
		reader.setDaemon(true);
		reader.start();
		// This polls the port up to 200 times, 50 ms apart (about 10 s), before failing with what
		// the server printed.
		for (int i = 0; i < 200; i++) {
			try (Socket s = new Socket("localhost", FEED_PORT)) {
				return;
			} catch (Exception notYet) {
				Thread.sleep(50);
			}
		}
		throw new IllegalStateException("feed server did not start: " + sServerOutput);
	}

	/** What the feed server printed so far. */
	public static List<String> serverOutput() {
		// The copy is taken under the list's lock because the reader thread adds to it
		// concurrently.
		synchronized (sServerOutput) {
			return new ArrayList<>(sServerOutput);
		}
	}

	/** Starts the app as Android does: the manifest's launcher activity. */
	public void launch() throws Exception {
		mApp = RuntimeEnvironment.getApplication();
		// a user build of Android does not report resources left open
		CloseGuard.setEnabled(false);
		// granted at install to an app that targets an SDK before runtime permissions
		shadowOf(mApp).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// each test's device is a new one to the feed server
		if (Settings.Secure.getString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID) == null)
			Settings.Secure.putString(mApp.getContentResolver(), Settings.Secure.ANDROID_ID, "device-" + System.nanoTime());
		Intent launcher = mApp.getPackageManager().getLaunchIntentForPackage(mApp.getPackageName());
		Class<? extends Activity> cls = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		// This is set before setup, so the first run advances the looper by about the time setup
		// took.
		mLastRun = System.currentTimeMillis();
		mContainer = Robolectric.buildActivity(cls, launcher).setup();
		run(STEP);
	}

	/** Runs the app for the given time: its main looper's clock follows the real one. */
	public void run(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			long now = System.currentTimeMillis();
			// The looper's clock advances by the real time since the last step, so posted delays
			// fire as on a device. The do-while always makes at least one step.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - mLastRun));
			mLastRun = now;
			serveRequests();
			Thread.sleep(STEP);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the app until the condition holds; false if it did not within the time. */
	public boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		// The condition is checked before any running, so one that already holds returns at once.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			run(STEP);
		}
		return true;
	}

	private void serveRequests() {
		// Stops are handled before starts. A service both stopped and started within one step ends
		// up running as a new instance.
		for (Intent i = shadowOf(mApp).getNextStoppedService(); i != null; i = shadowOf(mApp).getNextStoppedService()) {
			ServiceController<? extends Service> running = mServices.remove(classOf(i));
			if (running != null)
				running.destroy();
		}
		for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
			ServiceController<? extends Service> running = mServices.get(classOf(i));
			if (running == null) {
				// A service is built once per class. Later starts send another startCommand to the
				// same instance, always with startId 1.
				running = Robolectric.buildService(classOf(i).asSubclass(Service.class), i).create();
				mServices.put(classOf(i), running);
			}
			running.startCommand(0, 1);
		}
		ActivityController<? extends Activity> top = top();
		// At most one finished activity is handled per step, and the container is never removed.
		if (top != mContainer && top.get().isFinishing()) {
			// Android destroys a finished activity and brings back the one below it
			top.pause();
			mStarted.remove(top);
			// The activity below resumes before the finished one stops and is destroyed, in
			// Android's order.
			top().restart().resume();
			top.stop().destroy();
		}
		for (Intent i = shadowOf(mApp).getNextStartedActivity(); i != null; i = shadowOf(mApp).getNextStartedActivity()) {
			// Intents with no component or another package are only recorded, never run.
			if (i.getComponent() != null && i.getComponent().getPackageName().equals(mApp.getPackageName())) {
				// the new activity covers the one below, which pauses and stops
				ActivityController<? extends Activity> below = top();
				below.pause();
				// The new activity is set up between the pause and the stop of the one below.
				mStarted.add(Robolectric.buildActivity(classOf(i).asSubclass(Activity.class), i).setup());
				below.stop();
			} else {
				mOutsideIntents.add(i);
			}
		}
		// Pages are finished after this step's new activities are built, so their web views are
		// included.
		for (View root : roots())
			finishPages(root);
	}

	private ActivityController<? extends Activity> top() {
		return mStarted.isEmpty() ? mContainer : mStarted.get(mStarted.size() - 1);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<>();
		roots.add(mContainer.get().getWindow().getDecorView());
		for (ActivityController<? extends Activity> started : mStarted)
			roots.add(started.get().getWindow().getDecorView());
		// Only the latest dialog counts, and only while it is showing.
		if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing())
			roots.add(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		return roots;
	}

	/** Tells each web view's client that the HTML it was given has loaded, as Android would. */
	private void finishPages(View view) {
		if (view instanceof WebView) {
			ShadowWebView web = shadowOf((WebView) view);
			ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
			// add is false for a page already finished, so each load gets onPageFinished once. The
			// URL passed is always about:blank.
			if (page != null && web.getWebViewClient() != null && mFinishedPages.add(page))
				web.getWebViewClient().onPageFinished((WebView) view, "about:blank");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				finishPages(((ViewGroup) view).getChildAt(i));
		}
	}

	public Activity container() {
		return mContainer.get();
	}

	/** The screen the container shows: the select screen, or the tabbed main screen. */
	public Activity screen() {
		return ((ActivityGroup) mContainer.get()).getLocalActivityManager().getCurrentActivity();
	}

	/** Taps the dispensary's logo on the select screen, with the "default" box ticked or not. */
	public void chooseDispensary(long id, boolean asDefault) {
		Activity select = screen();
		((CheckBox) select.findViewById(R.id.default_checkbox)).setChecked(asDefault);
		// Every touchable whose tag equals the id as a Long is clicked; an Integer tag never
		// matches. Nothing is clicked when no tag matches.
		for (View button : select.findViewById(R.id.dispensary_list).getTouchables())
			if (Long.valueOf(id).equals(button.getTag()))
				button.performClick();
	}

	/** Turns the device, as Android delivers it to the app's activities. */
	public void rotate(String orientation) throws Exception {
		// The "+" adds to the current qualifiers instead of replacing them.
		RuntimeEnvironment.setQualifiers("+" + orientation);
		Configuration turned = mApp.getResources().getConfiguration();
		// The container is handled first, then the started activities oldest first.
		List<ActivityController<? extends Activity>> shown = new ArrayList<>(mStarted);
		shown.add(0, mContainer);
		for (ActivityController<? extends Activity> activity : shown) {
			// an app that targets an SDK before 13 handles a rotation itself when it declares orientation
			ActivityInfo info = mApp.getPackageManager().getActivityInfo(activity.get().getComponentName(), 0);
			// An activity that declares orientation is kept and told of the change; any other is
			// recreated.
			if ((info.configChanges & ActivityInfo.CONFIG_ORIENTATION) != 0)
				activity.get().onConfigurationChanged(turned);
			else
				activity.recreate();
		}
		run(STEP);
	}

	/** Whether the container shows this embedded activity's window. */
	public boolean shows(Activity embedded) {
		ViewGroup content = mContainer.get().findViewById(android.R.id.content);
		return content.getChildAt(0) == embedded.getWindow().getDecorView();
	}

	/** Chooses the tab, as a tap on it does, and returns its activity. */
	public Activity tab(String tag) {
		ActivityGroup main = (ActivityGroup) screen();
		((android.app.TabActivity) main).getTabHost().setCurrentTabByTag(tag);
		return main.getLocalActivityManager().getActivity(tag);
	}

	/** The app's own activities it started (product detail, article, gallery), oldest first. */
	public List<Activity> started() {
		List<Activity> activities = new ArrayList<>();
		for (ActivityController<? extends Activity> started : mStarted)
			activities.add(started.get());
		return activities;
	}

	/** The intents the app sent to other apps (browser, dialer, map, mail). */
	public List<Intent> outsideIntents() {
		return mOutsideIntents;
	}

	/** Ends the app as its process would end: services and activities destroyed, statics gone. */
	public void close() throws Exception {
		// Closing before launch, or a second time, does nothing.
		if (mContainer == null)
			return;
		for (ServiceController<? extends Service> running : mServices.values())
			running.destroy();
		mServices.clear();
		// The looper is idled after the services are destroyed, so work they posted runs before
		// the activities go.
		shadowOf(Looper.getMainLooper()).idle();
		for (ActivityController<? extends Activity> started : mStarted)
			started.pause().stop().destroy();
		mStarted.clear();
		mContainer.pause().stop().destroy();
		mContainer = null;
		forgetStatics();
	}

	/** What a new process starts without: the image fetcher the app made once. */
	public static void forgetStatics() throws Exception {
		// The field is found by the name "instance"; renaming it makes this throw
		// NoSuchFieldException.
		Field instance = Class.forName("com.privibex.vaporroom.app.ImageFetcher").getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}
}
