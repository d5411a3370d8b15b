/*
 * Handles the asynchronous reply to a shared-bookmark request. A 200 response with a body is
 * parsed, and its bookmark collection is written as JSON into the prepared intent. Downloads are
 * then read, and the intent's activity replaces the launch screen. A non-200 status, a missing
 * body, a network failure or any exception shows the bookmark error dialog on the UI thread.
 */
package de.garvatia.gtk;

import android.content.Intent;

import com.google.gson.Gson;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.bean.SharedBookmarkResponseContainer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import java.io.IOException;

public class BookmarkCallback implements Callback {

	public final LaunchActivity activity;
	public final Intent intent;

	public BookmarkCallback(LaunchActivity activity, Intent intent)
	{
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onFailure(Call call, IOException e)
	{
		activity.runOnUiThread(() -> LaunchActivity.showBookmarkError(activity, intent));
	}

	@Override
	public void onResponse(Call call, Response response)
	{
		try
		{
			if(response.body() != null && response.code() == 200)
			{
				SharedBookmarkResponseContainer container = (new Gson()).fromJson(response.body().string(), SharedBookmarkResponseContainer.class);

				String bookmarkJson = (new Gson()).toJson(container.getBookmarksCollection());

				intent.putExtra(activity.getString(R.string.filter_label_bookmark), bookmarkJson);

				// OkHttp calls onResponse on its own worker thread, so readAllDownloads runs there
				// and not on the UI thread.
				activity.contentPackageManager.readAllDownloads();

				activity.startActivity(intent);
				activity.finish();
			}
			else
				activity.runOnUiThread(new BookmarkErrorRunnable(this));
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
			activity.runOnUiThread(new BookmarkErrorRetryRunnable(this));
		}
	}
}
