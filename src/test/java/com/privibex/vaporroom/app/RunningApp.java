/*
 * Base for tests that drive the whole app through Host. Each test gets a fresh Host once the feed
 * server is up, and teardown ends the app again. The static helpers read what the app shows: text
 * views, the HTML a WebView was given, list rows and the intents sent outside. useSettings
 * rewrites the bundled settings and runs them through the app's own parser.
 */
package com.privibex.vaporroom.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.privibex.vaporroom.app.host.Host;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The app running under its host, for the tests that go through it, and what they read of it. */
public abstract class RunningApp {
	protected Host mHost;

	@Before
	public void setUp() throws Exception {
		// After the first call in this JVM, startFeedServer returns at once, so only the first
		// test waits for the server to start.
		Host.startFeedServer();
		mHost = new Host();
	}

	@After
	public void tearDown() throws Exception {
		// Host.close returns at once if the app was never launched, so a test that only builds a
		// Host still tears down.
		mHost.close();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static String html(View container) {
		// Expects the container's first child to be the WebView. Nothing renders here, so the text
		// read is the last HTML passed to loadDataWithBaseURL, as Robolectric's shadow recorded
		// it.
		WebView web = (WebView) ((ViewGroup) container).getChildAt(0);
		return shadowOf(web).getLastLoadDataWithBaseURL().data;
	}

	Intent lastIntent() {
		List<Intent> sent = mHost.outsideIntents();
		// Returns null, not an exception, when the app has sent nothing outside.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	static int count(ListActivity list) {
		// A list activity with no adapter set yet counts as empty.
		return list.getListAdapter() == null ? 0 : list.getListAdapter().getCount();
	}

	static String row(ListView list, int position, int id) {
		// Builds a fresh row view from the adapter, so the row need not be on screen.
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static Activity last(List<Activity> activities) {
		// The list must not be empty.
		return activities.get(activities.size() - 1);
	}

	/** Parses as the app does. */
	static void parse(DefaultHandler handler, String xml) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		XMLReader reader = spf.newSAXParser().getXMLReader();
		reader.setContentHandler(handler);
		reader.parse(new InputSource(new StringReader(xml)));
	}

	/** Gives the app the bundled settings with each match of each pattern replaced: pattern, replacement, ... */
	static void useSettings(String... patternsAndReplacements) throws Exception {
		AppController app = (AppController) RuntimeEnvironment.getApplication();
		String xml = new String(app.getResources().openRawResource(R.raw.settings).readAllBytes(), StandardCharsets.UTF_8);
		// Arguments come in pairs: each even index holds a regex for String.replaceAll and the
		// next holds its replacement, so $ and backslashes are special in both. An odd count fails
		// on the last pattern.
		for (int i = 0; i < patternsAndReplacements.length; i += 2)
			xml = xml.replaceAll(patternsAndReplacements[i], patternsAndReplacements[i + 1]);
		// The app's data object is itself the SAX handler, so the edited settings load just as the
		// bundled file would.
		parse(app.getData(), xml);
	}
}
