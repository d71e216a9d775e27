/*
 * Runs one test per job, each through the app as it launches under the host from `RunningApp`. A
 * test chooses a dispensary and switches tabs, then waits with `runUntil` for background fetches.
 * It checks views, the screens and intents the app starts, the lines the stub server records, or
 * the analytics log. Some tests close and relaunch the host within one test. The changes they make
 * to the device ID or settings show how later launches differ.
 */
package com.privibex.vaporroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;

import com.privibex.vaporroom.app.host.Host;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** One test a job of shared/JOBS.md, each through the app as it starts and joins itself. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest extends RunningApp {
	@Test
	public void J1_chooseDispensary() throws Exception {
		mHost.launch();
		Activity select = mHost.screen();
		assertTrue(select instanceof DispensarySelectActivity);
		// The select screen offers one button for each of the two profiles.
		assertEquals(2, select.findViewById(R.id.dispensary_list).getTouchables().size());

		// Taken before the tap, so the elapsed time covers the whole splash.
		long clicked = SystemClock.uptimeMillis();
		mHost.chooseDispensary(2, true);
		Activity main = mHost.screen();
		assertTrue(main instanceof DispensaryApp);
		assertFalse("the splash shows first", mHost.shows(main));
		assertTrue("then the main screen", mHost.runUntil(() -> mHost.shows(main), 6000));
		// The main screen appears only 3000 ms or more after the tap.
		assertTrue("after 3 s", SystemClock.uptimeMillis() - clicked >= 3000);
		assertEquals("Vapor Room San Jose", ((AppController) mHost.container().getApplication()).getData().getName());

		mHost.close();
		// `chooseDispensary` was called with true, so the choice is kept as the default and the
		// relaunch skips the select screen with profile 2.
		mHost.launch();
		assertTrue("the default goes straight to the main screen", mHost.screen() instanceof DispensaryApp);
		assertEquals(2, ((AppController) mHost.container().getApplication()).getData().getSelectedProfileId());
	}

	@Test
	public void J2_homeShowsDealAndMessage() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity home = mHost.tab("home");
		assertTrue(mHost.runUntil(() -> text(home, R.id.motd_headline).length() > 0
				&& text(home, R.id.deal_headline).length() > 0, 10000));
		assertEquals("Open late this Friday", text(home, R.id.motd_headline));
		assertEquals("Blue Dream Tuesday", text(home, R.id.deal_headline));
		assertEquals(View.VISIBLE, home.findViewById(R.id.deal_layout).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.motd_layout).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.full_deal_layout).getVisibility());
		// The dash arrives as a numeric reference, 8211 being 0x2013. That is the form
		// `escapeContent` in `AppUtils` writes for any code point above 0x7F.
		assertTrue(html(home.findViewById(R.id.deal_text_container)).contains("20% off Blue Dream &#8211; today only."));
		// The thumbnail becomes a `BitmapDrawable` only once its download lands.
		assertTrue(mHost.runUntil(() -> ((ImageView) home.findViewById(R.id.deal_thumbnail)).getDrawable()
				instanceof android.graphics.drawable.BitmapDrawable, 5000));

		WebView deal = (WebView) ((android.view.ViewGroup) home.findViewById(R.id.deal_text_container)).getChildAt(0);
		// Calls the web view client as a link tap would. True means the app handled the URL
		// itself, and it did so by starting an `ACTION_VIEW` intent.
		assertTrue(shadowOf(deal).getWebViewClient().shouldOverrideUrlLoading(deal, "http://localhost:8089/1/deal.png"));
		mHost.run(100);
		assertEquals(Intent.ACTION_VIEW, lastIntent().getAction());
		assertEquals("http://localhost:8089/1/deal.png", lastIntent().getDataString());
	}

	@Test
	public void J3_calendarListsEventsAndOpensThem() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		ListActivity calendar = (ListActivity) mHost.tab("calendar");
		assertTrue(mHost.runUntil(() -> count(calendar) == 3, 10000));
		ListView list = calendar.getListView();
		assertEquals("Edibles workshop", row(list, 0, R.id.event_title));
		assertEquals("All Day", row(list, 1, R.id.event_time));
		assertEquals("Growers' open house", row(list, 2, R.id.event_title));

		// Row 2 leaves the app through a view intent, while row 0 opens the in-app
		// `ArticleActivity`.
		list.performItemClick(null, 2, list.getItemIdAtPosition(2));
		mHost.run(100);
		assertEquals("http://localhost:8089/1/openhouse.html", lastIntent().getDataString());
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		mHost.run(100);
		Activity article = last(mHost.started());
		assertTrue(article instanceof ArticleActivity);
		assertEquals("Edibles workshop", text(article, R.id.article_headline));
		assertEquals("How to dose, with our staff pharmacist.", text(article, R.id.article_text));
	}

	@Test
	public void J4_menuListsProductsAndShowsDetails() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		AppController app = (AppController) mHost.container().getApplication();
		ListActivity menu = (ListActivity) mHost.tab("menu");
		// Five rows include the two section headers at positions 0 and 3. The wait also holds
		// until `getProductId` reads 1002.
		assertTrue(mHost.runUntil(() -> count(menu) == 5 && app.getProductId() == 1002, 10000));
		ListView list = menu.getListView();
		assertEquals("Flowers", row(list, 0, R.id.section_header_label));
		assertEquals("Blue Dream", row(list, 1, R.id.product_title));
		assertEquals("OG Kush", row(list, 2, R.id.product_title));
		assertEquals("Edibles", row(list, 3, R.id.section_header_label));
		assertEquals("$12", row(list, 4, R.id.product_price));

		list.performItemClick(null, 2, 2);
		mHost.run(100);
		Activity detail = last(mHost.started());
		assertEquals("OG Kush", text(detail, R.id.product_detail_title));
		assertEquals("$55 an eighth", text(detail, R.id.product_detail_price));
		assertTrue(html(detail.findViewById(R.id.product_detail_container)).contains("earthy pine"));
		// The toggle swaps the text container for the large image.
		detail.findViewById(R.id.product_toggle_button).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.product_big_image).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.product_container_1).getVisibility());
		detail.findViewById(R.id.product_back_button).performClick();
		assertTrue(detail.isFinishing());

		// Row 1 is the product tied to the deal, so its price and text come from the deal.
		list.performItemClick(null, 1, 1);
		mHost.run(100);
		Activity deal = last(mHost.started());
		assertEquals("Blue Dream", text(deal, R.id.product_detail_title));
		assertEquals("$40 an eighth (deal of the day)", text(deal, R.id.product_detail_price));
		assertTrue(html(deal.findViewById(R.id.product_detail_container)).contains("20% off, today only"));
	}

	@Test
	public void J5_aboutShowsTheDispensaryAndItsButtonsSendIntents() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity about = mHost.tab("about");
		// The photos button is waited for because its visibility is checked again before the
		// gallery click.
		assertTrue(mHost.runUntil(() -> about.findViewById(R.id.about_photos).getVisibility() == View.VISIBLE, 10000));
		assertEquals("2120 Broadway, Oakland, CA 94612", text(about, R.id.about_address));

		// Each expected pair lines up with the button at the same index. The address is passed
		// through `Uri.encode`, as `showAddress` does, which turns spaces into %20 and commas into
		// %2C.
		String[][] expected = {
			{ Intent.ACTION_VIEW, "geo:0,0?q=2120%20Broadway%2C%20Oakland%2C%20CA%2094612" },
			{ Intent.ACTION_DIAL, "tel:510-555-0140" },
			{ Intent.ACTION_SENDTO, "mailto:hello@vaporroom.example" },
			{ Intent.ACTION_VIEW, "http://localhost:8089/1/index.html" },
			{ Intent.ACTION_VIEW, "http://localhost:8089/1/tour.html" } };
		int[] buttons = { R.id.about_address, R.id.about_phone, R.id.about_email, R.id.about_website, R.id.about_video };
		for (int i = 0; i < buttons.length; i++) {
			about.findViewById(buttons[i]).performClick();
			mHost.run(50);
			assertEquals(expected[i][0], lastIntent().getAction());
			assertEquals(expected[i][1], lastIntent().getDataString());
		}
		about.findViewById(R.id.about_photos).performClick();
		mHost.run(100);
		Activity gallery = last(mHost.started());
		assertTrue(gallery instanceof GalleryActivity);
		// The gallery screen's adapter holds two photos.
		assertEquals(2, ((Gallery) gallery.findViewById(R.id.gallery)).getAdapter().getCount());
	}

	@Test
	public void J6_newsListsItemsAndOpensThem() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		ListActivity news = (ListActivity) mHost.tab("news");
		assertTrue(mHost.runUntil(() -> count(news) == 2, 10000));
		ListView list = news.getListView();
		assertEquals("New edibles on the shelf", row(list, 0, R.id.article_title));
		assertEquals("Holiday hours", row(list, 1, R.id.article_title));

		// Row 0 opens its link outside the app, while row 1 opens the in-app article screen.
		list.performItemClick(null, 0, list.getItemIdAtPosition(0));
		mHost.run(100);
		assertEquals("http://localhost:8089/1/edibles.html", lastIntent().getDataString());
		list.performItemClick(null, 1, list.getItemIdAtPosition(1));
		mHost.run(100);
		Activity article = last(mHost.started());
		assertEquals("Holiday hours", text(article, R.id.article_headline));
		assertEquals("We close at 4 pm on December 24 and 31.", text(article, R.id.article_text));
	}

	@Test
	public void J7_customAdIsShownAndOpensItsLink() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity main = mHost.screen();
		ImageButton ad = main.findViewById(R.id.adButton);
		// The ad button gets a state list, its normal and pressed images, only once both images
		// are fetched.
		assertTrue(mHost.runUntil(() -> ad.getDrawable() instanceof StateListDrawable, 10000));
		assertEquals(View.VISIBLE, ad.getVisibility());
		ad.performClick();
		mHost.run(50);
		assertEquals(Intent.ACTION_VIEW, lastIntent().getAction());
		assertEquals("http://localhost:8089/1/ad.html", lastIntent().getDataString());
	}

	@Test
	public void J8_loginAsksForEmailAndSendsTheAnswer() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		AppController app = (AppController) mHost.container().getApplication();
		// The login answer leads the app to show `EmailDialog` within 5 s.
		assertTrue(mHost.runUntil(() -> ShadowDialog.getLatestDialog() instanceof EmailDialog, 5000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		((EditText) dialog.findViewById(R.id.email_address)).setText("ann@example.com");
		((EditText) dialog.findViewById(R.id.email_name)).setText("Ann Lee");
		dialog.findViewById(R.id.email_buttonOK).performClick();
		// Pressing OK sends a register line with response 1 and the entered email and name, tagged
		// with the device's UUID.
		String signUp = "register uuid=" + app.deviceUUID(app) + " response=1 email=ann@example.com name=Ann Lee";
		assertTrue(mHost.runUntil(() -> Host.serverOutput().contains(signUp), 5000));
		assertFalse(dialog.isShowing());

		mHost.close();
		// A new Android ID makes the next launch a different device, so the app asks again.
		// `deviceUUID` is called after the change, so the expected line carries the new UUID.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "another-device");
		mHost.launch();
		mHost.chooseDispensary(1, false);
		// Waits for a new dialog object, not the one dismissed earlier.
		assertTrue(mHost.runUntil(() -> ShadowDialog.getLatestDialog() != dialog, 5000));
		ShadowDialog.getLatestDialog().findViewById(R.id.email_buttonCancel).performClick();
		String cancel = "register uuid=" + app.deviceUUID(app) + " response=0 email= name=";
		// Cancel sends response 0 with an empty email and name.
		assertTrue(mHost.runUntil(() -> Host.serverOutput().contains(cancel), 5000));
	}

	@Test
	public void J9_optionsMenuChangesTheDispensary() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		DispensaryApp main = (DispensaryApp) mHost.screen();
		assertTrue(mHost.runUntil(() -> mHost.shows(main), 5000));
		Menu menu = new RoboMenu(main);
		// Both calls return true when the menu is built and the select option is handled.
		assertTrue(main.onCreateOptionsMenu(menu));
		assertTrue(main.onOptionsItemSelected(menu.findItem(R.id.select_option)));
		mHost.run(100);
		assertTrue(mHost.screen() instanceof DispensarySelectActivity);
		assertTrue(mHost.shows(mHost.screen()));

		mHost.chooseDispensary(2, false);
		assertTrue(mHost.screen() instanceof DispensaryApp);
		// Choosing 2 afterwards brings back the main screen with profile 2 selected.
		assertEquals(2, ((AppController) main.getApplication()).getData().getSelectedProfileId());
	}

	@Test
	public void J10_spinnerAndLoadingBoxFollowTheFetches() throws Exception {
		// A loopback socket that accepts only when the test calls `accept`, so the deal fetch
		// stays pending while the indicators are checked.
		try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			useSettings("http://localhost:8089/1/deal.xml", "http://localhost:" + silent.getLocalPort() + "/deal.xml");
			mHost.launch();
			mHost.chooseDispensary(1, false);
			Activity main = mHost.screen();
			assertTrue("a fetch runs", mHost.runUntil(() -> main.findViewById(R.id.loading_spinner).getVisibility() == View.VISIBLE, 5000));
			assertEquals("home is loading", View.VISIBLE, main.findViewById(R.id.loading_box).getVisibility());
			// While home loads, the tab content is invisible and the loading box covers it.
			assertEquals(View.INVISIBLE, main.findViewById(android.R.id.tabcontent).getVisibility());
			// the app runs while the test waits for its deal fetch, which Home's service makes
			silent.setSoTimeout(50);
			Socket accepted = null;
			for (long end = System.currentTimeMillis() + 10000; accepted == null;) {
				try {
					accepted = silent.accept();
				} catch (SocketTimeoutException notYet) {
					assertTrue("the deal fetch reaches the server", System.currentTimeMillis() < end);
					mHost.run(50);
				}
			}
			try (Socket fetch = accepted) {
				fetch.setSoTimeout(5000);
				BufferedReader request = new BufferedReader(new InputStreamReader(fetch.getInputStream()));
				// Reads header lines until the blank line that ends them, so the whole request is
				// read before the reply.
				while (!request.readLine().isEmpty())
					;
				// Answers 404 with an empty body, so the fetch fails at once.
				fetch.getOutputStream().write("HTTP/1.0 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes());
			}
			// the app retries the failed deal fetch at once: it finds no server
			silent.close();
			// After the retry also fails, the spinner and loading box are gone and the tab content
			// is visible again.
			assertTrue(mHost.runUntil(() -> main.findViewById(R.id.loading_spinner).getVisibility() == View.GONE
					&& main.findViewById(R.id.loading_box).getVisibility() == View.GONE, 10000));
			assertEquals(View.VISIBLE, main.findViewById(android.R.id.tabcontent).getVisibility());
		}
	}

	@Test
	public void J11_orientationChangeRebuildsViewsAndKeepsData() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		Activity home = mHost.tab("home");
		assertTrue(mHost.runUntil(() -> text(home, R.id.deal_headline).length() > 0, 10000));
		View portrait = home.findViewById(R.id.deal_headline);
		mHost.rotate("land");
		// Rotation replaced the headline view, yet the deal text is set again.
		assertNotSame(portrait, home.findViewById(R.id.deal_headline));
		assertEquals("Blue Dream Tuesday", text(home, R.id.deal_headline));
		// The landscape deal HTML carries a smaller font size.
		assertTrue(html(home.findViewById(R.id.deal_text_container)).contains("font-size:0.7em"));
	}

	@Test
	public void J12_screensReportAnalytics() throws Exception {
		mHost.launch();
		mHost.chooseDispensary(1, false);
		mHost.tab("menu");
		mHost.run(100);
		// Closing ends the last session, so its end report is in the log before it is read.
		mHost.close();
		List<String> reported = new ArrayList<>();
		// Each analytics call shows up as a log message under the analytics tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent"))
			reported.add(item.msg);
		String dispensary = " {dispensaryId=1, dispensaryName=Vapor Room Oakland}";
		// Every screen reports a session start and end. Tab selections and the end of loading are
		// reported with the dispensary's id and name.
		for (String report : new String[] { "onStartSession DispensarySelectActivity", "onEndSession DispensarySelectActivity",
				"onStartSession MenuActivity", "onEndSession MenuActivity", "onEvent SelectHomeTab" + dispensary,
				"onEvent SelectMenuTab" + dispensary, "onEvent FinishLoading" + dispensary })
			assertTrue(report, reported.contains(report));
	}
}
