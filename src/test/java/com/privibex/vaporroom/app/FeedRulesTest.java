/*
 * Checks the rules the feed handlers keep when storing data. Each test builds small XML from the
 * `event`, `item` and `product` helpers, runs it through a handler with `RunningApp.parse`, and
 * reads the stored rows back through `column`. Profile 1 is selected before each test. `MADE` and
 * `LATER` are two `xmlMade` stamps one day apart, which decide whether a record replaces the one
 * already stored.
 */
package com.privibex.vaporroom.app;

import static com.privibex.vaporroom.app.RunningApp.parse;
import static com.privibex.vaporroom.app.RunningApp.useSettings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.database.Cursor;

import com.privibex.vaporroom.app.handlers.CustomAdHandler;
import com.privibex.vaporroom.app.handlers.DealHandler;
import com.privibex.vaporroom.app.handlers.DispensaryHandler;
import com.privibex.vaporroom.app.handlers.EventHandler;
import com.privibex.vaporroom.app.handlers.LoginHandler;
import com.privibex.vaporroom.app.handlers.ProductHandler;
import com.privibex.vaporroom.app.handlers.RssHandler;
import com.privibex.vaporroom.app.host.Host;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the feeds are kept by: dates, what is skipped, kept, replaced and dropped. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {
	private static final String MADE = "<xmlMade>Tue, 01 Dec 2026 09:00:00 -0800</xmlMade>";
	/**
	 * One day after `MADE`, so a record stamped `LATER` counts as newer.
	 */
	private static final String LATER = "<xmlMade>Wed, 02 Dec 2026 09:00:00 -0800</xmlMade>";
	private AppController mApp;

	@Before
	public void setUp() {
		mApp = (AppController) RuntimeEnvironment.getApplication();
		mApp.getData().selectProfile(1L);
	}

	/**
	 * Collects the named column from every row in cursor order and then closes the cursor, so each
	 * call needs a fresh cursor. An unknown column name makes `getColumnIndexOrThrow` throw.
	 */
	private static List<String> column(Cursor c, String name) {
		List<String> values = new ArrayList<>();
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext())
			values.add(c.getString(c.getColumnIndexOrThrow(name)));
		c.close();
		return values;
	}

	/**
	 * Builds an event with the given id, headline, date and stamp, and fixed text.
	 */
	private static String event(int id, String headline, String date, String made) {
		return "<event><id>" + id + "</id><headline>" + headline + "</headline><text>t</text><date>" + date
				+ "</date>" + made + "</event>";
	}

	/**
	 * Title and guid are the same string, so an item is identified by its guid and found by its
	 * title.
	 */
	private static String item(String guid, String date) {
		return "<item><title>" + guid + "</title><description>d</description><pubDate>" + date
				+ "</pubDate><guid>" + guid + "</guid></item>";
	}

	/**
	 * The product's order equals its id, so rows sort the same way they were written.
	 */
	private static String product(int id, String name, String made) {
		return "<product><id>" + id + "</id><name>" + name + "</name><description>d</description><price>$1</price>"
				+ "<category>c</category><order>" + id + "</order>" + made + "</product>";
	}

	@Test
	public void parseDateReadsEachFormatAndRejectsGarbage() {
		Calendar utc = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
		utc.clear();
		utc.set(2026, Calendar.DECEMBER, 10, 16, 0, 0);
		Date instant = utc.getTime();
		assertEquals(instant, AppController.ParseDate("Thu, 10 Dec 2026 08:00:00 -0800"));
		assertEquals(instant, AppController.ParseDate("Thu, 10 Dec 2026 08:00:00 PST"));
		assertEquals(instant, AppController.ParseDate("Thu, 10 Dec 2026 16:00:00 UTC"));
		assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 10, 16, 0, 0).getTime(),
				AppController.ParseDate("Thu, 10 Dec 2026 16:00:00"));
		assertNull(AppController.ParseDate("10/12/2026"));
	}

	@Test
	public void itemsWithABadDateOrLinkAreSkippedAndTheGoodOnesKept() throws Exception {
		parse(new EventHandler(mApp.getEventDbAdapter()), "<calendar>"
				+ event(1, "good", "Fri, 11 Dec 2026 18:30:00 -0800", MADE)
				+ event(2, "bad date", "soon", MADE)
				+ "<event><id>3</id><headline>bad link</headline><link>not a link</link><text>t</text>"
				+ "<date>Fri, 11 Dec 2026 18:30:00 -0800</date>" + MADE + "</event></calendar>");
		assertEquals(List.of("good"), column(mApp.getEventDbAdapter().fetchAllEvents(), "headline"));

		parse(new RssHandler(mApp.getArticleDbAdapter()), "<rss><channel>" + item("good", "Mon, 07 Dec 2026 10:00:00 -0800")
				+ item("bad date", "Monday") + "</channel></rss>");
		assertEquals(List.of("good"), column(mApp.getArticleDbAdapter().fetchAllArticles(), "title"));
	}

	@Test
	public void itemsGoneFromTheFeedAreDropped() throws Exception {
		String date = "Fri, 11 Dec 2026 18:30:00 -0800";
		parse(new EventHandler(mApp.getEventDbAdapter()), "<calendar>" + event(1, "one", date, MADE) + event(2, "two", date, MADE) + "</calendar>");
		parse(new EventHandler(mApp.getEventDbAdapter()), "<calendar>" + event(2, "two", date, MADE) + "</calendar>");
		assertEquals(List.of("two"), column(mApp.getEventDbAdapter().fetchAllEvents(), "headline"));

		parse(new RssHandler(mApp.getArticleDbAdapter()), "<rss><channel>" + item("one", date) + item("two", date) + "</channel></rss>");
		parse(new RssHandler(mApp.getArticleDbAdapter()), "<rss><channel>" + item("two", date) + "</channel></rss>");
		assertEquals(List.of("two"), column(mApp.getArticleDbAdapter().fetchAllArticles(), "title"));

		ProductHandler products = new ProductHandler(mApp.getProductDbAdapter(), mApp.getMissingMenuDbAdapter());
		parse(products, "<menu>" + product(1, "one", MADE) + product(2, "two", MADE) + "</menu>");
		parse(products, "<menu>" + product(2, "two", MADE) + "</menu>");
		assertEquals(List.of("two"), column(mApp.getProductDbAdapter().fetchAllProducts(), "name"));
	}

	@Test
	public void aFeedWithoutADealDeletesTheOldOne() throws Exception {
		parse(new DealHandler(mApp.getDealDbAdapter()), "<deals><deal><id>5</id><headline>h</headline><text>t</text>"
				+ "<start>Tue, 01 Dec 2026 00:00:00 -0800</start><end>Thu, 31 Dec 2026 00:00:00 -0800</end>" + MADE
				+ "<product_id>1</product_id></deal></deals>");
		assertEquals(List.of("h"), column(mApp.getDealDbAdapter().fetchAllDeals(), "headline"));
		// An empty deals element leaves no deal stored.
		parse(new DealHandler(mApp.getDealDbAdapter()), "<deals></deals>");
		assertEquals(List.of(), column(mApp.getDealDbAdapter().fetchAllDeals(), "headline"));
	}

	@Test
	public void aDealThatFailsAfterAGoodOneKeepsTheGoodOne() throws Exception {
		String deal = "<deal><id>5</id><headline>good</headline><text>t</text><start>Tue, 01 Dec 2026 00:00:00 -0800</start>"
				+ "<end>Thu, 31 Dec 2026 00:00:00 -0800</end>" + MADE + "<product_id>1</product_id></deal>";
		// The copy has id 6 and an unreadable start. It comes after the good deal, which stays
		// stored.
		parse(new DealHandler(mApp.getDealDbAdapter()), "<deals>" + deal
				+ deal.replace("<id>5", "<id>6").replace("good", "bad").replace("Tue, 01 Dec 2026 00:00:00 -0800", "today") + "</deals>");
		assertEquals(List.of("good"), column(mApp.getDealDbAdapter().fetchAllDeals(), "headline"));
	}

	@Test
	public void aDispensaryWithAnEmptyWebsiteOrVideoIsKept() throws Exception {
		// An empty website and a video of one space do not make the handler skip the dispensary.
		parse(new DispensaryHandler(mApp.getDispensaryDbAdapter()), "<dispensaries><dispensary><id>1</id><name>n</name>"
				+ "<about>kept</about><website></website><video> </video>" + MADE + "</dispensary></dispensaries>");
		assertEquals(List.of("kept"), column(mApp.getDispensaryDbAdapter().fetchAllDispensaries(), "about"));
	}

	@Test
	public void anAdItemWithoutItsImagesIsSkippedAndTheNextShown() throws Exception {
		// The ad images are fetched from the stub feed server, so it must be running.
		Host.startFeedServer();
		List<String> shown = new ArrayList<>();
		String ad = "<ad_item><link>http://localhost:8089/1/ad.html</link><image>http://localhost:8089/1/ad.png</image>";
		// The first ad has no pressed image, so only the second one reaches the listener, which
		// records its link.
		parse(new CustomAdHandler((link, image) -> shown.add(link.toString())), "<ads>" + ad.replace("ad.html", "first.html")
				+ "</ad_item>" + ad + "<image_pressed>http://localhost:8089/1/ad_pressed.png</image_pressed></ad_item></ads>");
		assertEquals(List.of("http://localhost:8089/1/ad.html"), shown);
	}

	@Test
	public void updatingTheImageOfARecordThatIsGoneChangesNothing() {
		// Id 404 matches no row, so each update reports false.
		assertFalse(mApp.getDealDbAdapter().updateThumbnail(404, "gone.png"));
		assertFalse(mApp.getProductDbAdapter().updateProductThumbnail(404, "gone.png"));
		assertFalse(mApp.getProductDbAdapter().updateProductImage(404, "gone.png"));
	}

	@Test
	public void theMissingMenuNoticeAndARealMenuReplaceEachOther() throws Exception {
		ProductHandler products = new ProductHandler(mApp.getProductDbAdapter(), mApp.getMissingMenuDbAdapter());
		parse(products, "<menu>" + product(1, "one", MADE) + "</menu>");
		parse(products, "<missing_menu><headline>soon</headline><text>t</text></missing_menu>");
		assertEquals(List.of(), column(mApp.getProductDbAdapter().fetchAllProducts(), "name"));
		assertEquals(List.of("soon"), column(mApp.getMissingMenuDbAdapter().fetchAllMissingMenus(), "headline"));

		parse(products, "<menu>" + product(1, "one", MADE) + "</menu>");
		assertEquals(List.of("one"), column(mApp.getProductDbAdapter().fetchAllProducts(), "name"));
		assertEquals(List.of(), column(mApp.getMissingMenuDbAdapter().fetchAllMissingMenus(), "headline"));
	}

	@Test
	public void onlyANewerRecordUpdatesTheStoredOne() throws Exception {
		String date = "Fri, 11 Dec 2026 18:30:00 -0800";
		EventHandler events = new EventHandler(mApp.getEventDbAdapter());
		// An equal stamp leaves "first" in place. Only the `LATER` stamp replaces it, and for
		// products the category is replaced along with the name.
		parse(events, "<calendar>" + event(1, "first", date, MADE) + "</calendar>");
		parse(events, "<calendar>" + event(1, "same age", date, MADE) + "</calendar>");
		assertEquals(List.of("first"), column(mApp.getEventDbAdapter().fetchAllEvents(), "headline"));
		parse(events, "<calendar>" + event(1, "newer", date, LATER) + "</calendar>");
		assertEquals(List.of("newer"), column(mApp.getEventDbAdapter().fetchAllEvents(), "headline"));

		ProductHandler products = new ProductHandler(mApp.getProductDbAdapter(), mApp.getMissingMenuDbAdapter());
		parse(products, "<menu>" + product(1, "first", MADE) + "</menu>");
		parse(products, "<menu>" + product(1, "same age", MADE) + "</menu>");
		assertEquals(List.of("first"), column(mApp.getProductDbAdapter().fetchAllProducts(), "name"));
		parse(products, "<menu>" + product(1, "newer", LATER).replace("<category>c<", "<category>d<") + "</menu>");
		assertEquals(List.of("newer"), column(mApp.getProductDbAdapter().fetchAllProducts(), "name"));
		assertEquals(List.of("d"), column(mApp.getProductDbAdapter().fetchAllProducts(), "category"));
	}

	@Test
	public void cleanUpKeepsOnlyTheLatestMaxItems() throws Exception {
		// `$1` repeats the matched name, so one pattern sets both `calendar_max_items` and
		// `rss_max_items` to 2.
		useSettings("<(calendar|rss)_max_items>20<", "<$1_max_items>2<");
		mApp.getData().selectProfile(1L);
		parse(new EventHandler(mApp.getEventDbAdapter()), "<calendar>"
				+ event(1, "first", "Fri, 11 Dec 2026 18:30:00 -0800", MADE)
				+ event(2, "second", "Sat, 12 Dec 2026 18:30:00 -0800", MADE)
				+ event(3, "third", "Sun, 13 Dec 2026 18:30:00 -0800", MADE) + "</calendar>");
		// Of the three events, cleanup keeps the latest two, "second" and "third", which the
		// cursor lists oldest first.
		mApp.getEventDbAdapter().cleanUpEvents();
		assertEquals(List.of("second", "third"), column(mApp.getEventDbAdapter().fetchAllEvents(), "headline"));

		parse(new RssHandler(mApp.getArticleDbAdapter()), "<rss><channel>"
				+ item("first", "Mon, 07 Dec 2026 10:00:00 -0800") + item("second", "Tue, 08 Dec 2026 10:00:00 -0800")
				+ item("third", "Wed, 09 Dec 2026 10:00:00 -0800") + "</channel></rss>");
		// Articles are also cut to the latest two, but the cursor lists them newest first, so
		// "third" precedes "second".
		mApp.getArticleDbAdapter().cleanUpArticles();
		assertEquals(List.of("third", "second"), column(mApp.getArticleDbAdapter().fetchAllArticles(), "title"));
	}

	@Test
	public void loginAsksForTheEmailOnlyWhenSuccessAndAskAreBothTrue() throws Exception {
		final int[] asked = { 0 };
		IRegisterUser user = () -> asked[0]++;
		for (String success : new String[] { "true", "false" })
			for (String ask : new String[] { "true", "false" })
				parse(new LoginHandler(user), "<response><success>" + success + "</success><ask_for_email>" + ask
						+ "</ask_for_email></response>");
		assertEquals(1, asked[0]);
	}
}
