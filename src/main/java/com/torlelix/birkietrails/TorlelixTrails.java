package com.torlelix.birkietrails;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import com.torlelix.birkietrails.fragments.GroomingFragment;
import com.torlelix.birkietrails.fragments.MapFragment;
import com.torlelix.birkietrails.fragments.TrackingFragment;
import com.torlelix.birkietrails.providers.MBTilesProvider;
import com.torlelix.birkietrails.services.GroomingReportDownloaderService;
import com.torlelix.birkietrails.services.MBTilesDownloaderService;
import com.torlelix.birkietrails.services.TrackingService;

import java.io.File;

public class TorlelixTrails extends ActionBarActivity {

	
    FragmentPagerAdapter pagerAdapter;
    ViewPager viewPager;
	
	ActionBar.Tab mapTab, groomingTab, trackingTab;

	GroomingFragment groomingFragment;
	MapFragment mapFragment;
	TrackingFragment trackingFragment;
	
	private TrackingService trackingService = null;
    private boolean mIsBound = false;
    
    
    MBTilesProvider tiledb;

    MapDownloadMessageReceiver mDownloadStateReceiver;
    GroomingReportDownloadMessageReceiver mReportStateReceiver;
    
    
    class MainTabListener implements ActionBar.TabListener {
        
    	ViewPager viewPager;
    	

