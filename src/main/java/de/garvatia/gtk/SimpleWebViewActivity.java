/*
 * Shows one URL in a WebView configured by intent extras: an optional title, whether the bookmark
 * button is visible, and up to four scripts. JavaScript is enabled only when at least one script
 * is given. The before scripts run as each page starts loading and the after scripts when it
 * finishes. The once variants run only on the first such event, tracked by two flags on the
 * activity.
 */
package de.garvatia.gtk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import app.core.NavigationActivity;

import com.porsche.de.goodtoknow.R;

import app.util.FileUtil;

public class SimpleWebViewActivity extends NavigationActivity
{
	/**
	 * These flags stop the once scripts after their first run and last for the life of this
	 * activity instance, across every page loaded.
	 */
	public boolean afterOnceScriptRan = false;
	public boolean beforeOnceScriptRan = false;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)
	{
		try
		{
			super.onCreate(savedInstanceState);

			_createLayout();
		}
		catch(Throwable ex)
		{
			ex.printStackTrace();
		}
	}

	private void _createLayout()
	{
		setContentView(R.layout.content_webview);

		if(getIntent().getStringExtra("extra.title") != null)
			getActionBarHelper().setTitle(getIntent().getStringExtra("extra.title"));

		getActionBarHelper().setBookmarkVisible(getIntent().getBooleanExtra("extra.actionbar.search", false));

		final String urlString = getIntent().getStringExtra("extra.url");
		final String jsAfter = getIntent().getStringExtra("extra.js.after");
		final String jsBefore = getIntent().getStringExtra("extra.js.before");
		final String jsAfterOnce = getIntent().getStringExtra("extra.js.after.once");
		final String jsBeforeOnce = getIntent().getStringExtra("extra.js.before.once");

		final WebView wv = (WebView) findViewById(R.id.contentWebView);

		// With no script extras, JavaScript stays at the WebView default and no evaluation is
		// attempted.
		if(jsBefore != null || jsAfter != null || jsBeforeOnce != null || jsAfterOnce != null)
			wv.getSettings().setJavaScriptEnabled(true);

		wv.loadUrl(urlString);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				try
				{
					super.onPageStarted(view, url, favicon);
					if (jsBefore != null)
					{
						wv.evaluateJavascript(jsBefore, null);
					}

					// On page start, the repeating script runs before the once script; on finish,
					// the order is reversed.
					if (!beforeOnceScriptRan && jsBeforeOnce != null)
					{
						wv.evaluateJavascript(jsBeforeOnce, null);
						beforeOnceScriptRan = true;
					}
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				try
				{
					FileUtil.pageLoaded(view);

					// On page finish, the once script runs first, then the repeating script, and
					// finally the superclass handler.
					if (!afterOnceScriptRan && jsAfterOnce != null)
					{
						wv.evaluateJavascript(jsAfterOnce, null);
						afterOnceScriptRan = true;
					}

					if (jsAfter != null)
					{
						wv.evaluateJavascript(jsAfter, null);
					}

					super.onPageFinished(view, url);
				}
				catch(Throwable ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
}
