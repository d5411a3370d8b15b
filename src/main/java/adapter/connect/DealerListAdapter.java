/*
 * Turns each Dealer into a list row showing name, street address, and zip with city. Every call
 * inflates a fresh row and fills three text fields. If anything is thrown, it returns a plain
 * TextView with a localized error text instead, and if that also fails, one with the first
 * exception's message.
 */
package adapter.connect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.core.carmodel.model.Dealer;

import com.porsche.de.goodtoknow.R;

import java.util.List;

public class DealerListAdapter extends ArrayAdapter<Dealer> {

	public DealerListAdapter(final Context context, final int textViewResourceId,
			final List<Dealer> objects) {
		super(context, textViewResourceId, objects);

	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		try {
			final LayoutInflater theInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			// With attachToRoot false, the parent only supplies layout parameters, and the list
			// attaches the returned row itself.
			final View testView = theInflater.inflate(R.layout.dealer_list, parent, false);

			// The third field joins zip and city with one space, so 10115 and Berlin show as
			// "10115 Berlin".
			final Dealer mDealer = getItem(position);

			((TextView) testView.findViewById(R.id.txtDealerName)).setText(mDealer.name);
			((TextView) testView.findViewById(R.id.txtDealerStreet)).setText(mDealer.address);
			((TextView) testView.findViewById(R.id.txtDealerCity)).setText(mDealer.zip + " " + mDealer.city);

			return testView;

		} catch (final Throwable e) {
			System.gc();
			e.printStackTrace();
			try {
				final Context ctx = parent.getContext();
				final TextView testTv = new TextView(ctx);
				testTv.setText(ctx.getText(R.string.techErrorOnViewCreate));
				return testTv;
			} catch (final Throwable e1) {
				e1.printStackTrace();
				// This path shows the original exception's message, not the error raised while
				// building the localized view.
				final TextView testTv = new TextView(parent.getContext());
				testTv.setText(e.getMessage());
				return testTv;
			}
		}
	}
}
