/*
 * Each request names a source URI and a target path. If the target exists and OVERWRITE is false,
 * the request ends with DOWNLOADED at once. Otherwise it fetches the URI and rejects HTTP errors
 * and listed MIME types with ERROR. It then streams into the temporary file, sending DOWNLOADING
 * once and PROGRESS at most every 500 ms, and renames the file into place. Every broadcast carries
 * FROM_URI and AUDIO_CACHE_FILENAME, so a listener can tell which request and cache file it
 * concerns.
 */
package com.torbelio.chebadjel;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads one file a request over HTTP(S), one request after another, and reports through
 * local broadcasts. The bytes go to TO_PATH + ".tmp" first, so that a failed transfer leaves
 * nothing at TO_PATH.
 */
public class FileDownloader extends ReplyingIntentService
{
	private static final String EXTRA_PREFIX = "com.torbelio.chebadjel.extra.";
	private static final String BROADCAST_PREFIX = "com.torbelio.chebadjel.FileDownloader.broadcast.";
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader()
	{
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		final String toPath = intent.getStringExtra(EXTRA_PREFIX + "TO_PATH");
		final File toFile = new File(toPath);
		if (!intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false) && toFile.exists())
		{
			// putExtras copies every extra of the request into the DOWNLOADED reply, in both
			// places it is sent.
			send(broadcast(intent, "DOWNLOADED").putExtras(intent));
			return;
		}
		final File tempFile = new File(toPath + ".tmp");
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
			{
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request and reads the status line. A code such as 404 ends
			// the request with ERROR before any file is opened.
			final int code = connection.getResponseCode();
			if (code >= 400)
			{
				sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String contentType = connection.getContentType();
			if (contentType != null)
			{
				// Parameters are cut off and case is folded. For example, "Audio/MPEG; charset=x"
				// becomes "audio/mpeg", so the unacceptable list must hold lowercase bare types.
				contentType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
				final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
				if (unacceptable != null && unacceptable.contains(contentType))
				{
					sendError(intent, "Unacceptable content type " + contentType);
					return;
				}
			}
			// getContentLength gives -1 when the length is unknown, and that -1 is passed on as
			// TOTAL_BYTES.
			final long totalBytes = connection.getContentLength();
			send(broadcast(intent, "DOWNLOADING").putExtra(EXTRA_PREFIX + "TO_PATH", toPath));
			long bytes = 0;
			// Starting at 0 makes the first chunk always send PROGRESS. After that, one is sent
			// only when 500 ms have passed since the last.
			long lastProgressMillis = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tempFile))
			{
				final byte[] buffer = new byte[65536];
				for (int count = in.read(buffer); count >= 0; count = in.read(buffer))
				{
					// The flag is checked only after a read returns, so a stop is seen once the
					// next chunk arrives, and that chunk is not written.
					if (cancelled)
					{
						break;
					}
					out.write(buffer, 0, count);
					bytes += count;
					final long now = System.currentTimeMillis();
					if (now - lastProgressMillis >= PROGRESS_INTERVAL_MILLIS)
					{
						lastProgressMillis = now;
						send(broadcast(intent, "PROGRESS")
								.putExtra(EXTRA_PREFIX + "TO_PATH", toPath)
								.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", bytes)
								.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", totalBytes));
					}
				}
			}
			// By this point try-with-resources has closed both streams, so the partial temp file
			// can be deleted.
			if (cancelled)
			{
				tempFile.delete();
				send(broadcast(intent, "CANCELLED"));
				return;
			}
			// renameTo reports failure by returning false rather than throwing, so it needs its
			// own ERROR path.
			if (!tempFile.renameTo(toFile))
			{
				tempFile.delete();
				sendError(intent, "Unable to write " + toPath);
				return;
			}
			send(broadcast(intent, "DOWNLOADED").putExtras(intent));
		}
		catch (IOException e)
		{
			// This also covers failures before the temp file exists. delete on a missing file just
			// returns false.
			tempFile.delete();
			sendError(intent, e.toString());
		}
		finally
		{
			if (connection != null)
			{
				// Runs on every path, including the early returns after an error status or a
				// rejected type.
				connection.disconnect();
			}
		}
	}

	/**
	 * A broadcast of the given name for the request, with its FROM_URI and AUDIO_CACHE_FILENAME.
	 */
	private static Intent broadcast(Intent request, String name)
	{
		final Intent broadcast = new Intent(BROADCAST_PREFIX + name);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_PREFIX + "FROM_URI", request.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		broadcast.putExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME"));
		return broadcast;
	}

	private void sendError(Intent request, String message)
	{
		send(broadcast(request, "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message));
	}

	private void send(Intent broadcast)
	{
		localBroadcastManager.sendBroadcast(broadcast);
	}
}
