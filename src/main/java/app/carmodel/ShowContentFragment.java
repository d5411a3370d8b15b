package app.carmodel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;

import app.core.App;
import app.carmodel.download.ContentManager;
import app.carmodel.download.ContentPackage;
import app.carmodel.download.MovieClip;
import app.ipic.IPicSingleFragment;
import app.tracking.ContentSource;
import app.tracking.EventCategory;
import app.tracking.ScreenType;
import app.tracking.TrackingManager;
import app.tracking.UserAction;
import app.ui.main.ActionBarHelper;
import app.bookmarks.db.BookmarkViewModel;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.porsche.de.goodtoknow.R;

import de.garvatia.extensible.bookmarks.data.Bookmark;
import de.garvatia.gtk.ContentListFragment;
import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.gui.view.FeedbackView;
import de.garvatia.gtk.movieplayer.VideoPlayerActivity;

import app.util.FileUtil;

import java.io.File;
import java.util.Collections;
import java.util.Locale;

public class ShowContentFragment extends BaseFragment {
	public String logTag = "ShowContentFragment";
	/**
	 * Set in onCreate from the app's selected car; both its contentId and its file and title
	 * lookups are used throughout, so most methods assume it is non-null.
	 */
	public ContentManager	contentSource = null;

	/**
	 * Starts as the CONTENT_FILE argument, which may carry a "#anchor". After every finished load
	 * it becomes the shown page's "folder/file" with the anchor removed.
	 */
	public String contentFile;
	public String contentTitle;
	public String uniqueName;
	public BookmarkViewModel bookmarkViewModel;
	/**
	 * Applied once, right after loadUrl, and only when greater than zero.
	 */
	public Integer scrollY;

	public WebView webView;
	public FeedbackView feedbackView;
	public FloatingActionButton scrollTopButton;

	/**
	 * Static, so every instance shares one flag. A followed HTML link sets it, the next
	 * onPageFinished tracks that page and clears it, and video, ipic and back navigation clear it
	 * so that those loads are not tracked as links.
	 */
	public static boolean pendingHtmlLoad = false;

	public String getContentFile() {
		return contentFile;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Missing arguments become empty strings and zero, so later code sees "" rather than null
		// for the file and title.
		contentFile	= getArguments().getString("CONTENT_FILE", "");
		contentTitle	= getArguments().getString("CONTENT_TITLE", "");
		scrollY	= getArguments().getInt("CONTENT_SCROLLY", 0);
		contentSource = ((GTKApp) App.appContext).getSelectedCar();
		uniqueName = contentSource.contentId;
		bookmarkViewModel = new ViewModelProvider(this).get(BookmarkViewModel.class);

		ActionBarHelper navigationHelper = getNavigation();
		// The lambda reads contentTitle and contentFile when it is clicked, so it shares whatever
		// page onPageFinished last recorded, not the page that was first opened.
		navigationHelper.views.shareButton.setOnClickListener(view -> {
			GTKApp app = (GTKApp) App.appContext;
			if (app != null) {
				app.shareBookmarks(Collections.singletonList(
						new Bookmark(contentTitle, uniqueName, contentFile, true)));
			}
		});

		Log.i(logTag, new StringBuilder("onCreate with Args(").append(contentTitle).append(", ").append(contentFile).append(")").toString());
	}

