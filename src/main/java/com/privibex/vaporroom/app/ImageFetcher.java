/*
 * Loads image drawables for ImageData records from up to three sources in turn: an in-memory cache
 * keyed by ImageKey, a private app file named in the record, then an HTTP download from its URL. A
 * download is decoded and cached unless the record opts out. It is then written to a new private
 * file whose name goes into the ImageData, and registered listeners are notified so they can store
 * that name; they are also notified whenever the file name is cleared. Init must run once before
 * GetInstance returns a non-null instance. drawableMap and dataMap are always filled and emptied
 * together under the same key.
 */
package com.privibex.vaporroom.app;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ImageFetcher {
	private static final String TAG = "ImageFetcher";

	private Context mContext;
	ActivityManager mManager;
	/**
	 * Decoded drawables; dataMap beside it keeps the ImageData each one came from, which is used
	 * to compare versions.
	 */
	private ConcurrentHashMap<ImageKey, Drawable> drawableMap;
	private ConcurrentHashMap<ImageKey, ImageData> dataMap;
	private CopyOnWriteArrayList<OnImageDownloadedListener> mListeners = null;

	/**
	 * Set only by the first Init call; later calls, even with another context, leave it unchanged.
	 */
	private static ImageFetcher instance = null;

	private ImageFetcher(Context context) {
		mContext = context;
		drawableMap = new ConcurrentHashMap<ImageKey, Drawable>();
		dataMap = new ConcurrentHashMap<ImageKey, ImageData>();
		mListeners = new CopyOnWriteArrayList<OnImageDownloadedListener>();
	}

	public static void Init(Context context) {
		if (instance == null) {
			instance = new ImageFetcher(context);
		}
	}

	public static ImageFetcher GetInstance() {
		return instance;
	}

	public void addListener(final OnImageDownloadedListener newListener) {
		mListeners.add(newListener);
	}
	
	public void removeListener(final OnImageDownloadedListener oldListener) {
		mListeners.remove(oldListener);
	}
	
	public void clearListeners() { 
		// Swaps in a fresh list instead of clearing the old one; a notifyObservers loop already
		// running keeps iterating over the old list's snapshot.
		mListeners = new CopyOnWriteArrayList<OnImageDownloadedListener>();
	}
	
	/**
	 * Runs on whatever thread is running fetchDrawable. CopyOnWriteArrayList lets listeners be
	 * added or removed while this loop runs.
	 */
	private void notifyObservers(final ImageData data) {
		for (OnImageDownloadedListener listener : mListeners)
			listener.onDownloaded(data);
	}

	/**
	 * Returns null when the key is uncached, so the caller loads the image anew. For example, with
	 * version 2 cached and version 3 requested, both entries are dropped and null is returned; a
	 * requested version of 2 or lower returns the cached drawable.
	 */
	public Drawable tryGetCachedDrawable(ImageKey key, ImageData data) {
		Drawable ret;
		final ImageData oldData =  dataMap.get(key);
		if (oldData == null) {
			ret = null;
		} else {
			if (data.getVersion() > oldData.getVersion()) {
				Log.d(TAG, "Got a new image version, dumping cache (id = " + key.toString());
				dataMap.remove(key);
				drawableMap.remove(key);
				ret = null;
			} else if (!drawableMap.containsKey(key)) {
				Log.e(TAG, "Drawable map doesn't have a key but data map does, wtf? " + key.toString());
				ret = null;
			} else {
				ret = drawableMap.get(key);
			}
		}
		return ret;
	}
	
	/**
	 * Logs every key already in dataMap each time one is about to be added.
	 */
	private void debugMap(final ImageKey key) {
		final String t = "ImageMapDebug";
		Log.w(t, "Adding key: " + key.toString());
		for (ImageKey k : dataMap.keySet())
			Log.w(t, "Already have key: " + k.toString());
	}
	
	/**
	 * Last number used as a file name; it is read and written only while holding the ImageFetcher
	 * class lock.
	 */
	private static long fileBase = 0;
	
	/**
	 * Tries the cache, then the record's file, then its URL. On failure it returns the
	 * getMissingT() drawable from the application's data. Listeners hear about every change to the
	 * record's file name.
	 */
	public Drawable fetchDrawable(ImageData data) {
		final ImageKey key = new ImageKey(data.getRecordId(), data.getImageName());
		Drawable ret = tryGetCachedDrawable(key, data);
		if (ret == null) {
			if (data.getImageFile() != null) {
				try { 
					InputStream is = mContext.openFileInput(data.getImageFile());
					Drawable drawable = Drawable.createFromStream(is, "src");
					if (drawable != null) {
						if (!data.getDoNotCache()) {
							debugMap(key);
							dataMap.put(key, data);
							drawableMap.put(key, drawable);
						}
						Log.d(TAG, "got a drawable from file: " + drawable.getBounds() + ", " + drawable.getIntrinsicHeight() + "," + drawable.getIntrinsicWidth() + ", " + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());
						ret = drawable;
						is.close();
						return ret;
					} else {
						Log.w(TAG, "Had a file, but couldn't get a drawable");
						data.setImageFile(null);
						notifyObservers(data);
						is.close();
						ret = fetchDrawable(data);
						return ret;
					}
				} catch (FileNotFoundException e) {
					// A missing or unreadable file clears the name and falls through to the URL
					// download below.
					data.setImageFile(null);
					notifyObservers(data);
					// and fall through to try to get by URL
				} catch (IOException e) {
					data.setImageFile(null);
					notifyObservers(data);
					// and fall through to try to get by URL
				}
			}
			try {
				// One 1024-byte buffer serves both copy loops: network to memory, then memory to
				// file.
				byte[] buffer = new byte[1024];
				URL url = data.getImageURL();
				if (url != null) {
					InputStream is = this.fetch(url);
					// The whole body is kept in memory so the same bytes can be decoded and also
					// written to disk.
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					int len = is.read(buffer);
					while (len != -1) {
						out.write(buffer,0,len);			
						len = is.read(buffer);
					}
					is.close();
					ByteArrayInputStream input = new ByteArrayInputStream(out.toByteArray());
					Drawable drawable = Drawable.createFromStream(input, "src");
					input.close();
					// When the bytes don't decode, any cached entry for this key is dropped and
					// the fallback is returned. No file is written and listeners aren't notified.
					if (drawable == null) {
						Log.e(TAG, "Could not fetch image from url: " + url + " and id: " + key);
						dataMap.remove(key);
						drawableMap.remove(key);
						ret = ((AppController) mContext.getApplicationContext()).getData().getMissingT();
						return ret;
					} else {
						if (!data.getDoNotCache()) {
							debugMap(key);
							dataMap.put(key, data);
							drawableMap.put(key, drawable);
						}
					}
					Log.d(this.getClass().getSimpleName(), "got a thumbnail drawable: " + drawable.getBounds() + ", " + drawable.getIntrinsicHeight() + "," + drawable.getIntrinsicWidth() + ", " + drawable.getMinimumHeight() + "," + drawable.getMinimumWidth());

					// the extension of the file the address names (its last path segment), if any
					String[] toks = url.getPath().substring(url.getPath().lastIndexOf('/') + 1).split("\\.");
					// For example, path "/img/photo.large.png" gives segment "photo.large.png",
					// tokens [photo, large, png] and ext "png". A segment with no dot is used
					// whole as the extension.
					String ext = toks[toks.length - 1];
					String file;
					// Makes file numbers strictly increasing across threads. For example, two
					// calls in the same millisecond 1000 get 1000 and 1001, and a clock that steps
					// back still gets fileBase + 1.
					synchronized (ImageFetcher.class) {
						long newFileNumber = System.currentTimeMillis();
						if (newFileNumber <= fileBase) newFileNumber = fileBase + 1;
						file = newFileNumber + "." + ext;
						fileBase = newFileNumber;
					}
					// Opens a private app file; openFileOutput without append replaces any
					// existing file of that name. try-with-resources closes it even if a write
					// throws.
					try (FileOutputStream fos = mContext.openFileOutput(file, Context.MODE_PRIVATE)) {
						input = new ByteArrayInputStream(out.toByteArray());
						len = input.read(buffer);
						while (len != -1) {
							fos.write(buffer,0,len);			
							len = input.read(buffer);
						}
						fos.flush();
					}
					input.close();
					out.close();
								
					// Records the new file and notifies listeners so they can persist the name; a
					// later fetch can then load from that file instead of the network.
					data.setImageFile(file);
					notifyObservers(data);
					ret = drawable;
				} else {
					// A record with no URL can't be downloaded: its file name is cleared and the
					// fallback drawable returned.
					data.setImageFile(null);
					notifyObservers(data);
					ret = ((AppController)mContext.getApplicationContext()).getData().getMissingT();
				}
			} catch (URISyntaxException e) {
				Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
				data.setImageFile(null);
				notifyObservers(data);
				ret = ((AppController) mContext.getApplicationContext()).getData().getMissingT();
			} catch (IOException e) {
				Log.e(this.getClass().getSimpleName(), "fetchDrawable failed", e);
				data.setImageFile(null);
				notifyObservers(data);
				ret = ((AppController) mContext.getApplicationContext()).getData().getMissingT();
			}
		}

		return ret;
	} 
	
	/**
	 * Each overload starts a new ImageFetchTask per call, for a product holder, a list of views or
	 * a single view.
	 */
	public void fetchDrawableOnThread(ImageData data, final ProductHolder product) {
		new ImageFetchTask(data, product).start();
	}
	
	public void fetchDrawableOnThread(ImageData data, final ArrayList<ImageView> imageViews) {
		new ImageFetchTask(data, imageViews).start();
	}
	
	public void fetchDrawableOnThread(ImageData data, final ImageView imageView) {
		new ImageFetchTask(data, imageView).start();
	}

	/**
	 * Reads the entire response body into memory before the finally block shuts the client's
	 * connection manager, so the returned stream doesn't depend on the connection. The status code
	 * isn't checked; whatever body comes back is returned.
	 */
	private InputStream fetch(URL url) throws IOException, URISyntaxException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		try {
			HttpGet request = new HttpGet(url.toURI());
			HttpResponse response = httpClient.execute(request);
			return new ByteArrayInputStream(EntityUtils.toByteArray(response.getEntity()));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}
}
