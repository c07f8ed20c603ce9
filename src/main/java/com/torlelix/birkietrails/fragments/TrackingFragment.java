/*
 * Shows a tracking screen whose switches and buttons drive a TrackingProvider, and whose six text
 * views show its distance, top speed and time totals for today and overall. The provider comes in
 * through setTrackingProvider, which may run before or after the view exists. Whichever of that
 * call and onResume runs with both in place syncs the tracking switch and the anonymous toggle,
 * and starts the refresh loop if tracking is on. While tracking, a Runnable on mHandler reposts
 * itself and calls refreshFieldsFromProvider every second; onPause and onDestroyView cancel it.
 * The metric or imperial choice is read from and saved to the private "settings" preferences under
 * "metric".
 */
package com.torlelix.birkietrails.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.torlelix.birkietrails.R;
import com.torlelix.birkietrails.TrackingProvider;

/**
 * Every view field stays null until onCreateView runs, and refreshFieldsFromProvider needs both
 * those fields and trackingProvider to be set.
 */
public class TrackingFragment extends Fragment {
    Switch trackingSwitch;
    Switch unitsSwitch;
    TextView totalDistanceTodayView;
    TextView totalDistanceEverView;
    TextView topSpeedTodayView;
    TextView topSpeedEverView;
    TextView totalTimeTodayView;
    TextView totalTimeEverView;
    ToggleButton anonymousTrackingButton;
    View view = null;

    SharedPreferences preferences;

    /**
     * The default here is replaced from preferences in onCreateView before any refresh can run,
     * because refreshes need the views that onCreateView creates.
     */
    boolean metric = true;

    boolean anonymousTracking = true;

    TrackingProvider trackingProvider;

    /**
     * Created at construction, so it binds to that thread's looper, and the update task runs on
     * that thread.
     */
    Handler mHandler = new Handler();

