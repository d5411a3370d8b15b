package app.carmodel;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Parcel;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.porsche.de.goodtoknow.R;

import e.k.d.z;
import e.v.w;

import app.carmodel.model.Dealer;

import f.b.a.a.i.h.r;

public class DealerDetailFragment extends BaseFragment implements f.b.a.a.i.d_2
{
	public final Dealer getDealer()
	{
		// Returns null when the "dealer" argument is absent; the view then shows an empty layout
		// with no listeners and no map.
		return (Dealer)n().getSerializable("dealer");
	}
	
	public f.b.a.a.i.f_2 mapFragment = null;
	
	@Override
	public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		try
		{		
			View view = inflater.inflate(R.layout.dealer_info_extended, container, false);
			if(getDealer() != null)
			{
				TextView txtName = (TextView)view.findViewById(R.id.name); if(txtName != null) { txtName.setText(getDealer().name); }
				
				TextView txtStreet = (TextView)view.findViewById(R.id.street); if(txtStreet != null) 
				{
					txtStreet.setText(getDealer().getAddress());
					txtStreet.setPaintFlags(txtStreet.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					// Listeners read the dealer through dealerOf at click time rather than
					// capturing it, so they follow the current arguments. Any failure of the
					// handler is only logged.
					txtStreet.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { w.b(i(), dealerOf(DealerDetailFragment.this).getAddress()); } catch(Throwable t) { t.printStackTrace(); } }});
				}
				
				TextView txtPhone = (TextView)view.findViewById(R.id.phone); if(txtPhone != null) 
				{ 
					txtPhone.setText(getDealer().phone);
					txtPhone.setPaintFlags(txtPhone.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					txtPhone.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { w.a(i(), dealerOf(DealerDetailFragment.this).phone); } catch(Throwable t) { t.printStackTrace(); } }});
				}
				
				TextView txtEmail = (TextView)view.findViewById(R.id.email); if(txtEmail != null) 
				{
					txtEmail.setText(getDealer().email);
					txtEmail.setPaintFlags(txtEmail.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					txtEmail.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { w.d(i(), dealerOf(DealerDetailFragment.this).email); } catch(Throwable t) { t.printStackTrace(); } }});
				}
				
				TextView txtWebsite = (TextView)view.findViewById(R.id.website); if(txtWebsite != null) 
				{
					txtWebsite.setText(getDealer().website);
					txtWebsite.setPaintFlags(txtWebsite.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
					txtWebsite.setOnClickListener(new View.OnClickListener(){ @Override
						public void onClick(View v) { try { w.c(i(), dealerOf(DealerDetailFragment.this).website); } catch(Throwable t) { t.printStackTrace(); } }});
				}	
				
				if(txtName != null)
				{
					// After a short delay, drop any existing map fragment and attach a fresh one
					txtName.postDelayed(new Runnable() { @Override public void run() 
					{ 
						try 
						{	
							// Look up any map fragment left in the container from an earlier view,
							// so the new one does not stack on top of it.
							mapFragment = ((f.b.a.a.i.f_2)u().b(R.id.dealersMapDetail)); 
							if(mapFragment != null && mapFragment.N()) { z fts = u().a(); fts.a(mapFragment); fts.b(); }
						}
						catch(Throwable t) {}				
						
						try
						{
							// A fresh map fragment is attached on every view creation, and this
							// fragment receives the ready callback through a(googleMap).
							mapFragment = new f.b.a.a.i.f_2(); 		
							z trans = u().a();
							trans.a(R.id.dealersMapDetail, mapFragment);
							trans.b();
							
							mapFragment.a(DealerDetailFragment.this);
						}
						catch(Throwable t){}						
					}}, 500);					
				}				
			}
			return view;
		} 
		catch (Throwable e){ System.gc(); e.printStackTrace();
		try { Context context = p(); TextView txt = new TextView(context); txt.setText(context.getText(R.string.techErrorOnViewCreate)); return txt; } catch (Throwable e1) { e1.printStackTrace();  TextView txt = new TextView(p()); txt.setText(e.getMessage()); return txt; }
		}
	}
	
	@Override
	public void a(f.b.a.a.i.b googleMap)
	{		
		// Build the marker icon from the drawable through the bitmap descriptor factory
		f.b.a.a.i.i.a markerIcon;
		try
		{
			f.b.a.a.g.e.d_2 factory = w.e_4;
			w.a(factory, "IBitmapDescriptorFactory is not initialized");
			f.b.a.a.g.e.a factoryProxy = (f.b.a.a.g.e.f_2)factory;
			// Icon request through the binder proxy: transaction code 1 with the drawable resource
			// id as its only argument. The reply carries the wrapped descriptor and is recycled
			// once read.
			Parcel request = factoryProxy.c();
			request.writeInt(R.drawable.wappen);
			Parcel reply = factoryProxy.a(1, request);
			f.b.a.a.d.b iconWrapper = f.b.a.a.d.b.a.a(reply.readStrongBinder());
			reply.recycle();
			markerIcon = new f.b.a.a.i.i.a(iconWrapper);
		}
		catch(RemoteException e) { throw new f.b.a.a.i.i.d_2(e); }
		
		f.b.a.a.i.i.c_2 markerOptions = new f.b.a.a.i.i.c_2();
		// Coordinates come straight from the dealer. With no dealer argument this throws, because
		// getDealer returns null.
		markerOptions.a(new LatLng(getDealer().latitude, getDealer().longitude));
		markerOptions.e_4 = markerIcon;
		googleMap.a(markerOptions);

		double latitude  = getDealer().latitude;
		double longitude = getDealer().longitude;
		// Zoom level 10 centered on the dealer position.
		f.b.a.a.i.a cameraUpdate = w.a(new LatLng(latitude, longitude), 10.0F);				
		
		// Move the map camera onto the dealer
		try
		{
			f.b.a.a.i.h.b mapDelegate = googleMap.a;
			f.b.a.a.d.b cameraWrapper = cameraUpdate.a;
			f.b.a.a.g.e.a mapProxy = (r)mapDelegate;
			// Camera move sent as transaction 4 on the map proxy with the wrapped update. A
			// RemoteException is rethrown unchecked.
			Parcel request = mapProxy.c();
			f.b.a.a.g.e.c_2.a(request, cameraWrapper);
			mapProxy.b(4, request);
		}
		catch(RemoteException e) { throw new f.b.a.a.i.i.d_2(e); }
	}
	
	/**
	 * Static accessor used by the anonymous listeners to reach the dealer of the enclosing
	 * fragment.
	 */
	public static Dealer dealerOf(DealerDetailFragment fragment)
	{
		return fragment.getDealer();
	}
}
