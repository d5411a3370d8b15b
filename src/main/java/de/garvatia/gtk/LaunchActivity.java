/*
 * Start screen that decides when to leave and where to go. On the first start or after a version
 * upgrade, it waits for a pib update before opening. Otherwise it requests a background refresh at
 * most about once an hour and opens at once. Opening goes straight to MCPActivity, unless the
 * intent is a VIEW link with a host: then the shared bookmark is first fetched by the URI's last
 * path segment and handled by BookmarkCallback. Failed updates retry through checkAndLaunch until
 * pibRetryCount reaches 10. In the China build, a bundled zip resource is also unzipped into the
 * movie files directory on a background task.
 */
package de.garvatia.gtk;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;

import app.core.App;
import app.core.NavigationActivity;
import app.carmodel.AppPrefs;
import app.carmodel.NoInternetDialogTask;
import app.carmodel.StartActivityOnClick;
import app.carmodel.download.ContentPackageManager;
import app.download.AppStorage;
import app.util.FileUtil;

import com.porsche.de.goodtoknow.R;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public class LaunchActivity extends NavigationActivity
{
	public GTKApp app;
	public ProgressBar progressBar;
	/**
	 * Counts failed pib and legal package downloads in this activity; after 10 failures the app
	 * opens anyway.
	 */
	public int pibRetryCount = 0;
	public ContentPackageManager contentPackageManager;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try
		{
			toggleOrientation();
			super.onCreate(savedInstanceState);
			setContentView(R.layout.acitivity_launch);

			progressBar = (ProgressBar) findViewById(R.id.progressBar);

			// When the app context is null, nothing launches and the activity stays on its
			// progress layout.
			app = (GTKApp) App.appContext;
			if (null != app)
			{
				contentPackageManager = app.getCarStore();
				if(GTKApp.initialStart || GTKApp.versionUpgraded)
				{
					checkAndLaunch();
				}
				else
				{
					// Example: with the last update stored at time T, a refresh is requested only
					// once the clock passes T + 3,600,000 ms. A missing preference reads as 0, so
					// the refresh is then always due.
					if(AppPrefs.getInstance().prefs.getLong("pg.lastpibupdate", 0) + 3600000 < System.currentTimeMillis())
					{
						//check pib update every hour
						if(app.isNetworkConnected())
							downloadPib(false);
					}
					// Opens without waiting, because downloadPib(false) passes no listener and
					// nothing calls back here.
					openMainOrBookmark(true);
				}
			}

			if (GTKApp.isChinaVersion()) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... param) {

						// copy the bundled chc resource into the movie files target
						InputStream is = null;

						try {
							try {

								File lf = AppStorage.MovieFiles.getDirectory();

								// Returns early unless the movie directory already exists and is
								// writable; it is not created here.
								if (lf.exists() && lf.canWrite()) {

								} else
									return null;

								is = App.appContext.getPackageManager().getResourcesForApplication(getPackageName()).openRawResource(R.raw.chc);

								if (lf != null && is != null) {
									FileUtil.unzip(is, lf);
								}
							} catch (PackageManager.NameNotFoundException e) {

								Log.d("", "", e);

							} catch (IOException e) {

								Log.d("", "", e);

							} finally {
								try {
									if (is != null) is.close();
								} catch (IOException e) {
									Log.d("", "", e);
								}
							}
						} catch (Throwable ex) {
							ex.printStackTrace();
						}
						return null;
					}
				}.execute();
			}
		}
		catch (Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Entry point of the waiting launch path and of every retry. With a network, it requests an
	 * update and lets the listener decide. Offline, it opens only if pib packages are already
	 * stored; otherwise it shows the no-internet dialog.
	 */
	public final void checkAndLaunch()
	{
		try
		{
			if (app.isNetworkConnected())
			{
				downloadPib(true);
			}
			else
			{
				if(contentPackageManager.getPibPackages().size() > 0)
				{
					openMainOrBookmark(false);
				}
				else
				{
					try
					{
						runOnUiThread(new NoInternetDialogTask(this));
					}
					catch(Throwable ex) { ex.printStackTrace(); }
				}
            }
		}
		catch(Throwable ex) { ex.printStackTrace(); }
	}

	/**
	 * With sleepOnFail true, a listener drives the launch. Success opens the app, and each failure
	 * increments pibRetryCount and calls checkAndLaunch again. The tenth failure opens the app
	 * anyway. With false, the listener stays null and the request is only a background refresh.
	 */
	public final void downloadPib(boolean sleepOnFail)
	{
		try
		{
			ContentPackageManager.UpdateListener pibListener = null;
			if(sleepOnFail)
			{
				pibListener = new ContentPackageManager.UpdateListener() {

					@Override
					public void onUpdateFinished() {
						try
						{
							Log.i(LaunchActivity.class.toString(), "New pib received. Launching app");
							openMainOrBookmark(false);
						}
						catch(Throwable ex) { ex.printStackTrace(); }
					}

					@Override
					public void onLegalPackageFailed() {
						try
						{
							Log.e(LaunchActivity.class.toString(), "Legal package download failed");
							pibRetryCount++;
							if(pibRetryCount < 10)
								checkAndLaunch();
							else
								openMainOrBookmark(false);
						}
						catch(Throwable ex) { ex.printStackTrace(); }
					}

					@Override
					public void onPibFailed() {
						try
						{
							Log.e(LaunchActivity.class.toString(), "Pib download failed");
							pibRetryCount++;
							if(pibRetryCount < 10)
							{
								if(sleepOnFail)
								{
									Thread thread = Thread.currentThread();
									// The 500 ms pause between retries happens only off the main
									// thread, so a callback on the UI thread retries without
									// blocking it.
									if (thread != null && !thread.equals(Looper.getMainLooper().getThread())) {
										try {
											Thread.sleep(500);
										} catch (InterruptedException e) {
										}
									}
								}
								checkAndLaunch();
							}
							else
								openMainOrBookmark(false);
						}
						catch(Throwable ex) { ex.printStackTrace(); }
					}
				};
			}

			// The second argument is false on the initial start and whenever a listener waits,
			// since a skipped update calls no listener back.
			contentPackageManager.requestPibUpdate(pibListener, !sleepOnFail && !GTKApp.initialStart);
		}
		catch(Throwable ex) { ex.printStackTrace(); }
	}

	/**
	 * Decides the exit. With background true, downloads are read on an AsyncTask and the activity
	 * starts in onPostExecute. With false, everything runs on the calling thread.
	 */
	public final void openMainOrBookmark(boolean background)
	{
		try
		{
			final Intent mcpActivityintent = new Intent(this, MCPActivity.class);
			Intent launchIntent = this.getIntent();
			// A VIEW intent whose data URI has a host is treated as a shared bookmark link, and
			// its last path segment is the share code; for example, a path ending in /abc gives
			// abc.
			if(launchIntent.getAction() != null && launchIntent.getAction().equals(Intent.ACTION_VIEW)
			&& launchIntent.getData() != null && launchIntent.getData().getHost() != null)
			{
				String shareCode = launchIntent.getData().getLastPathSegment();

				// Both timeouts are 15 s; a timeout reaches BookmarkCallback.onFailure and shows
				// the error dialog.
				OkHttpClient okHttpClient = new OkHttpClient.Builder()
						.connectTimeout(15, TimeUnit.SECONDS)
						.readTimeout(15, TimeUnit.SECONDS)
						.build();

				String baseUrl = "https://www.bookmark-host.example/api/bookmark";
				// The "_cn_" region uses the same endpoint, also over HTTPS.
				if(GTKApp.getRegionTag().equals("_cn_"))
				{
					baseUrl = "https://www.bookmark-host.example/api/bookmark";
				}
				// A stored pg.bookmark.load.url preference replaces the default base, and the
				// request goes to base + "/" + share code.
				baseUrl = AppPrefs.getInstance().getString("pg.bookmark.load.url", baseUrl);

				Request request = new Request.Builder()
						.url(baseUrl + "/" + shareCode)
						.get()
						.build();

				// Returns at once; BookmarkCallback later starts MCPActivity with the bookmark
				// extra or shows the error.
				okHttpClient.newCall(request).enqueue(new BookmarkCallback(this, mcpActivityintent));
			}
			else
			{
				if(background)
				{
					new AsyncTask<Void, Void, Void>()
					{
						@Override
						protected Void doInBackground(Void... voids)
						{
							try {
								long start = System.currentTimeMillis();
								contentPackageManager.readAllDownloads();
								long diff = System.currentTimeMillis() - start;
								System.out.println("contentPackageManager.readAllDownloads() took " + diff + "ms");
								// Pads the background step to at least 100 ms; for example, a 30
								// ms read sleeps another 70 ms before onPostExecute starts the
								// activity.
								if(diff < 100)
								{
									Thread.currentThread();
									Thread.sleep(100 - diff);
								}
							} catch(Throwable ex) {
								ex.printStackTrace();
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void aVoid)
						{
							try
							{
								super.onPostExecute(aVoid);
								// onPostExecute runs on the UI thread, so the activity is started
								// and finished from there.
								startActivity(mcpActivityintent);
								finish();
							}
							catch(Throwable ex)
							{
								ex.printStackTrace();
							}
						}
					}.execute();
				}
				else
				{
					contentPackageManager.readAllDownloads();
					startActivity(mcpActivityintent);
					finish();
				}
			}
		}
		catch(Throwable ex) { ex.printStackTrace(); }
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			toggleOrientation();
		}
		catch(Throwable ex) { ex.printStackTrace(); }
	}

	/**
	 * Must run on the UI thread, as both bookmark runnables and onFailure ensure. Its only button
	 * is the positive one, labelled cancel, and it gets a StartActivityOnClick for the given
	 * intent.
	 */
	public static void showBookmarkError(LaunchActivity activity, Intent intent)
	{
		GTKApp app = (GTKApp) activity.getApplication();
		AlertDialog dialog = app.buildErrorDialog(R.string.bookmark_loading_error);

		String label = activity.getString(R.string.cancel);
		DialogInterface.OnClickListener listener = new StartActivityOnClick(activity, intent);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, label, listener);

		dialog.show();
	}
}