    /**
     * A null trackingSwitch means onCreateView has not run yet, so the provider is only stored;
     * onResume then does the sync once the view exists.
     */
    public void setTrackingProvider(TrackingProvider provider) {
        Log.d(TrackingFragment.class.toString(), "Setting tracking provider: " + provider);
        trackingProvider = provider;

        if (trackingSwitch != null) {
            trackingSwitch.setChecked(trackingProvider.isTracking());
            anonymousTracking = trackingProvider.isAnonymousTrackingEnabled();

            anonymousTrackingButton.setChecked(trackingProvider.isAnonymousTrackingEnabled());

            if (trackingProvider.isTracking()) startUpdating();
            // Refreshes once even when tracking is off, so a stopped session still shows its
            // totals right away instead of waiting for a tick.
            refreshFieldsFromProvider();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_tracking, container, false);

        // These preferences hold only the "metric" flag, which the units switch reads below and
        // writes on each click.
        preferences = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

        trackingSwitch = (Switch)view.findViewById(R.id.trackingSwitch);
        trackingSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The switch has already toggled when onClick runs, so isChecked is the new state
                // the user asked for.
                if (((Switch)v).isChecked()) {
                    trackingProvider.startTracking();

                    startUpdating();
                } else {
                    trackingProvider.stopTracking();

                    stopUpdating();
                }
            }
        });

        metric = preferences.getBoolean("metric", true);

        unitsSwitch = (Switch)view.findViewById(R.id.unitsSwitch);
        // The units switch is checked for imperial, so its state is always the inverse of metric.
        unitsSwitch.setChecked(!metric);
        unitsSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                metric = !((Switch) v).isChecked();
                refreshFieldsFromProvider();

                SharedPreferences.Editor edit = preferences.edit();
                edit.putBoolean("metric", metric);
                // commit writes synchronously, and the next onCreateView reads this value back
                // into metric.
                edit.commit();
            }
        });

        Button resetTodayButton = (Button)view.findViewById(R.id.resetTodayButton);
        resetTodayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refreshing straight after the reset shows the zeroed stats at once, even when no
                // update loop is running.
                trackingProvider.resetToday();
                refreshFieldsFromProvider();
            }
        });

        Button resetEverButton = (Button)view.findViewById(R.id.resetEverButton);
        resetEverButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trackingProvider.resetEver();
                refreshFieldsFromProvider();
            }
        });

        anonymousTrackingButton = (ToggleButton)view.findViewById(R.id.anonymousUploadButton);
        // A checked-change listener also fires on programmatic setChecked, so the syncs in
        // onResume and setTrackingProvider call enable or disable on the provider too. A
        // recreated view restores its state before the provider arrives; that sync follows.
        anonymousTrackingButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (trackingProvider == null) {
                    return;
                }
                if (isChecked) {
                    trackingProvider.enableAnonymousTracking();
                } else {
                    trackingProvider.disableAnonymousTracking();
                }
            }
        });

        totalDistanceTodayView = (TextView)view.findViewById(R.id.totalDistanceToday);
        totalDistanceEverView = (TextView)view.findViewById(R.id.totalDistanceEver);

        topSpeedTodayView = (TextView)view.findViewById(R.id.topSpeedToday);
        topSpeedEverView = (TextView)view.findViewById(R.id.topSpeedEver);

        totalTimeTodayView = (TextView)view.findViewById(R.id.totalTimeToday);
        totalTimeEverView = (TextView)view.findViewById(R.id.totalTimeEver);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();

        // With the loop stopped here, nothing refreshes while the fragment is paused; onResume
        // restarts it only if the provider is still tracking.
        stopUpdating();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a provider nothing is synced here; setTrackingProvider does the same sync later,
        // once the view exists.
        if (trackingProvider != null) {
            trackingSwitch.setChecked(trackingProvider.isTracking());
            anonymousTracking = trackingProvider.isAnonymousTrackingEnabled();
            anonymousTrackingButton.setChecked(trackingProvider.isAnonymousTrackingEnabled());

            if (trackingProvider.isTracking()) startUpdating();
            refreshFieldsFromProvider();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the loop before the layout goes away, so no pending tick writes into the text
        // views of a destroyed view.
        stopUpdating();
        view = null;
    }

    private void startUpdating() {
        // Removing any pending post first keeps at most one chain of one-second reposts, even when
        // startUpdating is called again while tracking.
        mHandler.removeCallbacks(mUpdateTimeTask);
        Log.d(TrackingFragment.class.toString(), "Starting updates to tracking screen");
        mHandler.post(mUpdateTimeTask);
    }

    private void stopUpdating() {
        Log.d(TrackingFragment.class.toString(), "Stopping updates to tracking screen");
        // Removing the pending post ends the loop, because the task only continues by posting
        // itself again.
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    // Refreshes the stats once a second while updates are running
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            refreshFieldsFromProvider();

            // The next tick is scheduled only after this refresh finishes, so a slow refresh
            // delays the following one instead of stacking up posts.
            mHandler.postDelayed(this, 1000L);
        }
    };

    /**
     * Drops empty leading units: 3725 gives hrs 1, min 2, sec 5 and "1:02:05"; 125 gives "2:05";
     * 42 gives ":42".
     */
    private String formatTime(long seconds) {

        long sec = seconds % 60;
        // For non-negative input, floor of the division matches plain integer division, and the
        // mod keeps minutes in the range 0 to 59 once hours take the rest.
        long min = (long)Math.floor(seconds / 60.0) % 60;
        long hrs = (long)Math.floor(seconds / (60 * 60));

        String ret;

        if (hrs > 0) {
            ret = String.format("%d:%02d:%02d", hrs, min, sec);
        } else if (min > 0) {
            ret = String.format("%d:%02d", min, sec);
        } else {
            ret = String.format(":%02d", sec);
        }

        return ret;
    }

    /**
     * Requires trackingProvider and the views to be set. resetIfNewDay runs first so the "today"
     * values read below already belong to the current day.
     */
    private void refreshFieldsFromProvider() {
        trackingProvider.resetIfNewDay();

        if (metric) {
            // Distance is provided in meters
            totalDistanceTodayView.setText(String.format("%.1f km", trackingProvider.getTotalDistanceToday() / 1000.0f));
            totalDistanceEverView.setText(String.format("%.1f km", trackingProvider.getTotalDistanceEver() / 1000.0f));

            // Speed is provided in km/h
            topSpeedTodayView.setText(String.format("%.1f km/h", trackingProvider.getTopSpeedToday()));
            topSpeedEverView.setText(String.format("%.1f km/h", trackingProvider.getTopSpeedEver()));
        } else {
            // Kilometres are divided by this value to get miles: 12345 m becomes 12.345 km, then
            // about 7.67 and "7.7 mi". Speeds in km/h are divided the same way to get mph.
            double kmToMiles = 1.609344;

            // Distance is provided in meters
            totalDistanceTodayView.setText(String.format("%.1f mi", trackingProvider.getTotalDistanceToday() / 1000.0f / kmToMiles));
            totalDistanceEverView.setText(String.format("%.1f mi", trackingProvider.getTotalDistanceEver() / 1000.0f / kmToMiles));

            topSpeedTodayView.setText(String.format("%.1f mph", trackingProvider.getTopSpeedToday() / kmToMiles));
            topSpeedEverView.setText(String.format("%.1f mph", trackingProvider.getTopSpeedEver() / kmToMiles));
        }

        // Time is provided in ms
        totalTimeTodayView.setText(formatTime(trackingProvider.getTotalTimeToday() / 1000));
        totalTimeEverView.setText(formatTime(trackingProvider.getTotalTimeEver() / 1000));

    }
}