        public MainTabListener(ViewPager vp) {
            viewPager = vp;
        }
        
    	
        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        	viewPager.setCurrentItem(tab.getPosition());
        }

        
        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }

        
        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
    

    
    
    private class GroomingReportDownloadMessageReceiver extends BroadcastReceiver {
    	GroomingFragment groomingFragment;
    	
    	private GroomingReportDownloadMessageReceiver(GroomingFragment fragment) {
    		groomingFragment = fragment;
    	}
    	

    	@Override
        public void onReceive(Context context, Intent intent) {
    		Log.d(GroomingReportDownloadMessageReceiver.class.toString(), "Notified of new grooming report available");
    		groomingFragment.updateReport(intent.getStringExtra("reportJSON"));
    	}
    }

    
    
    private class MapDownloadMessageReceiver extends BroadcastReceiver {
    	MapFragment mapFragment;
    	
    	private MapDownloadMessageReceiver(MapFragment fragment) {
    		mapFragment = fragment;
    	}
    	

    	@Override
        public void onReceive(Context context, Intent intent) {
    		Log.d(MapDownloadMessageReceiver.class.toString(), "Notified of new map available");

    		mapFragment.removeMBTileOverlay();
    		
    		String tmpname = intent.getStringExtra("filename");
    		String dbname = context.getApplicationInfo().dataDir + "/databases/torlelix.mbtiles";
    		
    		File tmpfile = new File(tmpname);
    		File dbfile = new File(dbname);
    		
    		// Replace the old tile database with the downloaded one
    		dbfile.delete();
    		tmpfile.renameTo(dbfile);
    		
            
    		tiledb = new MBTilesProvider(context, "torlelix.mbtiles");
    		
    		mapFragment.addMBTileOverlay(tiledb);
    		
    	}
    }


    
    private ServiceConnection mConnection = new ServiceConnection() {
		
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
	        // This is called when the connection with the service has been
	        // established, giving us the service object we can use to
	        // interact with the service.  Because we have bound to a explicit
	        // service that we know is running in our own process, we can
	        // cast its IBinder to a concrete class and directly access it.
			trackingService = ((TrackingService.LocalBinder)service).getService();
	        
			trackingFragment.setTrackingProvider(trackingService);
			mapFragment.setLocationSource(trackingService);
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
	        // This is called when the connection with the service has been
	        // unexpectedly disconnected -- that is, its process crashed.
	        trackingService = null;
		}
		
	};
    
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
        
        pagerAdapter =
                new MainPagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOffscreenPageLimit(pagerAdapter.getCount());
        
		
		final ActionBar actionBar = getSupportActionBar();
	

		
		// Specify that tabs should be displayed in the action bar.
	    actionBar.setDisplayShowHomeEnabled(false);
	    actionBar.setDisplayShowTitleEnabled(false);
	    actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);	
	    
	    
	    mapTab = actionBar.newTab().setIcon(R.drawable.ic_action_map).setText(R.string.title_fragment_map);
	    groomingTab = actionBar.newTab().setIcon(R.drawable.ic_action_about).setText(R.string.title_fragment_grooming);
	    trackingTab = actionBar.newTab().setIcon(R.drawable.ic_action_location_found).setText(R.string.title_fragment_tracking);
	    
	    tiledb = new MBTilesProvider(getApplicationContext(), "torlelix.mbtiles");
	    
	    

	    // After a recreation the pager shows the fragments the fragment manager restored, so
	    // those are used; new ones only where none was restored.
	    mapFragment = (MapFragment) restoredFragment(0);
	    if (mapFragment == null) mapFragment = new MapFragment();
	    mapFragment.setTileProvider(tiledb);
	    
	    groomingFragment = (GroomingFragment) restoredFragment(1);
	    if (groomingFragment == null) groomingFragment = new GroomingFragment();

	    trackingFragment = (TrackingFragment) restoredFragment(2);
	    if (trackingFragment == null) trackingFragment = new TrackingFragment();

	    
	    
	    
	    ActionBar.TabListener listener = new MainTabListener(viewPager);

	    mapTab.setTabListener(listener);
	    groomingTab.setTabListener(listener);
	    trackingTab.setTabListener(listener);
	    
	    
	    actionBar.addTab(mapTab);
	    actionBar.addTab(groomingTab);
	    actionBar.addTab(trackingTab);
	    
	    viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
	        @Override
	        public void onPageSelected(int position) {
	            // When swiping between pages, select the
	            // corresponding tab.
	            getSupportActionBar().setSelectedNavigationItem(position);
	        }
	    });
	    
	    
	    
	    // Set the intent to start the downloader service and register for notification when tileset download complete
	    Log.d("Main", "Creating service intent thingy");
	    final Intent mServiceIntent = new Intent(getApplicationContext(), MBTilesDownloaderService.class);
	    mServiceIntent.putExtra("version", tiledb.getVersion());
	    mServiceIntent.putExtra("versionURL", "http://mapdata.example/map/version/torlelix");
	    mServiceIntent.setData(Uri.parse("http://tiles.mapdata.example/mbtiles/torlelix"));

		// The filter's action is DOWNLOAD_SUCCESS
        IntentFilter mStatusIntentFilter = new IntentFilter(MBTilesDownloaderService.DOWNLOAD_SUCCESS);
        // Adds a data filter for the HTTP scheme
        mStatusIntentFilter.addDataScheme("http");
        // Instantiates a new MapDownloadMessageReceiver
        mDownloadStateReceiver = new MapDownloadMessageReceiver(mapFragment);

        // Registers the MapDownloadMessageReceiver and its intent filters
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mDownloadStateReceiver,
                mStatusIntentFilter);

        startService(mServiceIntent);
        
        

	    // Set the intent to start the grooming report service and register for notification when grooming report retrieval complete
	    final Intent groomingServiceIntent = new Intent(getApplicationContext(), GroomingReportDownloaderService.class);
	    groomingServiceIntent.setData(Uri.parse("http://mapdata.example/api/report/torlelix"));

		// The filter's action is DOWNLOAD_SUCCESS
        IntentFilter groomingStatusIntentFilter = new IntentFilter(GroomingReportDownloaderService.DOWNLOAD_SUCCESS);
        // Adds a data filter for the HTTP scheme
        groomingStatusIntentFilter.addDataScheme("http");
        // Instantiates a new GroomingReportDownloadMessageReceiver
        mReportStateReceiver = new GroomingReportDownloadMessageReceiver(groomingFragment);

        // Registers the GroomingReportDownloadMessageReceiver and its intent filters
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
                mReportStateReceiver,
                groomingStatusIntentFilter);

        startService(groomingServiceIntent);
        
        
        final Intent trackingServiceIntent = new Intent(getApplicationContext(), TrackingService.class);
        startService(trackingServiceIntent);
        
        bindService(trackingServiceIntent, mConnection, Context.BIND_AUTO_CREATE);
        
        
 
	}

    
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	unbindService(mConnection);
    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mDownloadStateReceiver);
    	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReportStateReceiver);
    	
    	// Keep the service running while it is tracking
    	if ( trackingService == null || !trackingService.isTracking() ) {
	    	final Intent trackingServiceIntent = new Intent(getApplicationContext(), TrackingService.class);
	    	stopService(trackingServiceIntent);
    	}
    }
    
    

    
    /** The fragment that the pager's adapter added at this position before a recreation, or null. */
    private Fragment restoredFragment(int position) {
        // FragmentPagerAdapter tags each fragment it adds with the pager's id and the position.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
    }

    class MainPagerAdapter extends FragmentPagerAdapter {
        public MainPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            
            switch (position) {
            	case 0: 
            		fragment = mapFragment; break;
            	case 1:
            		fragment = groomingFragment; break;
            	case 2:
            		fragment = trackingFragment; break;
            }
            
            return fragment;
        }

        @Override
        public int getCount() {
        	//TODO: Make this a constant
            return 3;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence[] titles = {"Map", "Grooming", "Tracking"};
            return titles[position];
        }
    }    
}
