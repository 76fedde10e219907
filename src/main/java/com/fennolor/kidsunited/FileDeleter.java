/*
 * An AsyncTask that deletes one path on a background thread and passes File.delete's boolean to
 * the callback from onPostExecute, on the main thread.
 */
package com.fennolor.kidsunited;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the main thread, then hands the result to its callback on the main thread.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface Callback
	{
		void onResult(boolean success);
	}

	private final Callback callback;


	public FileDeleter(Callback callback)
	{
		this.callback = callback;
	}


	@Override
	protected Boolean doInBackground(String... paths)
	{
		// Only the first path is used. delete returns false for a missing file or a non-empty
		// directory.
		return new File(paths[0]).delete();
	}


	@Override
	protected void onPostExecute(Boolean success)
	{
		callback.onResult(success);
	}
}