	@SuppressLint("ClickableViewAccessibility")
	@Nullable
	@Override
	public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
		LayoutInflater	inflater = layoutInflater;
		try {
			final View view = inflater.inflate(R.layout.contentlist_webview, container, false);
			webView = (WebView) view.findViewById(R.id.clWebView);
			feedbackView =  view.findViewById(R.id.feedback);
			scrollTopButton = view.findViewById(R.id.scrollTop);
			if(Build.VERSION.SDK_INT >=23) {
				webView.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
					// The button appears once the page has scrolled more than one view height and
					// hides again below that height. At exactly one height it keeps its current
					// state.
					if (scrollY > v.getHeight() &&
							scrollTopButton.getVisibility() != View.VISIBLE) {
						scrollTopButton.setVisibility(View.VISIBLE);
					} else if (scrollY < v.getHeight() && scrollTopButton.getVisibility() ==
							View.VISIBLE) {
						scrollTopButton.setVisibility(View.INVISIBLE);
					}
				});
			}
			else {
				// Without scroll-change callbacks on older API levels, the button stays visible
				// all the time.
				scrollTopButton.setVisibility(View.VISIBLE);
			}

			webView.getSettings().setJavaScriptEnabled(true);

			webView.setWebViewClient(new WebViewClient() {
				@Override
				public void onPageFinished(WebView webView, String url)
				{
					try {
						super.onPageFinished(webView, url);

						// Runs the script setup on every finished load, including pages reached
						// through links or back navigation.
						FileUtil.pageLoaded(webView);
						//--------------------- START PLAYER INJECTED JS ---------------------------------
						WebView currentWebView = ShowContentFragment.this.webView;
						FileUtil.setupWebView(currentWebView);
						FileUtil.injectScript(currentWebView, "js/inject_movie_icon.js");
						//----------- START (JS INJECTION) AND POSSIBLE PAGE JUMP ANCHOR -----------------
						String anchorLink = contentFile;
						// Because contentFile loses its anchor further down, this anchor check
						// only takes effect on the first finished load. Example:
						// "chap/p.html#image12" gives "image12", which starts with "image", so the
						// page scrolls to that image. A trailing "#" with nothing after it is
						// skipped by the length test.
						int anchorPos = anchorLink.lastIndexOf("#");
						// scroll to the image if the anchor names an image source

						if(anchorLink.length()>anchorPos+1 && anchorPos>-1) {
							anchorLink = anchorLink.substring(anchorPos + 1);
							if (anchorLink != null && anchorLink.startsWith("image")) {
								WebView currentWebView2 =  ShowContentFragment.this.webView;
								FileUtil.setupWebView(currentWebView2);
								FileUtil.injectScript(currentWebView2, "js/scrolling.js");
								currentWebView2.evaluateJavascript(
										"scrollToElementByImageSrc('" + anchorLink + "');", null);
							}
						}
						//----------- FINISHED (JS) AND POSSIBLE PAGE JUMP ANCHOR -----------------
						// check for pending HTML load and do tracking if pending
						if (pendingHtmlLoad) {
							// Runs before contentFile is reassigned below, so the tracked
							// "filepath" is the page the link was followed from.
							trackHtmlPage(url);
						} // HTML page loaded
						// reset the flag
						pendingHtmlLoad = false;
						// The share button shares the page shown now: the folder and file of its URL.
						String shownFile = url.substring(url.lastIndexOf("/", url.lastIndexOf("/") - 1) + 1);
						contentFile = shownFile.contains("#") ? shownFile.substring(0, shownFile.indexOf("#")) : shownFile;
						contentTitle = contentSource.chapterTitleForFile(contentFile);
					} catch (Throwable _ex) {
						_ex.printStackTrace();
					}
				}
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url)
				{
					// A null URL and any URL matching no branch, or one whose handler throws, all
					// reach the final return true, so the WebView does not load it.
					if (url != null) {
						try {
							// The case-insensitive match catches ".HTML" too, and it also matches
							// ".html" appearing anywhere in the URL, such as a query string.
							if (url.toLowerCase(Locale.US).indexOf(".html") > -1) {
								// update the title for the linked component
								jumpToAnchor(ShowContentFragment.this, url);

								// show the content list for the linked page
								showContentList(url);

								// this is a session of multiple HTML pages
								// --> do the tracker once latest page is loaded
								pendingHtmlLoad = true;
								// The WebViewClient default returns false, so the WebView loads
								// the HTML page itself.
								return super.shouldOverrideUrlLoading(view, url);
							} else if (url.startsWith("pg:///videos/") || url.startsWith("pg:///clips/")) {
								// Clears any pending link flag, because nothing loads into the
								// WebView for this tap.
								pendingHtmlLoad = false;

								openVideo(ShowContentFragment.this, url);
								return true;
							} else if (url.startsWith("pg:///ipic/")) {
								pendingHtmlLoad = false;

								openIpic(url);
								return true;
							}
						} catch(Throwable _ex){
							_ex.printStackTrace();
						}
					}

					return true;
				}
			});

			// contentSource maps the relative page name, anchor included, to a path on storage,
			// which is then opened as a file URL.
			File htmlFile = new File(contentSource.contentFilePath(this.contentFile));
			webView.loadUrl("file:///" + htmlFile.getPath());
			if(scrollY>0) {
				webView.setScrollY(scrollY);
			}

			// Key events reach only the focused view: the page view, which a tap focuses, takes the back key.
			webView.requestFocus();
			webView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					try {
						if ((keyCode == KeyEvent.KEYCODE_BACK)) {
							// Acting only on ACTION_DOWN keeps the work to one pass per key press,
							// while the matching ACTION_UP is still consumed below.
							if(event.getAction() == KeyEvent.ACTION_DOWN) {
								TrackingManager tm = TrackingManager.getInstance();
								String targetPath = "";
								// is there something to go back to?
								if (webView.canGoBack()) {
									// Reads the previous history entry before goBack, so that the
									// action bar title can be set to the page being returned to.
									int backPos = webView.copyBackForwardList().getCurrentIndex() - 1;
									String url = webView.copyBackForwardList().getItemAtIndex(backPos).getUrl();

									// url is the page the webView will go back to
									jumpToAnchor(ShowContentFragment.this, url);

									// Back navigation must not be tracked as a followed link when
									// that page finishes loading.
									pendingHtmlLoad = false;
									webView.goBack();
									targetPath = webView.getUrl().substring(webView.getUrl().lastIndexOf("/"));
									// Pops the newest fragment back-stack entry together with the
									// WebView history step, such as a content list that
									// showContentList pushed for the page being left.
									getFragmentManager().popBackStack();
								} else {
									// With no WebView history left, back closes the whole
									// activity.
									getActivity().finish();
								}
								tm.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DM, "'" +
										"\"packageid\":\"" + uniqueName + "\"," +
										"\"button\":\"back\"," +
										"\"filepath\":\"" + contentFile + "\"," +
										"\"targetpath\":\"" + targetPath + "\"" +
										"'");
							}
							// Every back key event is consumed (including ACTION_UP); other keys
							// are passed on.
							return true;
						}
						return false;
					}  catch (Throwable _ex) {
						_ex.printStackTrace();
						return false;
					}
				};
			});

			// With no page to name, sharing is hidden. Otherwise the share button and the feedback
			// prompt depend on stored preferences.
			if(contentFile == null || contentFile.isEmpty()){
				getNavigation().views.shareButton.setVisibility(View.GONE);
			} else {
				//show feedback button
				AppPrefs prefs = AppPrefs.getInstance();
				int countFeedback = prefs.prefs.getInt("CountSwipeAwayFeedback", 0);
				boolean feedBackSupported = prefs.prefs.getBoolean("pg.feedbackSupport", true);
				if(prefs.prefs.getBoolean("pg.bookmarkSharingSupport", true)) {
					getNavigation().views.shareButton.setVisibility(View.VISIBLE);
				}
				// The chapter key combines the package id and the page as it was when the view was
				// created, so it can still carry an anchor from the arguments.
				String rateChapter = uniqueName + "#" + this.contentFile;
				// The prompt is offered only while the chapter is unrated, feedback is enabled
				// (default true), and it has been swiped away fewer than three times.
				if(feedbackView.isChapterNotRated(rateChapter) && feedBackSupported && countFeedback < 3){
					feedbackView.chapterId = rateChapter;
					feedbackView.activity = getActivity();
					// With interval and duration both 10 s, onFinish shows the feedback view once,
					// 10 s after the view is created.
					new CountDownTimer(10000, 10000) {

						public void onTick(long millisUntilFinished) {
							// not used
						}

						public void onFinish() {
							if(feedbackView != null) {
								feedbackView.setVisibility(View.VISIBLE);
							}
						}
					}.start();
				}
			}
			scrollTopButton.setOnClickListener((v -> webView.pageUp(true)));
			return view;
		} catch (Throwable _ex) {
			// The GC hint runs before the fallback TextView is built, in case the failure came
			// from memory pressure while inflating.
			System.gc();
			_ex.printStackTrace();
			try {
				Context ctx = getContext();
				TextView text = new TextView(ctx);
				text.setText(ctx.getText(R.string.techErrorOnViewCreate));
				return text;
			} catch (Throwable __ex) {
				__ex.printStackTrace();
				// Falls back to the raw exception message if even the string resource or context
				// lookup fails.
				TextView text = new TextView(getContext());
				text.setText(_ex.getMessage());
				return text;
			}
		}
	}

	/**
	 * Static, and it reaches everything through the passed fragment. It returns true only when the
	 * player activity is started. A missing or incomplete package shows an alert, and any
	 * exception returns false.
	 */
	public static boolean openVideo(ShowContentFragment fragment, String url) {
		boolean result = true;
		String contentId = fragment.contentSource.contentId;
		ContentPackage pkg = ((GTKApp)App.appContext).getCarStore().getPackage(contentId);

		if (pkg != null && pkg.isCompleted()) {
			try {
				Intent intent = new Intent(fragment.getActivity(), VideoPlayerActivity.class);
				MovieClip movieClip = null;
				TrackingManager tm = TrackingManager.getInstance();
				if(fragment.contentSource.isMovieClipMode()){

					// strip "pg:///clips/" and everything from the "?" char
					String movieFile = url.substring(12);
					int qPos = movieFile.indexOf('?');
					if (qPos > -1) {
						movieFile = movieFile.substring(0, qPos);
					}

					// remove path and then extension as well
					String queryString = movieFile;
					int lastPathPos = queryString.lastIndexOf('/');
					if (lastPathPos > -1) {
						queryString = queryString.substring(lastPathPos + 1, queryString.length());
					}
					int pointPos = queryString.lastIndexOf('.');
					if (pointPos > -1) {
						queryString = queryString.substring(0, pointPos);
					}

					// lazy load if not existing when incoming hyperlink was clicked
					if(fragment.contentSource.movieClips==null) {
						// Clip groups load only when the manifest lists clips. If movieClips is
						// still null afterwards, the loop below throws and the catch returns
						// false.
						if(fragment.contentSource.manifest!=null && fragment.contentSource.manifest.hasClipList()) {
							fragment.contentSource.loadClipGroups();
						}
					}

					// Clips are matched by src against the bare name. If none matches, movieClip
					// stays null, the tracking call throws, and the player is not started.
					for(MovieClip clip : fragment.contentSource.movieClips) {
						if (clip.src.equals(queryString)) {
							movieClip = clip;
							break;
						}
					}
					tm.trackEvent(EventCategory.Click, UserAction.OpenVideoClip, ScreenType.None, ContentSource.VideoClip, "'" +
							"\"packageid\":\"" + contentId + "\"," +
							"\"vidfile\":\"" + queryString + "\"," +
							"\"filepath\":\"" + movieClip.target + "\"," +
							"\"cliptitle\":\"" + movieClip.title + "\"" +
							"'");
				} else {
					// get rid of pg:///videos/ prefix to extract movie file name
					String movieFile = url.substring(13);

					movieClip = fragment.contentSource.getMovieClip(movieFile);
					// "vidfile" keeps the leading "/" of the clip file's last path segment.
					tm.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DM, "'" +
							"\"packageid\":\"" + contentId + "\"," +
							"\"vidfile\":\"" + movieClip.file.toString().substring(movieClip.file.toString().lastIndexOf("/")) + "\"," +
							"\"filepath\":\"" + movieClip.target + "\"," +
							"\"cliptitle\":\"" + movieClip.title + "\"" +
							"'");
				}

				// The player receives the matched clip, the manifest name, and a flag saying that
				// it was opened from content.
				intent.putExtra("pgMovieClip", movieClip);
				intent.putExtra("package", fragment.contentSource.getManifestName());
				intent.putExtra("fromContent", true);
				fragment.getActivity().startActivity(intent);
			} catch (Throwable ex) {
				ex.printStackTrace();
				result = false;
			}
		} else {
			// Passing a null listener to the OK button still dismisses the alert.
			// setCancelable(false) blocks back-key and outside-tap dismissal.
			AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
			builder.setTitle(
					fragment.getResources().getString(R.string.cfVideoNotDownloadedTitle)
			).setMessage(
					fragment.getResources().getString(R.string.cfVideoNotDownloadedText)
			).setCancelable(false).setPositiveButton(
					fragment.getResources().getString(R.string.OK), null
			);

			AlertDialog alert = builder.create();
			alert.show();

			result = false;
		}

		return result;
	}

	/**
	 * Returns false only if an exception occurs. When the package is missing it shows nothing and
	 * still returns true.
	 */
	public final boolean openIpic(String url) {
		try {
			String contentId = contentSource.contentId;
			ContentPackage pkg = ((GTKApp)App.appContext).getCarStore().getPackage(contentId);

			// only allow ipic if the package exists
			if (pkg != null) {
				// instantiate fragment
				IPicSingleFragment iPicFragment = new IPicSingleFragment();
				Bundle ipicSingleArgs = new Bundle(1);
				ipicSingleArgs.putString("IPIC_THUMB_DEST", url.substring(6));
				iPicFragment.setArguments(ipicSingleArgs);

				if (App.isTablet()) {
					// dual pane needs different approach
					iPicFragment.setTargetFragment(ShowContentFragment.this, 1337);
					// On tablets the picture opens as a dialog over this fragment. On phones it
					// replaces the view inside fragmentLayout, on the back stack so that back
					// returns here.
					iPicFragment.show(getFragmentManager(), "View iPic");
				} else {
					// phones don't do dual pane
					final FragmentManager manager = getActivity().getSupportFragmentManager();
					final FragmentTransaction transaction = manager.beginTransaction();

					transaction.add(R.id.fragmentLayout, iPicFragment, null);
					transaction.addToBackStack(null);
					transaction.commit();
				}

				TrackingManager tm = TrackingManager.getInstance();
				String packageid = ((GTKApp) App.appContext).getSelectedCar().contentId;
				tm.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.IPIC, "'" +
						"\"packageid\":\"" + packageid + "\"," +
						"\"ipicfile\":\"" + ipicSingleArgs.getString("IPIC_THUMB_DEST") + "\"" +
						"'");
			}
			return true;
		} catch (Throwable _ex) {
			_ex.printStackTrace();
		}
		return false;
	}


	/**
	 * Each call registers another lifecycle-bound observer for this page. Every change re-syncs
	 * the action bar button's enabled state and installs a click listener that holds the new
	 * state.
	 */
	public final void checkBookmark(@NonNull final String uniqueName, @NonNull final String key, @NonNull final String title) {
		try {
			Bookmark bookmark = new Bookmark(title, uniqueName, key, true);
			LiveData<Boolean> liveData = bookmarkViewModel.isBookmarked(bookmark);
			liveData.observe(this, new androidx.lifecycle.Observer<Boolean>() {
				@Override
				public void onChanged(@Nullable Boolean active) {
					getNavigation().setBookmarkEnabled(active);
					getNavigation().setBookmarkVisible(true);
					// A fresh listener is created on every change, so a tap always toggles from
					// the state last reported by the database.
					getNavigation().views.bookmarkButton.setOnClickListener(new BookmarkClickListener(active, uniqueName, key, title));
				}
			});
		} catch (Throwable _ex) {
			_ex.printStackTrace();
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		try {
			// Runs after onCreateView has started the load, so the title comes from the argument
			// file before any page finishes.
			scrollToAnchor(contentFile);

			if("".equals(contentFile)) {
				getNavigation().setBookmarkVisible(false);
			} else {
				String currentChapter = contentFile;
				checkBookmark(uniqueName, currentChapter, contentTitle);
			}
		} catch (Throwable _ex) {
			_ex.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(logTag,"onDestroy");
	}

	/**
	 * Static wrapper used from the WebView callbacks. It only sets the title through
	 * scrollToAnchor.
	 */
	public static void jumpToAnchor(ShowContentFragment fragment, String url)
	{
		fragment.scrollToAnchor(url);
	}

	public void showContentList(String url) {
		// The list frame exists only in a dual-pane layout. Without it, no content list is added.
		final ContentListFragment listFragment = (ContentListFragment) getFragmentManager().findFragmentById(R.id.list_frag);

		if (listFragment != null) {
			// add a new content list for the linked page
			String componentTitle = url.substring(url.lastIndexOf("/") + 1);
			String html = url.substring(0, url.lastIndexOf("/"));
			html = html.substring(html.lastIndexOf("/") + 1);

			Fragment fragment = new ContentListFragment();
			Bundle b = new Bundle(1);
			b.putString("CONTENT_FILE", html + "/"+componentTitle );
			fragment.setArguments(b);

			final FragmentManager manager = getFragmentManager();
			final FragmentTransaction transaction = manager.beginTransaction();

			transaction.add(R.id.list_frag, fragment, null);

			// Put on the back stack so that the back key in the WebView can pop it again.
			transaction.addToBackStack(null);
			transaction.commit();
		}
	}

	/**
	 * Only URLs that are non-empty and contain ".html" are handled. The page's bookmark state is
	 * refreshed, the feedback view is hidden, and one content-view event is sent.
	 */
	public final void trackHtmlPage(String url) {
		String chapterTitle;
		if(!"".equals(url)) {
			if(url.lastIndexOf(".html")!=-1) {
				String fileName = url.substring(url.lastIndexOf("/") + 1);
				// The 5 added characters are the length of ".html", so anything after it is
				// dropped. Example: "page.html#a" becomes "page.html".
				String htmlFileName = fileName.substring(0, fileName.indexOf(".html") + 5);

				String html = url.substring(0, url.lastIndexOf("/"));
				html = html.substring(html.lastIndexOf("/") + 1);

				String filePath = html + "/" + htmlFileName;
				// Looks up the chapter title with the same "folder/file.html" form used as the
				// bookmark key.
				chapterTitle = contentSource.chapterTitleForFile(filePath);

				//bookmark url immediately when opening markdown page
				checkBookmark(uniqueName, filePath, chapterTitle);
				//hide feedback button
				feedbackView.hide();

				// track content view
				TrackingManager tracker = TrackingManager.getInstance();
				String packageid = ((GTKApp) App.appContext).getSelectedCar().contentId;
				tracker.trackEvent(EventCategory.Click, UserAction.Select, ScreenType.None, ContentSource.DM, "'" +
						"\"packageid\":\"" + packageid + "\"," +
						"\"link\":\"" + filePath + "\"," +
						"\"filepath\":\"" + contentFile + "\"," +
						"\"targetpath\":\"" + fileName + "\"" +
						"'");
			}
		}
	}

	/**
	 * sets the action bar title to the component title of the passed componentFile,
	 * ignoring a link anchor and a leading base path
	 * @param componentFile a component file name (e.g. xxx/yyy/fff.html) with or without a link anchor
	 */
	public final void scrollToAnchor(String componentFile) {
		// Returns without touching the title if there is no name or no contentSource.
		if(componentFile==null || contentSource==null)
			return;
		// link and history URLs carry the scheme before the base path
		if(componentFile.startsWith("file://"))
			componentFile = componentFile.substring("file://".length());
		// The anchor position is taken on the same string that is cut below, so it stays valid
		// after only the start offset changes.
		int endPos = componentFile.lastIndexOf('#');
		int length = componentFile.length();
		if (length>0)
		{
			int startPos = componentFile.startsWith(contentSource.basePath) ? contentSource.basePath.length() : 0;
			// Drops the base path (it ends with the separator) and any "#anchor" before looking up
			// the title.
			componentFile = componentFile.substring(startPos, endPos>-1 ? endPos : length);
			// An empty or null title leaves the current action bar text unchanged.
			String componentTitle = contentSource.componentTitleForFile(componentFile);
			// show the component title in the action bar
			if (componentTitle != null && componentTitle.length()>0) {
				getNavigation().views.titleView.setText(componentTitle);
			}
		}
	}

	/**
	 * Holds one page's bookmark state for the bookmark button. Each tap flips the stored bookmark
	 * and then replaces itself with a listener holding the opposite state.
	 */
	public class BookmarkClickListener implements View.OnClickListener {
		public final boolean active;
		public final String packageId;
		public final String filePath;
		public final String bookmarkTitle;

		public BookmarkClickListener(boolean active, String packageId, String filePath, String title) {
			this.active = active;
			this.packageId = packageId;
			this.filePath = filePath;
			this.bookmarkTitle = title;
		}

		@Override
		public void onClick(View v) {
			try {
				UserAction trackAction;

				// The log line shows the fragment's current page, while the delete uses the file
				// captured when this listener was made.
				if(active) {
					//remove bookmark
					Log.d(logTag, "Bookmark active, file:"+contentFile + " uniqueName:" + uniqueName);
					// Both branches build the same Bookmark: delete removes it, saveAll stores it.
					bookmarkViewModel.delete(new Bookmark(bookmarkTitle, packageId, filePath, true));
					getNavigation().setBookmarkEnabled(false);
					trackAction = UserAction.DelBookmark;
				} else {
					//set bookmark
					Log.d(logTag, "Bookmark inactive, file:"+filePath + " uniqueName:" + packageId + " scrollY:" + webView.getScrollY());
					bookmarkViewModel.saveAll(new Bookmark[]{new Bookmark(bookmarkTitle, packageId, filePath, true)});
					getNavigation().setBookmarkEnabled(true);
					trackAction = UserAction.SetBookmark;
				}

				TrackingManager tm = TrackingManager.getInstance();
				String packageid = ((GTKApp) App.appContext).getSelectedCar().contentId;
				String trackedPath = filePath;
				// The event reports the page without its "#anchor", although the bookmark itself
				// keeps the anchor.
				if(trackedPath.contains("#")) trackedPath = trackedPath.substring(0, trackedPath.indexOf("#"));
				tm.trackEvent(EventCategory.Click, trackAction, ScreenType.None, ContentSource.DM, "'" +
						"\"packageid\":\"" + packageid + "\"," +
						"\"filepath\":\"" + trackedPath + "\"," +
						"\"bookmarktitle\":\"" + bookmarkTitle + "\"" +
						"'");

				ActionBarHelper navigationHelper = getNavigation();
				// Installing the opposite state makes the next tap undo this one, even before the
				// LiveData observer reports the change.
				navigationHelper.views.bookmarkButton.setOnClickListener(new BookmarkClickListener(!active, packageId, filePath, bookmarkTitle));
			} catch (Throwable _ex) {
				_ex.printStackTrace();
			}
		}
	}
}
