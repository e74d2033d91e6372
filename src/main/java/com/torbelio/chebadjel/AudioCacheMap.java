package com.torbelio.chebadjel;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.torbelio.chebadjel.CacheItem.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: a CacheItem for each tracked URI, the least recently used first. When more
 * URIs are tracked than the capacity allows, the least recently used one is dropped and its file
 * deleted. A cache file holds the map as a JSON array of its items, in that order.
 */
public class AudioCacheMap
{
	public interface DeleteListener
	{
		void onDeleteResult(String filename, String path, boolean success);
	}

	/**
	 * Capacity 0: any key tracked here is dropped by the very put that adds it, and the file at
	 * its path is deleted if it exists.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	StatusListener statusListener;
	DeleteListener deleteListener;

	private final int capacity;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int capacity, DeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
		// The third argument selects access order: get and put move a key to the end, so the
		// eldest entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
			{
				// Checked after each put, so at most one entry goes per put. With capacity 2,
				// putting a third key drops the least recently used of the first two.
				if (size() <= AudioCacheMap.this.capacity)
				{
					return false;
				}
				// Runs inside put, under this map's lock when called from a synchronized method.
				// The delete itself runs on the AsyncTask thread.
				deleteFile(eldest.getKey(), eldest.getValue().path);
				return true;
			}
		};
	}

	private void deleteFile(final String key, final String path)
	{
		// No file, no callback: the listener hears only about deletes that were tried.
		if (!new File(path).exists())
		{
			return;
		}
		new FileDeleteTask(new FileDeleteTask.Callback()
		{
			@Override
			public final void onResult(boolean success)
			{
				// The listener is read when the result arrives on the main thread, not when the
				// delete started.
				final DeleteListener listener = deleteListener;
				if (listener != null)
				{
					listener.onDeleteResult(key, path, success);
				}
			}
		}).execute(path);
	}

	public String getDirectory()
	{
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	public synchronized boolean isTracked(String key)
	{
		// containsKey does not count as a use, unlike get in isCached, getItem and getPath.
		return items.containsKey(key);
	}

	public synchronized boolean isCached(String key)
	{
		final CacheItem item = items.get(key);
		return item != null && item.flagged;
	}

	public synchronized CacheItem getItem(String key)
	{
		final CacheItem item = items.get(key);
		// A fresh untracked item; changing it does not touch the map.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * @return the file for the URI under getDirectory(): its last path segment behind the hash of
	 * the whole URI, so that it is the same for the same URI.
	 */
	public synchronized String getPath(String key)
	{
		final CacheItem item = items.get(key);
		if (item != null && item.path.length() > 0)
		{
			return item.path;
		}
		String name = Uri.parse(key).getLastPathSegment();
		if (name == null)
		{
			name = "";
		}
		name = Integer.toHexString(key.hashCode()) + "-" + name.replaceAll("[^A-Za-z0-9._-]", "_");
		return new File(getDirectory(), name).getAbsolutePath();
	}

	public synchronized String getTempPath(String key)
	{
		final CacheItem item = items.get(key);
		return item != null ? item.tempPath : "";
	}

	public String createTempPath(String key)
	{
		// Only builds the name; setTempPath records it.
		return getPath(key) + ".tmp";
	}

	// Setting anything for a key that is not tracked starts tracking it.
	private CacheItem track(String key)
	{
		CacheItem item = items.get(key);
		if (item == null)
		{
			item = new CacheItem();
			item.path = getPath(key);
			// The put may evict the least recently used key.
			items.put(key, item);
		}
		return item;
	}

	public synchronized void setTempPath(String key, String tempPath)
	{
		track(key).tempPath = tempPath;
	}

	public synchronized void setFlagged(String key, boolean flagged)
	{
		track(key).flagged = flagged;
	}

	public synchronized void setProgress(String key, int progress)
	{
		track(key).progress = progress;
	}

	public void setStatus(String key, Status status)
	{
		synchronized (this)
		{
			track(key).status = status;
		}
		// The listener runs outside the lock, so it does not hold up other callers of the map.
		notifyStatus(key, status);
	}

	public void setProgressAndStatus(String key, int progress, Status status)
	{
		synchronized (this)
		{
			final CacheItem item = track(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	private void notifyStatus(String key, Status status)
	{
		final StatusListener listener = statusListener;
		if (listener != null)
		{
			listener.onStatusChanged(key, status);
		}
	}

	/**
	 * Takes in the other map's items, replacing the ones with the same keys.
	 */
	public void mergeFrom(AudioCacheMap other)
	{
		final List<Map.Entry<String, CacheItem>> entries;
		// The two locks are never held together. The same CacheItem objects end up in both maps,
		// and puts past capacity evict and delete here.
		synchronized (other)
		{
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized (this)
		{
			for (Map.Entry<String, CacheItem> entry : entries)
			{
				items.put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Writes the map to the app's private file of that name.
	 */
	synchronized void write(Context context, String filename) throws IOException
	{
		final JSONArray array = new JSONArray();
		try
		{
			// Access order, least recently used first; read puts them back in that order, so the
			// order survives a round trip.
			for (Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				final CacheItem item = entry.getValue();
				array.put(new JSONObject().put("key", entry.getKey()).put("path", item.path)
						.put("tempPath", item.tempPath).put("status", item.status.name())
						.put("progress", item.progress).put("flagged", item.flagged));
			}
		}
		catch (JSONException e)
		{
			throw new IOException(e);
		}
		// MODE_PRIVATE replaces the whole file.
		try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE))
		{
			out.write(array.toString().getBytes("UTF-8"));
		}
	}

	/**
	 * Adds the items of the app's private file of that name, which write() made.
	 *
	 * @throws java.io.FileNotFoundException when there is no such file
	 * @throws IOException when the file cannot be read or is not in that form
	 */
	void read(Context context, String filename) throws IOException
	{
		// FileNotFoundException from openFileInput passes through unwrapped, so callers can tell a
		// missing file apart.
		try (InputStream in = context.openFileInput(filename))
		{
			final JSONArray array = new JSONArray(readText(in));
			// Items before a malformed entry are already added when the error is thrown.
			synchronized (this)
			{
				for (int i = 0; i < array.length(); i++)
				{
					final JSONObject json = array.getJSONObject(i);
					final CacheItem item = new CacheItem();
					item.path = json.getString("path");
					// tempPath, progress and flagged are optional ("", 0, false); key, path and
					// status are required, and an unknown status name fails in valueOf.
					item.tempPath = json.optString("tempPath");
					item.status = Status.valueOf(json.getString("status"));
					item.progress = json.optInt("progress");
					item.flagged = json.optBoolean("flagged");
					items.put(json.getString("key"), item);
				}
			}
		}
		catch (JSONException | IllegalArgumentException e)
		{
			throw new IOException(e);
		}
	}

	static String readText(InputStream in) throws IOException
	{
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		// Reads to end of stream; a read of 0 bytes just loops.
		for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
		{
			bytes.write(buffer, 0, count);
		}
		return bytes.toString("UTF-8");
	}
}
