/*
 * Shows a compact dealer panel from three arguments: the dealer, a width and a left margin.
 * onCreateView inflates the layout and calls loadArguments to fill the fields. It widens the
 * tablet container to width plus margin and fills the name, location, phone, email and URL views.
 * All but the name open the matching FileUtil action when tapped. The back and search images both
 * pop the parent back stack, and any failure during creation yields an error TextView.
 */
package app.carmodel;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.porsche.de.goodtoknow.R;

import app.core.carmodel.model.Dealer;
import app.util.FileUtil;

public class DealerInfoFragment extends BaseFragment
{
	public int customWidth;
	public int leftMargin;
	public Dealer dealer;
	
	/**
	 * The fields are assigned in order, so if customWidth is missing, unboxing null throws and is
	 * caught. In that case dealer is already set while customWidth and leftMargin keep their
	 * previous values (0 on first use).
	 */
	public final void loadArguments()
	{
		try
		{
			dealer = (Dealer)getArguments().getSerializable("dealer");
			customWidth = (Integer)getArguments().getSerializable("customWidth");
			leftMargin =  (Integer)getArguments().getSerializable("leftMargin");
		}
		catch(Throwable t) {  t.printStackTrace(); }
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{				
			// loadArguments must run before the null check below, since the dealer field is only
			// filled there.
			View view = inflater.inflate(R.layout.dealer_info, container, false); loadArguments();
			if(dealer != null)
			{
				LinearLayout l = ((LinearLayout)view.findViewById(R.id.layoutDealerMoreInfoTablet)); 
				// The container's width becomes the sum, e.g. customWidth 300 and leftMargin 20
				// give 320; this is set on the params before the view is first laid out.
				if(l != null) { l.getLayoutParams().width = customWidth + leftMargin; }
					
				TextView txtName = (TextView)view.findViewById(R.id.textLocationName);   if(txtName != null) { txtName.setText(dealer.name); }
				// The shown text is address, a line break, then zip and city, but a tap passes
				// dealer.getAddress() to the map helper.
				TextView txtLocation = (TextView)view.findViewById(R.id.textLocation);   if(txtLocation != null) { txtLocation.setText(dealer.address + "\n" + dealer.zip + " " + dealer.city);
				txtLocation.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { try { FileUtil.showOnMap(getActivity(), dealer.getAddress()); } catch(Throwable t){ t.printStackTrace(); } }}); }
				TextView txtPhoneNumber = (TextView)view.findViewById(R.id.textPhone);   if(txtPhoneNumber != null) { txtPhoneNumber.setText(dealer.phone);
				// The handlers read the dealer field when clicked, so they use whatever dealer the
				// fragment holds at that moment.
				txtPhoneNumber.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { try { FileUtil.dial(getActivity(), dealer.phone); } catch(Throwable t){ t.printStackTrace(); } }}); }
				TextView txtEmail = (TextView)view.findViewById(R.id.textEmail);         if(txtEmail != null) { txtEmail.setText(dealer.email);
				txtEmail.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { try { FileUtil.writeMail(getActivity(), dealer.email); } catch(Throwable t){ t.printStackTrace(); } }}); }
				TextView txtUrl = (TextView)view.findViewById(R.id.textUrl);             if(txtUrl != null) { txtUrl.setText(dealer.website);
				txtUrl.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) { try { FileUtil.openBrowser(getActivity(), dealer.website); } catch(Throwable t){ t.printStackTrace(); } }}); }

				ImageView backImageView = (ImageView)view.findViewById(R.id.backButtonImg);
				// Both back and search buttons pop the back stack, returning to
				// the previous screen.
				if(backImageView != null) { backImageView.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { 
				try { getParentFragmentManager().popBackStack(); } catch(Throwable t) { t.printStackTrace(); }}}); }
				
				ImageView searchImageView = (ImageView)view.findViewById(R.id.searchButtonImg);
				if(searchImageView != null) { searchImageView.setOnClickListener(new View.OnClickListener(){ @Override public void onClick(View v) { 
				try { getParentFragmentManager().popBackStack(); } catch(Throwable t) { t.printStackTrace(); }}}); }				
			}		
				
			return view;		
		}
		catch (Throwable e)
		{
			System.gc();
			e.printStackTrace();
			
			// If the localized error text cannot be built, the exception's own message is shown in
			// a new TextView.
			try { Context context = getContext(); TextView txt = new TextView(context); txt.setText(context.getText(R.string.techErrorOnViewCreate)); return txt; } catch (Throwable e1) { e1.printStackTrace();  TextView txt = new TextView(getContext()); txt.setText(e.getMessage()); return txt; }			
		}
	}
}
