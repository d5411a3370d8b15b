/*
 * Shows one connect service on tablets, chosen by the "service_name" intent extra from the
 * selected car's content package. When a service matches, the title gets its name, a video
 * fragment fills the video card if the service has videos, and its package table of contents fills
 * a list. Tapping an entry loads the linked local HTML file into a WebView and, if the link has an
 * anchor, scrolls to it once the page has finished loading. If no service matches, only the layout
 * and the hidden bookmark button are set up.
 */
package de.garvatia.gtk;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.core.App;
import app.core.NavigationActivity;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.frontpage.swipe.ConnectServicesFragment;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.data.ConnectService;
import de.garvatia.gtk.gui.view.GTKCardView;

import androidx.fragment.app.FragmentTransaction;
import app.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ConnectServiceContentTabletActivity extends NavigationActivity
{
	public ContentViews views;

	public ContentManager selectedCar;
	public ContentPackage catalog;
	public ConnectService service;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		try {
			super.onCreate(savedInstanceState);

			setContentView(R.layout.connect_content_layout);

			selectedCar = ((GTKApp) App.appContext).loadSelectedCar();

			catalog = ((GTKApp) App.appContext).getCarStore().getPackage(selectedCar.contentId);

			views = new ContentViews();
			views.contentLayout = findViewById(R.id.service_content_layout);
			views.tocList =  findViewById(R.id.content_list);
			views.emptyText = findViewById(android.R.id.empty);
			views.contentWebView = findViewById(R.id.content_view);
			views.videoCard = findViewById(R.id.video_card);

			getActionBarHelper().setBookmarkVisible(false);

			String sName = getIntent().getStringExtra("service_name");

			service = null;

			// Takes the first service whose name equals the extra; service stays null when the
			// list is null, no name matches, or the extra is missing.
			if (catalog.connectServices != null) {
				for (ConnectService s : catalog.connectServices) {
					if (s.getName().equals(sName)) {
						service = s;
						break;
					}
				}
			}

			if (service != null) {
				getActionBarHelper().setTitle(getResources().getString(R.string.connectServiceTitle) + " - " + service.getTitle());

				if (service.hasVideos()) {
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					ConnectServicesFragment fragment = new ConnectServicesFragment(service);
					ft.replace(R.id.video_card, fragment, null);
					// The fragment transaction is committed through commit(), unlike the bookmarks
					// screen, which commits through commitAllowingStateLoss().
					ft.commit();
				} else {
					// Without videos the card is removed from the layout instead of being left
					// empty.
					views.videoCard.setVisibility(View.GONE);
				}

				if (service.hasPackage()) {
					views.tocList.setVisibility(View.VISIBLE);
					views.emptyText.setVisibility(View.GONE);

					// Titles and targets are filled in the same loop, so list position i refers to
					// the same TOC entry in both.
					List<String> items = new ArrayList<>();

					List<String> targets = new ArrayList<>();

					JSONArray array = service.getPackageToc();
					if (array != null && array.length() > 0) {
						try {
							for (int i = 0; i < array.length(); i ++) {
								items.add(array.getJSONObject(i).getString("title"));
								targets.add(array.getJSONObject(i).getString("target"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					String[] itemsArray = new String[items.size()];
					itemsArray = items.toArray(itemsArray);

					ArrayAdapter arrayAdapter = new ArrayAdapter<String>(this, R.layout.connect_toc_item, R.id.tocItemName, itemsArray);

					views.tocList.setAdapter(arrayAdapter);

					views.tocList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
							try {
								String target = "file://" + service.getServiceFolder() + File.separator
									+ "BAL" + File.separator + targets.get(position);

								int offset = target.indexOf("#");
								String js = null;
								if (offset > -1) {
									// The anchor is the text after the last '#'. For "intro" the
									// script becomes window.scrollTo(0,
									// document.getElementById("intro").offsetTop - 10.0), which
									// leaves 10 pixels above the element.
									String anchorString = target.substring(target.lastIndexOf("#") + 1);
									String anchor = "document.getElementById(\"" +  anchorString + "\").offsetTop";

									js = "window.scrollTo(0, " + anchor + " - 10.0);";
								}

								// JavaScript must be on for the scroll script to run.
								views.contentWebView.getSettings().setJavaScriptEnabled(true);
								views.contentWebView.loadUrl(target);
								final String script = js;
								// A new client is set on each tap, holding that tap's script.
								// Clearing pendingScript after the first finished load keeps the
								// scroll from running again on a later onPageFinished.
								views.contentWebView.setWebViewClient(new WebViewClient() {
									public String pendingScript = script;
									@Override
									public void onPageFinished(WebView view, String url)
									{
										try {
											FileUtil.pageLoaded(view);
											if (pendingScript != null) {
												views.contentWebView.evaluateJavascript(script, null);
												pendingScript = null;
											}

											super.onPageFinished(view, url);
										} catch (Throwable t) {
											t.printStackTrace();
										}
									}
								});
							} catch (Throwable t) {
								t.printStackTrace();
							}
						}
					});
				} else {
					views.emptyText.setVisibility(View.VISIBLE);
					views.tocList.setVisibility(View.GONE);
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}

	}

	/**
	 * Holds the views looked up once in onCreate for use in the listeners.
	 */
	public static class ContentViews
	{
		public LinearLayout contentLayout;

		public ListView tocList;
		public TextView emptyText;
		public WebView contentWebView;

		public GTKCardView videoCard;
	}
}
