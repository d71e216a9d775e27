/*
 * Tests `ImageFetcher`, the singleton that downloads images from the stub feed server, saves them
 * in the app's files directory and returns drawables. `newProcess` clears static state and builds
 * a new fetcher, so only the saved files survive between fetches. The test's listener records each
 * download's `ImageData`, which gives the saved file's name. The third `ImageData` argument acts
 * as a version: raising it fetches the image again.
 */
package com.privibex.vaporroom.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.privibex.vaporroom.app.host.Host;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Images are downloaded once, kept in a file, replaced by a newer version, or missing. */
@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {
	private static final String FEED = "http://localhost:8089/1/";
	private ImageFetcher mFetcher;
	/**
	 * Created once per test and not cleared by `newProcess`, so downloads from both fetchers
	 * accumulate in it.
	 */
	private final List<ImageData> mDownloaded = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		Host.startFeedServer();
		newProcess();
	}

	/** A new process: no fetcher and no images in memory, only what is in the files. */
	private void newProcess() throws Exception {
		// Statics are cleared before `Init`, so `GetInstance` returns a fresh fetcher with nothing
		// held in memory.
		Host.forgetStatics();
		ImageFetcher.Init(RuntimeEnvironment.getApplication());
		mFetcher = ImageFetcher.GetInstance();
		mFetcher.addListener(mDownloaded::add);
	}

	@Test
	public void aDownloadedImageIsKeptInAFileAndReused() throws Exception {
		Drawable first = mFetcher.fetchDrawable(new ImageData(7, MenuActivity.FILE_THUMBNAIL, 1, new URL(FEED + "og_kush.png")));
		assertEquals(16, first.getIntrinsicWidth());
		String file = mDownloaded.get(0).getImageFile();
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), file).exists());

		newProcess();
		// The URL points at an image the server does not have, so the 16-pixel bitmap can only
		// come from the saved file named by the last argument.
		Drawable again = mFetcher.fetchDrawable(new ImageData(7, MenuActivity.FILE_THUMBNAIL, 1, new URL(FEED + "gone.png"), file));
		assertTrue(again instanceof BitmapDrawable);
		assertEquals(16, again.getIntrinsicWidth());
	}

	@Test
	public void anImageWhoseAddressHasNoDotInItsPathIsKeptInAFile() throws Exception {
		// the server decodes %2E, so it serves og_kush.png; the path the app sees has no dot
		Drawable image = mFetcher.fetchDrawable(new ImageData(8, MenuActivity.FILE_THUMBNAIL, 1, new URL(FEED + "og_kush%2Epng")));
		assertEquals(16, image.getIntrinsicWidth());
		assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), mDownloaded.get(0).getImageFile()).exists());
	}

	@Test
	public void aNewerVersionReplacesTheCachedImage() throws Exception {
		// The same id and version return the cached 4-pixel image even though the URL now names
		// the 16-pixel one. Version 2 then fetches the 16-pixel image.
		assertEquals(4, mFetcher.fetchDrawable(new ImageData(7, MenuActivity.FILE_THUMBNAIL, 1, new URL(FEED + "brownie_t.png"))).getIntrinsicWidth());
		assertEquals(4, mFetcher.fetchDrawable(new ImageData(7, MenuActivity.FILE_THUMBNAIL, 1, new URL(FEED + "brownie.png"))).getIntrinsicWidth());
		assertEquals(16, mFetcher.fetchDrawable(new ImageData(7, MenuActivity.FILE_THUMBNAIL, 2, new URL(FEED + "brownie.png"))).getIntrinsicWidth());
	}

	@Test
	public void aMissingImageGivesThePlaceholder() throws Exception {
		Drawable missing = mFetcher.fetchDrawable(new ImageData(7, MenuActivity.FILE_THUMBNAIL, 1, new URL(FEED + "gone.png")));
		assertNotNull(missing);
		// For a thumbnail that cannot be downloaded, the fetcher returns the `missing_t` resource
		// instead of null.
		assertEquals(R.drawable.missing_t, shadowOf(missing).getCreatedFromResId());
	}
}
