/*
 * Shows one dealer's contact details and a map centred on that dealer. The dealer comes from the
 * "dealer" argument. onCreateView fills the name, address, phone, email and website views and
 * makes the last four underlined links that pass their value to FileUtil helpers. It then posts a
 * 500 ms task on the name view that swaps a new SupportMapFragment into the parent fragment
 * manager and registers this fragment with getMapAsync. onMapReady later adds a marker and moves
 * the camera. If view creation throws, a plain TextView with an error text is returned instead of
 * the layout.
 */
package app.carmodel;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.porsche.de.goodtoknow.R;

import app.core.carmodel.model.Dealer;
import app.util.FileUtil;

public class DealerDetailFragment extends BaseFragment implements OnMapReadyCallback
{
	/**
	 * The dealer is read from the arguments bundle on every call and not cached, so views, click
	 * handlers and the map callback all read the bundle directly; with no arguments set, this
	 * throws NullPointerException.
	 */
	public final Dealer getDealer()
	{
		return (Dealer)getArguments().getSerializable("dealer");
	}
	
	/**
	 * Holds the map fragment last found or added by the delayed task; it stays null until that
	 * task runs.
	 */
	public SupportMapFragment mapFragment = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{		
			View view = inflater.inflate(R.layout.dealer_info_extended, container, false);
			// Without a dealer, the inflated layout is returned with no text, no click handlers
			// and no map.
			if(getDealer() != null)
			{
				TextView txtName = (TextView)view.findViewById(R.id.name); if(txtName != null) { txtName.setText(getDealer().name); }
				
				TextView txtStreet = (TextView)view.findViewById(R.id.street); if(txtStreet != null) 
				{
					txtStreet.setText(getDealer().getAddress());
					// OR-ing in the underline flag keeps the view's existing paint flags and only
					// adds the underline.
					txtStreet.setPaintFlags(txtStreet.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					// Each handler reads the dealer again at click time through dealerOf and
					// catches any Throwable, so a failed action only prints a stack trace.
					txtStreet.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { FileUtil.showOnMap(getActivity(), dealerOf(DealerDetailFragment.this).getAddress()); } catch(Throwable t) { t.printStackTrace(); } }});
				}
				
				TextView txtPhone = (TextView)view.findViewById(R.id.phone); if(txtPhone != null) 
				{ 
					txtPhone.setText(getDealer().phone);
					txtPhone.setPaintFlags(txtPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					txtPhone.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { FileUtil.dial(getActivity(), dealerOf(DealerDetailFragment.this).phone); } catch(Throwable t) { t.printStackTrace(); } }});
				}
				
				TextView txtEmail = (TextView)view.findViewById(R.id.email); if(txtEmail != null) 
				{
					txtEmail.setText(getDealer().email);
					txtEmail.setPaintFlags(txtEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					txtEmail.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { FileUtil.writeMail(getActivity(), dealerOf(DealerDetailFragment.this).email); } catch(Throwable t) { t.printStackTrace(); } }});
				}
				
				TextView txtWebsite = (TextView)view.findViewById(R.id.website); if(txtWebsite != null) 
				{
					txtWebsite.setText(getDealer().website);
					txtWebsite.setPaintFlags(txtWebsite.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					txtWebsite.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { FileUtil.openBrowser(getActivity(), dealerOf(DealerDetailFragment.this).website); } catch(Throwable t) { t.printStackTrace(); } }});
				}	
				
				// The map setup is posted on txtName because postDelayed needs a view, so a layout
				// without the name view gets no map.
				if(txtName != null)
				{
					// After a short delay, drop any existing map fragment and attach a fresh one
					txtName.postDelayed(new Runnable() { @Override public void run() 
					{ 
						try 
						{	
							// The lookup goes by container id in the parent fragment manager, so
							// it finds a map fragment that an earlier view creation attached
							// there.
							mapFragment = ((SupportMapFragment)getParentFragmentManager().findFragmentById(R.id.dealersMapDetail)); 
							// Only a fragment that is still added is removed; any failure here is
							// swallowed so the new fragment below is still attached.
							if(mapFragment != null && mapFragment.isAdded()) { FragmentTransaction fts = getParentFragmentManager().beginTransaction(); fts.remove(mapFragment); fts.commitAllowingStateLoss(); }
						}
						catch(Throwable t) {}				
						
						try
						{
							// A fresh map fragment is attached on every view creation, and this
							// fragment receives the ready callback through onMapReady(googleMap).
							mapFragment = new SupportMapFragment(); 		
							FragmentTransaction trans = getParentFragmentManager().beginTransaction();
							trans.add(R.id.dealersMapDetail, mapFragment);
							// Committing while allowing state loss lets the add go through even if
							// state was already saved; the change is then not part of the saved
							// state.
							trans.commitAllowingStateLoss();
							
							mapFragment.getMapAsync(DealerDetailFragment.this);
						}
						catch(Throwable t){}						
					}}, 500);					
				}				
			}
			return view;
		} 
		catch (Throwable e){ System.gc(); e.printStackTrace();
		try { Context context = getContext(); TextView txt = new TextView(context); txt.setText(context.getText(R.string.techErrorOnViewCreate)); return txt; } catch (Throwable e1) { e1.printStackTrace();  TextView txt = new TextView(getContext()); txt.setText(e.getMessage()); return txt; }
		}
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap)
	{		
		// Build the marker icon from the drawable through the bitmap descriptor factory
		BitmapDescriptor markerIcon = BitmapDescriptorFactory.fromResource(R.drawable.wappen);
		
		MarkerOptions markerOptions = new MarkerOptions();
		// The marker and the camera both use the dealer's latitude and longitude as read from the
		// arguments when the map becomes ready.
		markerOptions.position(new LatLng(getDealer().latitude, getDealer().longitude));
		markerOptions.icon(markerIcon);
		googleMap.addMarker(markerOptions);

		double latitude  = getDealer().latitude;
		double longitude = getDealer().longitude;
		// Zoom level 10 frames the area around the dealer; the same coordinates as the marker keep
		// it at the centre of the view.
		CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 10.0F);				
		
		// Move the map camera onto the dealer
		googleMap.moveCamera(cameraUpdate);
	}
	
	/**
	 * Static accessor that the anonymous click listeners use to reach getDealer through the
	 * enclosing fragment.
	 */
	public static Dealer dealerOf(DealerDetailFragment fragment)
	{
		return fragment.getDealer();
	}
}
