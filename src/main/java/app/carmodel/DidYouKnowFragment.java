/*
 * Shows a list of HTML chapters for one component of the selected car. onCreate reads the
 * component key from the "DYK" argument and, when the key is non-empty, loadChapters fills title
 * and chapters from the selected car's content. onCreateView passes chapters to a list adapter,
 * and onResume puts title in the action bar. loadChapters has to run before onCreateView, because
 * the adapter receives the array as it is at that moment.
 */
package app.carmodel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.core.App;
import adapter.connect.PracticalTipsAdapter;
import app.download.model2.ChapterItem;
import app.carmodel.download.ContentManager;
import app.download.AppStorage.MovieFiles;

import com.porsche.de.goodtoknow.R;

import de.garvatia.gtk.GTKApp;
import de.garvatia.gtk.data.manifest.ManifestComponent;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class DidYouKnowFragment extends BaseFragment {

    public String title = "";
    public ChapterItem chapters[];
    /**
     * Replaced by the "DYK" argument; loadChapters is only called when that argument is present
     * and non-empty.
     */
    public String chapterKey = "dyk";
    public ContentManager chapterStore;

    public final void loadChapters() {

		chapterStore = ((GTKApp)App.appContext).getSelectedCar();

		// Zuerst konkreten Titel ermitteln
		title = chapterStore.componentTitleByName(chapterKey);

		// Danach Artikel ermitteln.

		ManifestComponent.Chapter chapterArray[] = chapterStore.getChaptersByComponent(chapterKey);

        // Wir laden nun die einzelnen Tips.
        chapters = new ChapterItem[chapterArray.length];

		for(int i = 0, size = chapterArray.length; i < size; ++i) {

			ChapterItem chapter = new ChapterItem(getActivity());

			chapter.details = chapterArray[i].getDetails();
			chapter.file = chapterArray[i].getFile();

			if(chapter.content == null) {
                ContentManager cs = ((GTKApp)App.appContext).getSelectedCar();

                // Builds a file URL from the content path for the chapter's details.
                chapter.url = new StringBuilder("file://").append(cs.contentFilePath(chapter.getDetails())).toString();
                String dummy = chapter.url.substring(0, chapter.url.lastIndexOf("/") + 1);
                // The HTML text is read from the chapter's file under the selected car's base
                // path.
                File file = new File(cs.basePath, chapter.file);
                chapter.content = MovieFiles.readText(file);
                // Widens fixed widths, so "width:400px" becomes "width:100%".
                chapter.content = chapter.content.replaceAll("400px", "100%");
                // Puts side padding for paragraphs in front of the first link tag only.
                chapter.content = chapter.content.replaceFirst("<link", "<style>p{padding-left: 10px; padding-right: 10px;}</style>\n" + "<link");
            }

			chapters[i] = chapter;
		}
    }

	@Override
	public void onResume() {
		super.onResume();

		// The title is an empty string when no chapters were loaded.
		getNavigation().actionBar.setTitle(title);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		try {
			// The tip list is added into the view created by the superclass, which is cast to
			// ViewGroup.
			View mView = super.onCreateView(inflater, container, savedInstanceState);

			getNavigation().setBookmarkVisible(false);

			RecyclerView tipList = (RecyclerView) inflater.inflate(R.layout.practical_tip_view, container, false);
			tipList.setHasFixedSize(true);
			tipList.setAdapter(new PracticalTipsAdapter((AppCompatActivity) getActivity(), chapters));
			tipList.setLayoutManager(new LinearLayoutManager(getActivity()));

			((ViewGroup)mView).addView(tipList);

			return mView;
		}
		catch(Throwable th) {
			System.gc();

			th.printStackTrace();

			try {
				Context c = getContext();

				TextView errorText = new TextView(c);
				errorText.setText(c.getText(R.string.techErrorOnViewCreate));

				return errorText;
			}
			catch(Throwable th2) {
				th2.printStackTrace();

				TextView errorText = new TextView(getContext());
				errorText.setText(th.getMessage());

				return errorText;
			}
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			Bundle args = getArguments();

			// A missing or empty key leaves chapters unloaded, and any failure is only printed.
			if(args != null && args.containsKey("DYK")) {
				chapterKey = args.getString("DYK");

				if(chapterKey != null && chapterKey.length() != 0) {
					loadChapters();
				}
			}
		}
		catch (Throwable th) {
			th.printStackTrace();
		}
    }

}
