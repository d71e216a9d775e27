/*
 * Checks the branches the app takes off its main path, each driven through the host that
 * `RunningApp` provides as `mHost`. Most tests change the environment before `mHost.launch()`, so
 * the app sees it from the start. They do this with pattern and replacement pairs passed to
 * `useSettings`, with `setNetwork`, or with a loopback socket or HTTP server the test controls.
 * Each test then picks a dispensary and opens a tab. It waits with `runUntil` or `run` while the
 * app's fetches fill the views, then asserts on views, screens or request counts.
 */
package com.privibex.vaporroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.adwhirl.AdWhirlLayout;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The branches the jobs take besides their main path, through the app as it runs. */
@RunWith(RobolectricTestRunner.class)
public class AppBranchesTest extends RunningApp {
	/**
	 * Gives Wi-Fi and mobile the same state in the shadow connectivity manager, so the app gets
	 * the same answer whichever type it asks about. The detailed state, the simple state and the
	 * available flag all follow the one argument, so they never disagree.
	 */
	private static void setNetwork(boolean available) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE })
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(available
					? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, available,
					available ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void homeWithOnlyADealShowsTheFullDealLayout() throws Exception {
		// Dispensary 2's feed gives home a deal and no message, so home shows the full-deal layout
		// and hides both the message layout and the smaller deal layout.
		mHost.launch();
		mHost.chooseDispensary(2, false);
		Activity home = mHost.tab("home");
		// Fetches finish off the main thread, so the test waits up to 10 s for the headline before
		// it reads any other view.
		assertTrue(mHost.runUntil(() -> text(home, R.id.deal_headline_2).length() > 0, 10000));
		assertEquals("First visit free pre-roll", text(home, R.id.deal_headline_2));
		assertEquals("New patients only.", text(home, R.id.deal_disclaimer));
		assertEquals(View.VISIBLE, home.findViewById(R.id.full_deal_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.motd_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.deal_layout).getVisibility());
		// The deal text is rendered in a web view inside the container, so it is checked as HTML
		// rather than as view text.
		assertTrue(html(home.findViewById(R.id.deal_text_2_container)).contains("free pre-roll"));
	}

	@Test
	public void homeWithoutNetworkShowsTheBundledMessage() throws Exception {
		// Rewrites the feed host to port 1. With the network also reported as down, home can only
		// show its bundled message.
		useSettings("localhost:8089", "localhost:1");
		// Set before launch, so home's first connectivity check already finds no network.
		setNetwork(false);
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity home = mHost.tab("home");
		assertEquals("Welcome to Vapor Room", text(home, R.id.motd_headline));
		assertEquals(View.VISIBLE, home.findViewById(R.id.motd_layout).getVisibility());
		// The bundled message gives home something to show, so the no-internet picture stays
		// hidden. The later test shows the opposite case.
		assertEquals(View.GONE, home.findViewById(R.id.no_internet_home).getVisibility());
	}

	@Test
	public void homeOnADeviceWithoutAMobileRadioShowsTheDeal() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null entry for the mobile type imitates a device with no mobile radio. The deal still
		// arriving shows that home does not treat the missing entry as being offline.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity home = mHost.tab("home");
		assertTrue(mHost.runUntil(() -> text(home, R.id.deal_headline).length() > 0, 10000));
	}

	@Test
	public void anUpdatePostedAsHomeClosesIsDropped() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		DispensaryApp main = (DispensaryApp) mHost.screen();
		HomeActivity home = (HomeActivity) mHost.tab("home");
		// The select option is taken only once the main screen is showing, not the splash.
		assertTrue(mHost.runUntil(() -> mHost.shows(main), 5000));
		// Home's service posts its update from its timer thread just as the user changes the dispensary
		Thread service = new Thread(home::updateUI);
		// The update runs on another thread and is joined before the menu action, as a timer
		// thread's post would be. The test passes only if the select screen still comes up
		// afterwards.
		service.start();
		service.join(5000);
		// `RoboMenu` supplies a menu without a real window. `onCreateOptionsMenu` fills it so that
		// `findItem` can find the select item.
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		main.onOptionsItemSelected(menu.findItem(R.id.select_option));
		mHost.run(100);
		assertTrue(mHost.shows(mHost.screen()) && mHost.screen() instanceof DispensarySelectActivity);
	}

	@Test
	public void aLoginThatWaitsOnTheServerDoesNotHoldUpTheMainScreen() throws Exception {
		// A loopback socket on a free port with a backlog of 5. Connections queue there but are
		// never accepted, so a login sent to it waits with no answer.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			useSettings("http://localhost:8089/login", "http://localhost:" + silent.getLocalPort() + "/login");
			// the server never answers; closed after 5 s, it ends a login that waits on it
			Timer closer = new Timer(true);
			// A daemon timer closes the socket after 5 s, so a login that blocks the launch still
			// ends and the test cannot hang.
			closer.schedule(new TimerTask() {
				public void run() {
					try {
						silent.close();
					} catch (IOException e) {
						// closed already
					}
				}
			}, 5000);
			mHost.launch();
			mHost.chooseDispensary(1, false);
			// `chooseDispensary` has returned while the socket is still open, which proves the
			// main screen came up without waiting the 5 s for the login.
			assertFalse("the main screen came up while the login waits", silent.isClosed());
			// Stops the timer. Try-with-resources then closes the socket.
			closer.cancel();
		}
	}

	@Test
	public void homeWithNothingToShowAndNoNetworkShowsTheNoInternetPicture() throws Exception {
		useSettings("localhost:8089", "localhost:1");
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity home = mHost.tab("home");
		// The network is still up here, so one second in, home has content and keeps the picture
		// hidden.
		mHost.run(1000);
		assertEquals(View.GONE, home.findViewById(R.id.no_internet_home).getVisibility());
		// The network drops only after home is up. Switching to calendar and back makes home check
		// again and find nothing it can show.
		setNetwork(false);
		mHost.tab("calendar");
		mHost.tab("home");
		assertEquals(View.VISIBLE, home.findViewById(R.id.no_internet_home).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.motd_layout).getVisibility());
	}

	@Test
	public void menuWithoutAMenuShowsTheNoticeTheFeedSends() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(2, false);
		ListActivity menu = (ListActivity) mHost.tab("menu");
		assertTrue(mHost.runUntil(() -> menu.findViewById(R.id.missing_menu).getVisibility() == View.VISIBLE, 10000));
		assertEquals("Our menu is on its way", text(menu, R.id.missing_headline));
		assertTrue(html(menu.findViewById(R.id.missing_menu)).contains("Ask our staff for today's menu"));
		// With the notice shown, no adapter is set, so the product list stays empty.
		assertNull(menu.getListAdapter());
	}

	@Test
	public void theMenuIsFetchedAgainEachPeriod() throws Exception {
		AtomicInteger fetches = new AtomicInteger();
		// Read relative to the working directory, so the test expects to run from the project
		// root.
		byte[] menu = Files.readAllBytes(Paths.get("stubs/feed/1/menu.xml"));
		// Port 0 takes a free port. Each request increments `fetches` and gets the stub menu with
		// its exact length.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			fetches.incrementAndGet();
			exchange.sendResponseHeaders(200, menu.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(menu);
			}
		});
		server.start();
		try {
			// Sends menu fetches to this server and sets the menu update period to 1 in the
			// settings.
			useSettings("http://localhost:8089/1/menu.xml", "http://localhost:" + server.getAddress().getPort() + "/menu.xml",
					"<menu_update_period>\\d+<", "<menu_update_period>1<");
			mHost.launch();
			mHost.chooseDispensary(1, false);
			mHost.tab("menu");
			// Counting starts only after the first fetch is seen, so launch time does not eat into
			// the periods that follow.
			assertTrue(mHost.runUntil(() -> fetches.get() > 0, 5000));
			mHost.run(3500);
			// At one period per second, 3.5 s after the first fetch allows about three more.
			// Requiring only 3 in total leaves room for timing slack.
			assertTrue("fetched " + fetches.get() + " times in 3.5 periods", fetches.get() >= 3);
		} finally {
			// Runs in `finally` so the server and its port are freed even when an assertion fails.
			// An argument of 0 stops it without delay.
			server.stop(0);
		}
	}

	@Test
	public void aboutShowsTheBundledDataFirstAndHidesButtonsWithoutData() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(2, false);
		Activity about = mHost.tab("about");
		assertEquals("San Jose's neighbourhood dispensary.", text(about, R.id.about_text));
		// The first text comes from bundled data and the feed's text replaces it later, so the
		// order of the two checks matters.
		assertTrue(mHost.runUntil(() -> text(about, R.id.about_text).startsWith("Our San Jose store"), 10000));
		assertEquals("408-555-0175", text(about, R.id.about_phone));
		// Dispensary 2's data has no email, website, video or photos, so each of those buttons is
		// gone.
		for (int button : new int[] { R.id.about_email, R.id.about_website, R.id.about_video, R.id.about_photos })
			assertEquals(View.GONE, about.findViewById(button).getVisibility());
	}

	@Test
	public void adWhirlProfileShowsTheAdWhirlLayout() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(2, false);
		Activity main = mHost.screen();
		ViewGroup ads = main.findViewById(R.id.ad_container);
		// For this profile the last child of the ad container is an `AdWhirlLayout`, and the
		// custom ad button is hidden.
		assertTrue(ads.getChildAt(ads.getChildCount() - 1) instanceof AdWhirlLayout);
		assertEquals(View.VISIBLE, ads.getChildAt(ads.getChildCount() - 1).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.adButton).getVisibility());
	}

	@Test
	public void oneProfileGoesStraightToTheMainScreenWithoutAMenu() throws Exception {
		// `(?s)` lets `.` cross lines and the lazy `.*?` stops at the first closing tag, so only
		// profile 2's block is removed. The app is left with a single profile.
		useSettings("(?s)<profile>\\s*<dispensary_id>2</dispensary_id>.*?</profile>", "");
		mHost.launch();
		assertTrue(mHost.screen() instanceof DispensaryApp);
		// With one profile the app skips the select screen, and `onCreateOptionsMenu` returns
		// false, so no options menu appears.
		assertFalse(mHost.screen().onCreateOptionsMenu(new RoboMenu(mHost.screen())));
	}

	@Test
	public void anUnknownDefaultDispensarySelectsNone() throws Exception {
		AppController app = (AppController) RuntimeEnvironment.getApplication();
		app.getData();
		// Stores 7, an id no profile has, as the default. On launch the app shows the select
		// screen, and the selected id reads -1.
		app.selectProfile(7, true);
		mHost.launch();
		assertTrue(mHost.screen() instanceof DispensarySelectActivity);
		assertEquals(-1, app.getData().getSelectedProfileId());
	}

	@Test
	public void productDetailRefillsOnRotation() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		ListActivity menu = (ListActivity) mHost.tab("menu");
		assertTrue(mHost.runUntil(() -> count(menu) == 5, 10000));
		// Position 4 of the five rows, section headers included, is the brownie product.
		menu.getListView().performItemClick(null, 4, 4);
		mHost.run(100);
		Activity detail = last(mHost.started());
		View portrait = detail.findViewById(R.id.product_detail_title);
		// Rotation rebuilds the views. `assertNotSame` proves the title view is a new object, and
		// the checks after it prove the data was filled in again.
		mHost.rotate("land");
		assertNotSame(portrait, detail.findViewById(R.id.product_detail_title));
		assertEquals("Chocolate Brownie", text(detail, R.id.product_detail_title));
		assertEquals("$12 a piece", text(detail, R.id.product_detail_price));
	}
}
