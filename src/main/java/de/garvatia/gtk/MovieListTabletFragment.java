/*
 * Tablet movie list that inflates its layout, binds a ListView to a TabletMovieListAdapter and
 * sets the navigation title on each resume. The adapter's cache is cleared when the view is
 * destroyed. If inflation throws, a text view with the generic error string, or the raw error
 * message, is returned instead.
 */
package de.garvatia.gtk;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import app.carmodel.BaseFragment;
import adapter.connect.TabletMovieListAdapter;

import com.porsche.de.goodtoknow.R;

public class MovieListTabletFragment extends BaseFragment
{
	public ListView movieListView;
	public TabletMovieListAdapter movieAdapter;

	@Override
	public void onResume()
	{
		super.onResume();
		getNavigation().setTitle(getResources().getString(R.string.video_instructions));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{
			View view = inflater.inflate(R.layout.movie_list_tablet, container, false);

			movieListView = (ListView) view.findViewById(R.id.listMovie);

			movieAdapter = new TabletMovieListAdapter(getActivity());
			movieListView.setAdapter(movieAdapter);

			return view;
		}
		catch (Throwable tError)
		{
			System.gc();
			tError.printStackTrace();
			// Same fallback as the phone list: the generic error text, or the original message
			// when reading that string fails too.
			try
			{
				Context context = getActivity();
				TextView tv = new TextView(context);
				CharSequence text = context.getText(R.string.techErrorOnViewCreate);
				tv.setText(text);
				return tv;
			}
			catch(Throwable ex)
			{
				ex.printStackTrace();
				TextView tv = new TextView(getActivity());
				tv.setText(tError.getMessage());
				return tv;
			}
		}
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// The null check covers the case where onCreateView threw before the adapter was created.
		if(movieAdapter != null)
			movieAdapter.clearCache();
	}
}
