/*
 * An IntentService whose worker thread handles queued intents one at a time and reports each
 * outcome as a local broadcast. onStartCommand runs on the main thread and marks a CANCEL's URI in
 * the shared cancelled set right away. The copy loop of a running or queued download therefore
 * sees the mark between buffer reads. The CANCEL intent itself reaches onHandleIntent later, in
 * queue order, and clears the mark. answer builds every broadcast, and error adds the message to
 * one.
 */
package com.fennolor.kidsunited;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH over HTTP, one download after the other, sending ACCEPT_HEADER as
 * the Accept header. Answers DOWNLOADING, PROGRESS (with PROGRESS_BYTES and TOTAL_BYTES, the latter
 * -1 when unknown) and DOWNLOADED, or ERROR with ERROR_MESSAGE for a failed download or a response
 * whose MIME type is in UNACCEPTABLE_MIME_TYPES. Every answer carries the download intent's extras.
 * Without OVERWRITE an existing file at TO_PATH counts as downloaded. The CANCEL action stops the
 * download of its FROM_URI, running or queued, with CANCELLED. A stopped or failed download leaves
 * no file.
 */
public class FileDownloader extends IntentService
{
	/**
	 * Compared with the intent's action in both onStartCommand and onHandleIntent.
	 */
	private static final String ACTION_CANCEL = "com.fennolor.kidsunited.FileDownloader.action.CANCEL";

	/**
	 * Keys whose downloads are to stop. CANCEL adds its key as it arrives, on the main thread, and
	 * takes it out again when its turn in the queue comes, after the downloads queued before it.
	 */
	private final Set<String> cancelled = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());


	public FileDownloader()
	{
		super("FileDownloader");
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// The mark is made here rather than in onHandleIntent because the worker is busy with
			// the running download and would reach the queued CANCEL only after that download
			// ends.
			cancelled.add(intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI"));
		}
		return super.onStartCommand(intent, flags, startId);
	}


	private Intent answer(String result, Intent download)
	{
		// For example "DOWNLOADED" gives the action ending in ".broadcast.DOWNLOADED". The intent
		// carries CATEGORY_DEFAULT, so a receiving IntentFilter must list that category too.
		Intent intent = new Intent("com.fennolor.kidsunited.FileDownloader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Copying all the extras lets receivers match an answer to its download by FROM_URI,
		// TO_PATH or anything else the sender added.
		intent.putExtras(download);
		return intent;
	}


	private Intent error(String message, Intent download)
	{
		return answer("ERROR", download).putExtra("com.fennolor.kidsunited.extra.ERROR_MESSAGE", message);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
		String from = intent.getStringExtra("com.fennolor.kidsunited.extra.FROM_URI");
		if(ACTION_CANCEL.equals(intent.getAction()))
		{
			// Removing the key also covers a CANCEL for a download that has already finished or
			// never ran, so the key cannot stop a later download of the same URI.
			cancelled.remove(from);
			return;
		}
		File file = new File(intent.getStringExtra("com.fennolor.kidsunited.extra.TO_PATH"));
		// Checked before any network access, so an existing file gets DOWNLOADED without a
		// DOWNLOADING first.
		if(!intent.getBooleanExtra("com.fennolor.kidsunited.extra.OVERWRITE", false) && file.exists())
		{
			localBroadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
			return;
		}
		localBroadcastManager.sendBroadcast(answer("DOWNLOADING", intent));

		HttpURLConnection connection = null;
		boolean stopped = false;
		try
		{
			// A malformed FROM_URI throws MalformedURLException, which is an IOException, and ends
			// in ERROR.
			connection = (HttpURLConnection)new URL(from).openConnection();
			// The header must be set before getContentType, because that call opens the connection
			// and reads the response headers.
			connection.setRequestProperty("Accept", intent.getStringExtra("com.fennolor.kidsunited.extra.ACCEPT_HEADER"));
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.fennolor.kidsunited.extra.UNACCEPTABLE_MIME_TYPES");
			// The MIME type is the content type without its parameters, such as "; charset=utf-8".
			if((type != null) && (unacceptable != null) && unacceptable.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
			{
				// Returns before getInputStream, so no output file is created; the finally block
				// still disconnects. List entries must be lowercase to match: "text/html;
				// charset=utf-8" becomes "text/html".
				localBroadcastManager.sendBroadcast(error("Unacceptable MIME type: " + type, intent));
				return;
			}
			// getContentLength gives -1 when the length header is missing or the length does not
			// fit in an int.
			long total = connection.getContentLength();
			// FileOutputStream creates or truncates the file. Both streams are closed before any
			// outcome broadcast or delete.
			try(InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file))
			{
				byte[] buffer = new byte[8192];
				long received = 0;
				int count, percent, reported = -1;
				// Cancellation is checked before each read, so a stop takes effect within one
				// 8192-byte buffer. stopped keeps the last check's result for use after the loop
				// and is false when the stream simply ends.
				while(!(stopped = cancelled.contains(from)) && ((count = in.read(buffer)) != -1))
				{
					out.write(buffer, 0, count);
					received += count;
					// At most one PROGRESS per percent; one in all when the total is unknown.
					percent = (total > 0) ? (int)(received * 100 / total) : 0;
					if(percent != reported)
					{
						reported = percent;
						localBroadcastManager.sendBroadcast(answer("PROGRESS", intent)
							.putExtra("com.fennolor.kidsunited.extra.PROGRESS_BYTES", received)
							.putExtra("com.fennolor.kidsunited.extra.TOTAL_BYTES", total));
					}
				}
			}
			if(stopped)
			{
				// The file is deleted only after the try-with-resources has closed it.
				file.delete();
				localBroadcastManager.sendBroadcast(answer("CANCELLED", intent));
			}
			else
			{
				localBroadcastManager.sendBroadcast(answer("DOWNLOADED", intent));
			}
		}
		catch(IOException e)
		{
			// Any I/O failure removes whatever was written, including a partial copy.
			file.delete();
			localBroadcastManager.sendBroadcast(error(e.toString(), intent));
		}
		finally
		{
			if(connection != null)
			{
				connection.disconnect();
			}
		}
	}
}
