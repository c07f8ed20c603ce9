/*
 * Shows a Google map with a tile overlay from an MBTilesProvider, an optional grooming tile layer
 * with a downloaded color scale image, and the user's route drawn as red polylines. The tile
 * provider must be set through setTileProvider before the map is set up, and the location source
 * comes later through setLocationSource, which also makes this fragment the receiver of location
 * fixes. setUpMapIfNeeded runs from onCreateView and onResume and configures the map only once a
 * GoogleMap instance exists or has changed. setUpMap adds the overlay, centers the camera on the
 * tile bounds and installs a listener that keeps the camera target inside those bounds.
 */
package com.torlelix.birkietrails.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.torlelix.birkietrails.R;
import com.torlelix.birkietrails.providers.MBTilesProvider;
import com.torlelix.birkietrails.providers.SkiTrailsGroomingLayerProvider;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment implements LocationSource.OnLocationChangedListener, PopupMenu.OnMenuItemClickListener {
    private GoogleMap mMap;
    private SupportMapFragment mapFragment;
    /**
     * Kept across onCreateView calls so the inflated layout and its child map fragment are reused
     * when the view is recreated.
     */
    private View view = null;
    private Context appContext;
    
    MBTilesProvider mapProvider = null;
    TileOverlay mapOverlay = null;
    TileOverlay groomingOverlay = null;
    Polyline currentPolyline;
    List<LatLng> currentSegment;
    /**
     * Every segment is kept here even while no map exists; currentSegment is always the last list
     * added.
     */
    List<List<LatLng>> routeSegments = new ArrayList<List<LatLng>>();
    List<Polyline> routePolylines = new ArrayList<Polyline>();
    
    
    Location lastLocation = null;
    ImageButton layersButton = null;
    private int currentLayer  = SATELLITE;
    private boolean groomingLayerVisible = false;
    
    /**
     * These values serve both as popup menu item ids and as the recorded layer state.
     */
    private static final int SATELLITE = 1;
    private static final int HYBRID = 2;
    private static final int MAP = 3;
    private static final int GROOMING = 4;
    
    
    LocationSource locationSource = null;
    
    public void setTileProvider( MBTilesProvider p) {
    	mapProvider = p;
    }
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        
 	 	if (view == null) {
 	 		view = inflater.inflate(R.layout.fragment_map, container, false);
 	 	}
 	 	
 	 	
 	 	layersButton = (ImageButton) view.findViewById(R.id.layersButton);
 	 	layersButton.setOnClickListener(new View.OnClickListener() {
 	 		  @Override
 	 		  public void onClick(View view) {
 	 			  	PopupMenu p = new PopupMenu(MapFragment.this.getActivity(), view);
 	 			  	
 	 			  	// Hardcode ids for now
 	 			  	p.getMenu().add(Menu.NONE, SATELLITE, Menu.NONE, "Satellite").setCheckable(true).setChecked(currentLayer == SATELLITE);
 	 			  	p.getMenu().add(Menu.NONE, HYBRID, Menu.NONE, "Hybrid").setCheckable(true).setChecked(currentLayer == HYBRID);
 	 			  	p.getMenu().add(Menu.NONE, MAP, Menu.NONE, "Map").setCheckable(true).setChecked(currentLayer == MAP);
 	 			  	p.getMenu().add(Menu.NONE, GROOMING, Menu.NONE, "Grooming").setCheckable(true).setChecked(groomingLayerVisible);
 	 			  	
 	 			  	
 	 			  	p.setOnMenuItemClickListener(MapFragment.this);
 	 			  	p.show();
 	 		  }
 	 	} );
 	 	
 	 	
 	 	setUpMapIfNeeded();
        
    	return view;
    }
    
    
    
    /**
     * Choosing Satellite, Hybrid or Map only records currentLayer, which decides the check mark
     * the next time the popup opens; only Grooming changes what the map shows.
     */
    @Override
	public boolean onMenuItemClick(MenuItem menuItem) {
    	Log.d(MapFragment.class.toString(), "Popup menu clicked item: " + menuItem.getItemId());
    	
    	if ( menuItem.getItemId() == SATELLITE ) {
    		//TODO: Render a satellite mbtile layer
    		currentLayer = SATELLITE;
    	}
    	else if ( menuItem.getItemId() == HYBRID ) {
    		//TODO: Setup satellite and hybrid layers?
    		currentLayer = HYBRID;
    	}
    	else if ( menuItem.getItemId() == MAP ) {
    		//TODO: Render terrain layer on top of mbtiles layer
    		currentLayer = MAP;
    	}
    	else if ( menuItem.getItemId() == GROOMING ) {
    		groomingLayerVisible = !groomingLayerVisible;
    		
    		if ( groomingLayerVisible ) {
    			showGroomingLayer();
    		}
    		else {
    			hideGroomingLayer();
    		}
    	}
    	
    	// Returning true reports the click as handled for every item.
    	return true;
	}
    
    
    
    public void showGroomingLayer() {
    	// Removes any existing grooming overlay first, so repeated calls never stack two overlays.
    	if ( groomingOverlay != null ) {
    		groomingOverlay.remove();
    		groomingOverlay = null;
    	}
    	
		Log.d(MapFragment.class.toString(), "Showing grooming layer");
    	groomingOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(new SkiTrailsGroomingLayerProvider("torlelix")));

    	ImageView colorScaleView = (ImageView) this.view.findViewById(R.id.colorScaleView);
        // These are the view's measured size and are 0 if it has not been laid out yet; for a 40
        // by 300 view the third value is (int)(0.9*300) = 270.
        int width = colorScaleView.getWidth(); 
        int height = colorScaleView.getHeight(); 
    	
        // Request the color scale image sized to the view
        String url = String.format("http://maps.mapdata.example/torlelix-scale.png@%dx%dx%d", width, height, (int)(.9*height));

    	// Downloads off the main thread; onPostExecute then sets the image on the UI thread.
    	new DownloadImageTask(colorScaleView).execute(url);

        colorScaleView.setVisibility(View.VISIBLE);
    }
    
    
    public void hideGroomingLayer() {
    	if ( groomingOverlay != null ) {
    		groomingOverlay.remove();
    		groomingOverlay = null;
    	}

		Log.d(MapFragment.class.toString(), "Hiding grooming layer");
    	ImageView colorScaleView = (ImageView) this.view.findViewById(R.id.colorScaleView);
        colorScaleView.setVisibility(View.INVISIBLE);
    }
    
    
    public void setLocationSource(LocationSource provider) {
    	locationSource = provider;
    	// The fragment starts receiving fixes at once; if the map is not ready yet, setUpMap hands
    	// the map the source later.
    	locationSource.activate(this);
    	
    	if ( mMap != null ) {
    		mMap.setLocationSource(locationSource);
    	}
    }
	
	
	
	@Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    
    
    @Override
    public void onResume() {
    	super.onResume();
    	
    	//TODO: Check if MBTiles has been updated since last MBTiles fetched and reload them if so
    	setUpMapIfNeeded();
    }
    
    
    
	@Override
	public void onLocationChanged(Location newlocation) {
		// distanceTo is in meters: a fix 150 m from the last one extends the segment, while one
		// 250 m away starts a new segment and a new polyline.
		if ( lastLocation == null || lastLocation.distanceTo(newlocation) > 200 ) {
	    	// Start a new polyline segment on the first location or after a jump of more than 200m
			currentSegment = new ArrayList<LatLng>();
			routeSegments.add(currentSegment);
			
			// Reset polyline so that a new one will be rendered
			currentPolyline = null;
		}
		
		// Add to the current segment
		currentSegment.add(new LatLng(newlocation.getLatitude(), newlocation.getLongitude()));

		// Until the map exists, points only pile up in the segment; a polyline is created for the
		// current segment once a fix arrives with the map present, and earlier segments get none.
		if ( currentPolyline == null && mMap != null ) {
			currentPolyline = mMap.addPolyline( new PolylineOptions().width(5).color(Color.RED).geodesic(true).zIndex(1000));
			routePolylines.add(currentPolyline);
		}
		
		if ( currentPolyline != null ) {
			// The whole segment list is passed on every fix, so the polyline always matches
			// currentSegment.
			currentPolyline.setPoints(currentSegment);
		}

		lastLocation = newlocation;
	}
	
 	
    
    private void setUpMapIfNeeded() {
		// getMap can return null before the map is ready, in which case nothing is set up and the
		// next onResume tries again.
		mapFragment = ((SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map));
		GoogleMap newMap = mapFragment.getMap();

    	// Setup runs when a map first appears or the instance has been replaced, so overlays and
    	// listeners go onto the current map.
    	if ( mMap == null || newMap != mMap) {
    		Log.d("MapFragment", "" + getChildFragmentManager());
    		Log.d("MapFragment", "" + getFragmentManager());
    		if (newMap != null) {
    			mMap = newMap;
    		
    			setUpMap();
    		}
    	}
    }
    
    
    /**
     * Also clears mapProvider, but only when an overlay was actually on the map.
     */
    public void removeMBTileOverlay() {
    	if ( mapOverlay != null ) {
    		mapOverlay.remove();
    		mapOverlay = null;
    		mapProvider = null;
    	}
    }
    
    
    
    /**
     * With no map yet this does nothing and does not store the provider.
     */
    public void addMBTileOverlay(MBTilesProvider provider) {
    	if ( mMap != null ) {
    		if ( mapProvider != null ) {
    			removeMBTileOverlay();
    		}
    		
    		mapProvider = provider;
    		mapOverlay = mMap.addTileOverlay(new TileOverlayOptions().tileProvider(mapProvider));
    	}
    }
    
    

    
    private void setUpMap() {
    	// Without a tile provider nothing is set up: no overlay, location source, camera move or
    	// bounds limit.
    	if ( mapProvider != null ) {
	        // Show the DB tiles on top of Google map tiles
	        addMBTileOverlay(mapProvider);
	        
	        LatLngBounds bounds = mapProvider.getBounds();

	        mMap.setMyLocationEnabled(true);
	        Log.d(MapFragment.class.toString(), "Setting map location source to:" + locationSource);
	        mMap.setLocationSource(locationSource);
	        
	        
	        // Zoom level 11 centered on the middle of the tile bounds.
	        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 11));
	        
	
	        mMap.setOnCameraChangeListener(new RestrictedCameraChangeListener(bounds));
    	}
    }
    
    
    
    
    /**
     * After an out-of-bounds move it animates back to the last in-bounds camera; the moving flag
     * makes the next callback, the one caused by that revert, pass without a check.
     */
    private class RestrictedCameraChangeListener implements GoogleMap.OnCameraChangeListener {
    	boolean moving = false;
    	CameraUpdate lastGoodUpdate;
    	LatLngBounds bounds;
    	
    	
    	public RestrictedCameraChangeListener(LatLngBounds b) {
    		bounds = b;
    		
    		//TODO: This is a hack for now to make sure they can't zoom *past* our tiled boundaries
    		//TODO: Figure out a better way to make sure they can't zoom too far out
    		lastGoodUpdate = CameraUpdateFactory.newLatLngBounds(b, 10);
    	}
    	
    	
    	@Override
		public void onCameraChange(CameraPosition newposition) {
    		if ( moving ) {
    			moving = false;
    		}
    		else {
    			// Only the camera target is tested, so zooming out with the center still inside
    			// the bounds is allowed.
    			if ( !bounds.contains(newposition.target) ) {
	        		moving = true;
					mMap.animateCamera(lastGoodUpdate);
					
					Log.d("ZOOM", "" + newposition.zoom);
	        	}
	        	else {	
	        		// Store this camera position so that we can revert back if they try to move outside bounds
	        		lastGoodUpdate = CameraUpdateFactory.newCameraPosition(newposition);

	        		Log.d("ZOOM", "" + newposition.zoom);
	        	}
    		}
    	}
    }
    
    
    
	
	private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
	    ImageView bmImage;
	
	    public DownloadImageTask(ImageView bmImage) {
	        this.bmImage = bmImage;
	    }
	
	    @Override
	    protected Bitmap doInBackground(String... urls) {
	        String url = urls[0];
	        Bitmap bitmap = null;
	        Log.d(DownloadImageTask.class.toString(), url);
	        try {
	            // Any failure while opening or decoding is logged and leaves bitmap null, which
	            // onPostExecute then passes to the ImageView.
	            InputStream in = new URL(url).openStream();
	            bitmap = BitmapFactory.decodeStream(in);
	            in.close();
	        } catch (Exception e) {
	            Log.e(DownloadImageTask.class.toString(), e.getMessage(), e);
	        }
	        
	        
	        return bitmap;
	    }
	
	    @Override
	    protected void onPostExecute(Bitmap result) {
	        bmImage.setImageBitmap(result);
	    }
	} 
}
