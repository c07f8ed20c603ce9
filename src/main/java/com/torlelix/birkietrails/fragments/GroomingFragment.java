/*
 * Shows the trail grooming report as a comment, a last-commented time and a list of trails, and
 * asks GroomingReportDownloaderService for a fresh report. The report JSON reaches updateReport
 * from outside, for example from the activity's broadcast receiver once a download succeeds.
 * onResume and the reload button both start the service, and both share one lastResumed timestamp
 * so that requests come at most once every five minutes. After onDestroy clears fragmentView,
 * updateReport does nothing, so a report that arrives late is dropped.
 */
package com.torlelix.birkietrails.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.torlelix.birkietrails.R;
import com.torlelix.birkietrails.services.GroomingReportDownloaderService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroomingFragment extends Fragment {
	View fragmentView;
	ListView trailListView;
	
	
	
	/**
	 * Holds the three strings of one trail entry; toString gives the name, which is what a plain
	 * ArrayAdapter row would show.
	 */
	class TrailInfo {
		public String name, groomed, status;
		
		public TrailInfo(String n, String g, String s) {
			name = n;
			groomed = g;
			status = s;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
	/**
	 * Inflates a new rowlayout on every getView call instead of reusing convertView, and fills the
	 * name, last-groomed and status fields from the TrailInfo at that position.
	 */
	private class StableArrayAdapter extends ArrayAdapter<TrailInfo> {
		Context ctx;
		List<TrailInfo> data;
		
	    public StableArrayAdapter(Context context, int textViewResourceId,
	        List<TrailInfo> objects) {
	      super(context, textViewResourceId, objects);
	      ctx = context;
	      data = objects;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
	        TextView name = (TextView) rowView.findViewById(R.id.name);
	        TextView lastgroomed = (TextView) rowView.findViewById(R.id.lastgroomed);
	        TextView status = (TextView) rowView.findViewById(R.id.status);
	        
	        
	        name.setText(data.get(position).name);
	        lastgroomed.setText(data.get(position).groomed);
	        status.setText(data.get(position).status);
	        	
	        return rowView;
	    }
	}
	
	
	
	/**
	 * Zero means no request has been made yet, so the first resume or click always starts the
	 * service.
	 */
	long lastResumed = 0;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentView = inflater.inflate(R.layout.fragment_grooming, container, false);

		trailListView = (ListView) fragmentView.findViewById(R.id.trail_list_view);

        ImageButton mButton = (ImageButton) fragmentView.findViewById(R.id.action_reload_report);

        mButton.setOnClickListener(new View.OnClickListener() {

                    // The timestamp is reset even when the click is throttled, so clicking at four
                    // minutes sends nothing and starts a new five-minute wait from that click.
                    @Override
                    public void onClick(View v) {
                        // Only allow reloading if it's been more than 5 minutes since last resume
                        if ( lastResumed == 0 || (System.currentTimeMillis() - lastResumed) > (5 * 60 * 1000) ) {
        				    final Intent mServiceIntent = new Intent(getActivity().getApplicationContext(), GroomingReportDownloaderService.class);
        				    mServiceIntent.setData(Uri.parse("http://mapdata.example/api/report/torlelix"));
        				    
        				    getActivity().startService(mServiceIntent);
                        }

                        lastResumed = System.currentTimeMillis();
                    }
            }
        );


		return fragmentView;
	}	
	
	
	
	@Override
	public void onResume() {
		super.onResume();

		// Only reload if it's been more than 5 minutes since last resume
		if ( lastResumed == 0 || (System.currentTimeMillis() - lastResumed) > (5 * 60 * 1000) ) {
		    final Intent mServiceIntent = new Intent(getActivity().getApplicationContext(), GroomingReportDownloaderService.class);
		    mServiceIntent.setData(Uri.parse("http://mapdata.example/api/report/torlelix"));
		    
		    getActivity().startService(mServiceIntent);
		}

		// Written whether or not a request went out, so frequent resumes keep putting off the next
		// reload.
		lastResumed = System.currentTimeMillis();
	}
	
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	
		fragmentView = null;
	}

	
	
	public void updateReport(String json) {
		// fragmentView is null before onCreateView and after onDestroy; the report is then
		// ignored.
		if ( fragmentView != null ) {
			JSONObject j;
				
				
			try {
				Log.d(GroomingFragment.class.toString(), "Updating report");
				j = new JSONObject(json);
				
				
				TextView commentView = (TextView) fragmentView.findViewById(R.id.comments);
				commentView.setText(j.getString("comment"));
	
				// The value is in seconds; Date needs milliseconds, so 1,700 seconds becomes
				// 1,700,000 ms below.
				long utcseconds = j.getLong("comment_utc");
				
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
				                                               DateFormat.SHORT);
				Date utcDate = new Date(utcseconds*1000);
				
				// Found through the activity rather than fragmentView, so it depends on the
				// activity's current layout containing this id.
				TextView lastRetrievedView = (TextView) getActivity().findViewById(R.id.lastRetrieved);
				
				lastRetrievedView.setText("Last Commented:\n" + df.format(utcDate) );

				ArrayList<TrailInfo> trailList = new ArrayList<TrailInfo>();
				
				// A missing key here or in any trail throws JSONException, which is only logged;
				// the comment and time set above keep their new values while the list keeps its
				// previous adapter.
				JSONArray trails = j.getJSONArray("trails");
				for (int i=0; i < trails.length(); i++) {
					JSONObject trail = trails.getJSONObject(i);

					TrailInfo trailInfo = new TrailInfo(trail.getString("name"), trail.getString("groomed"), trail.getString("status"));
					trailList.add(trailInfo);
				}
				
				// A new adapter is built for each report, so the whole list is replaced rather
				// than merged.
				StableArrayAdapter adapter = new StableArrayAdapter(getActivity().getApplicationContext(), R.id.report_list_item_view, trailList);
				trailListView.setAdapter(adapter);
				
				//TODO: Update main activity TabText indicating new grooming report?
				
			} catch (JSONException e) {
				Log.d(GroomingFragment.class.toString(), e.getMessage(), e);
			}
			
		}
	}
}
