package com.torlelix.birkietrails.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.torlelix.birkietrails.TorlelixTrails;
import com.torlelix.birkietrails.R;
import com.torlelix.birkietrails.TrackingProvider;
import com.google.android.gms.maps.LocationSource;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Tracks distance, top speed and time for today and for all time, feeds fixes to map listeners,
 * and can upload queued fixes in the background.
 */
public class TrackingService extends Service implements TrackingProvider, LocationListener, LocationSource.OnLocationChangedListener, LocationSource {
    private NotificationManager mNM;

    // Unique Identification Number for the Notification.
    // We use it on Notification start, and to cancel it.
    private int NOTIFICATION = R.string.local_service_started;

    SharedPreferences statsStorage;
    SharedPreferences preferencesStorage;

    LocationManager locationManager;

    MockLocationInjector mockLocationInjector;

    private boolean isTracking = false;

    float totalDistanceToday = 0;
    float totalDistanceEver = 0;
    float topSpeedToday = 0;
    float topSpeedEver = 0;
    long totalTimeToday = 0;
    long totalTimeEver = 0;
    long trackingStartedTime = 0;

    @Override
    public float getTotalDistanceToday() {
        return totalDistanceToday;
    }

    @Override
    public float getTotalDistanceEver() {
        return totalDistanceEver;
    }

    @Override
    public float getTopSpeedToday() {
        return topSpeedToday;
    }

    @Override
    public float getTopSpeedEver() {
        return topSpeedEver;
    }

    @Override
    public long getTotalTimeToday() {
        if (isTracking()) {
            Log.d(TrackingService.class.toString(), "getTotalTimeToday: " + totalTimeToday + " " + System.currentTimeMillis() + " " + trackingStartedTime + "(" + (System.currentTimeMillis() - trackingStartedTime) + ")");
            // While tracking, the stored total excludes the current span; it is folded in only
            // when saveTrackingStats, resetToday or resetEver moves trackingStartedTime forward.
            return totalTimeToday + (System.currentTimeMillis() - trackingStartedTime);
        } else {
            Log.d(TrackingService.class.toString(), "getTotalTimeToday: " + totalTimeToday);
            return totalTimeToday;
        }
    }

    private void saveTrackingStats() {
        SharedPreferences.Editor edit = statsStorage.edit();

        if (isTracking()) {
            // updated the totals so we're accurate
            long newtime = System.currentTimeMillis();
            // Credit the elapsed span to both totals, then restart the span at now, so a later
            // save or getter does not count it twice.
            totalTimeToday += newtime - trackingStartedTime;
            totalTimeEver += newtime - trackingStartedTime;
            trackingStartedTime = newtime;
        }
        edit.putLong("totalTimeToday", totalTimeToday);
        edit.putLong("totalTimeEver", totalTimeEver);

        edit.putFloat("totalDistanceToday", totalDistanceToday);
        edit.putFloat("totalDistanceEver", totalDistanceEver);

        edit.putFloat("topSpeedToday", topSpeedToday);
        edit.putFloat("topSpeedEver", topSpeedEver);

        // Saved so restoreTrackingStats can tell whether the day changed since the last save.
        edit.putInt("lastDOWTracked", lastDayTracked);

        edit.commit();
    }

    private void restoreTrackingStats() {
        // Set the span start before resetIfNewDay, so that the span restarts from now rather than
        // from its old value of 0.
        trackingStartedTime = System.currentTimeMillis();

        totalDistanceToday = statsStorage.getFloat("totalDistanceToday", 0);
        totalDistanceEver = statsStorage.getFloat("totalDistanceEver", 0);

        topSpeedToday = statsStorage.getFloat("topSpeedToday", 0);
        topSpeedEver = statsStorage.getFloat("topSpeedEver", 0);

        totalTimeToday = statsStorage.getLong("totalTimeToday", 0);
        totalTimeEver = statsStorage.getLong("totalTimeEver", 0);

        lastDayTracked = statsStorage.getInt("lastDOWTracked", -1);

        // Runs after lastDayTracked is loaded; a missing value (-1) or a different day zeroes
        // today's totals.
        resetIfNewDay();

        // Stored time and distance totals below zero are clamped to zero; top speeds are not
        // clamped.
        if (totalTimeToday < 0) {
            totalTimeToday = 0;
        }
        if (totalTimeEver < 0) {
            totalTimeEver = 0;
        }
        if (totalDistanceToday < 0) {
            totalDistanceToday = 0;
        }
        if (totalDistanceEver < 0) {
            totalDistanceEver = 0;
        }
    }

    @Override
    public long getTotalTimeEver() {
        if (isTracking()) {
            return totalTimeEver + (System.currentTimeMillis() - trackingStartedTime);
        } else {
            return totalTimeEver;
        }
    }

    @Override
    public void resetToday() {
        long newtime = System.currentTimeMillis();
        totalTimeToday = 0;
        // While tracking, the running span is credited to the all-time total before the span
        // restarts, so zeroing today loses no all-time time.
        if (isTracking()) {
            totalTimeEver += (newtime - trackingStartedTime);
        }
        trackingStartedTime = newtime;
        topSpeedToday = 0;
        totalDistanceToday = 0;
    }

    @Override
    public void resetEver() {
        long newtime = System.currentTimeMillis();
        totalTimeEver = 0;
        // Mirror of resetToday: while tracking, the running span goes to today's total while
        // all-time counters are zeroed.
        if (isTracking()) {
            totalTimeToday += (newtime - trackingStartedTime);
        }
        trackingStartedTime = newtime;
        topSpeedEver = 0;
        totalDistanceEver = 0;
    }

    boolean anonymousTrackingEnabled = true;

    @Override
    public void enableAnonymousTracking() {
        anonymousTrackingEnabled = true;
        SharedPreferences.Editor editor = preferencesStorage.edit();
        editor.putBoolean("anonymousTrackingEnabled", true);
        editor.commit();
        // When not tracking, uploads are scheduled later by startTracking instead.
        if (isTracking()) {
            scheduleUpload();
        }
    }

    @Override
    public void disableAnonymousTracking() {
        anonymousTrackingEnabled = false;
        SharedPreferences.Editor editor = preferencesStorage.edit();
        editor.putBoolean("anonymousTrackingEnabled", false);
        editor.commit();
        // Stops the pending upload; points already queued stay in pointsToUpload.
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
    }

    @Override
    public boolean isAnonymousTrackingEnabled() {
        return anonymousTrackingEnabled;
    }

    @Override
    public boolean isTracking() {
        return isTracking;
    }

    int lastDayTracked = -1;
    @Override
    public void resetIfNewDay() {
        Calendar c = new GregorianCalendar();
        // The year is part of the day, so the same date a year later is a new day too.
        int day = c.get(Calendar.YEAR) * 1000 + c.get(Calendar.DAY_OF_YEAR);
        // -1 means no day has been recorded yet, so today's totals start from zero.
        if (lastDayTracked == -1 || (lastDayTracked != day)) {
            resetToday();
        }
        lastDayTracked = day;
    }

    @Override
    public void startTracking() {
        Toast.makeText(getApplicationContext(), "Tracking started", Toast.LENGTH_SHORT).show();
        // Ask for updates at most every 1000 ms and only after at least 5 m of movement, from the
        // provider chosen in onCreate.
        if (mockLocationInjector == null) {
            locationManager.requestLocationUpdates(locationProvider, 1000, 5, this);
        }
        isTracking = true;
        // Set before resetIfNewDay so that any resetToday it triggers credits close to zero
        // milliseconds to the all-time total.
        trackingStartedTime = System.currentTimeMillis();
        // Display a notification about us starting.  We put an icon in the status bar.
        showNotification();
        resetIfNewDay();

        if (anonymousTrackingEnabled) {
            scheduleUpload();
        }
        // The injector calls onLocationChanged from its own thread at once, so it starts only
        // once tracking is on.
        if (mockLocationInjector != null) {
            mockLocationInjector.startInjecting();
        }
    }

    @Override
    public void stopTracking() {
        Toast.makeText(getApplicationContext(), "Tracking stopped", Toast.LENGTH_SHORT).show();
        if (mockLocationInjector != null) {
            mockLocationInjector.stopInjecting();
        } else {
            locationManager.removeUpdates(this);
        }
        // Save before clearing isTracking: saveTrackingStats folds the running span into the
        // totals only while isTracking is true.
        saveTrackingStats();
        isTracking = false;
        // The next session measures from its own first fix, not from where this one ended.
        previousLocation = null;
        mNM.cancel(NOTIFICATION);

        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
    }

    String locationProvider;
    @Override
    public void onCreate() {
        Log.i(TrackingService.class.toString(), "Creating");
        mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        statsStorage = getSharedPreferences("stats", MODE_PRIVATE);
        preferencesStorage = getSharedPreferences("settings", MODE_PRIVATE);

        // Anonymous tracking defaults to enabled until the user turns it off.
        anonymousTrackingEnabled = preferencesStorage.getBoolean("anonymousTrackingEnabled", true);

        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Criteria criteria = new Criteria();
        // enabledOnly is true, so only a currently enabled provider is chosen.
        locationProvider = locationManager.getBestProvider(criteria, true);
        // With no enabled provider, the waypoints of the bundled GPX file stand in for fixes.
        if (locationProvider == null) {
            mockLocationInjector = new MockLocationInjector(getApplicationContext(), this);
        }

        restoreTrackingStats();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed; onCreate then
        // reloads the saved stats.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Tracking ends with the service: location updates, injection and uploads stop.
        if (isTracking()) {
            stopTracking();
        }
        // The injector's replay thread ends with the service that made it.
        if (mockLocationInjector != null) {
            mockLocationInjector.handlerThread.quit();
        }
        // Keep resets and day roll-overs made since the last stop.
        saveTrackingStats();
        // Cancel the persistent notification.
        mNM.cancel(NOTIFICATION);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Show a notification while this service is running.
     */
    private void showNotification() {
        // Use the same text for the ticker and the expanded notification
        CharSequence text = getText(R.string.local_service_started);

        // The PendingIntent to launch our activity if the user selects this notification
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                new Intent(getApplicationContext(), TorlelixTrails.class), 0);

        // Set the icon, scrolling text, timestamp and the info for the views that show in the
        // notification panel.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_action_location_found)
                .setTicker(text)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getText(R.string.local_service_label))
                .setContentText(text)
                .setContentIntent(contentIntent)
                .build();

        // Send the notification.
        mNM.notify(NOTIFICATION, notification);
    }

    Location previousLocation = null;
    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    @Override
    public void onLocationChanged(Location loc) {
        Log.d(TrackingService.class.toString(), "Got new location: " + loc);

        if (isTracking()) {
            // TODO: figure out better logic for whether or not to ignore a location point for
            // tracking purposes (accuracy of location, age of the location, distance from previous
            // location, etc.)

            // TODO: maybe ignore the same location coming in a second time?

            if (previousLocation != null) {
                float distanceMoved = loc.distanceTo(previousLocation);

                // Jumps of 200 m or more add no distance or speed, but the fix is still queued for
                // upload and becomes previousLocation, so the next fix is measured from it.
                if (distanceMoved < 200) {
                    totalDistanceToday += distanceMoved;
                    totalDistanceEver += distanceMoved;
                    if (loc.hasSpeed()) {
                        // getSpeed is in m/s; times 3.6 gives km/h, e.g. 5 m/s becomes 18 km/h.
                        topSpeedToday = Math.max(topSpeedToday, loc.getSpeed() * 3.6f);
                        topSpeedEver = Math.max(topSpeedEver, loc.getSpeed() * 3.6f);
                    } else if (loc.getTime() > previousLocation.getTime()) {
                        // Fix timestamps in milliseconds; e.g. 10 m over 2500 ms is 4 m/s, which is
                        // 14.4 km/h. Fixes with no time between them give no speed.
                        long tdelta = loc.getTime() - previousLocation.getTime();
                        // elapsed time in seconds; m/s converted to km/h
                        float speed = (distanceMoved / (tdelta / 1000.0f)) * 3.6f;
                        topSpeedToday = Math.max(topSpeedToday, speed);
                        topSpeedEver = Math.max(topSpeedEver, speed);
                    }
                }
            }
            // Every fix seen while tracking is queued, including the first and any rejected jump.
            synchronized (pointsToUpload) {
                pointsToUpload.add(loc);
            }
            previousLocation = loc;

            // Listeners are called on the main thread; each posted runnable keeps the listener and
            // location it was posted with.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            for (OnLocationChangedListener listener : listeners) {
                class LocationChangedNotificationRunnable implements Runnable {
                    OnLocationChangedListener listener;
                    Location location;

                    public LocationChangedNotificationRunnable(OnLocationChangedListener l, Location loc) {
                        this.listener = l;
                        this.location = loc;
                    }

                    @Override
                    public void run() {
                        this.listener.onLocationChanged(this.location);
                    }
                }

                mainHandler.post(new LocationChangedNotificationRunnable(listener, loc));
            }
        }
    }

    @Override
    public void onProviderDisabled(String s) {
    }

    @Override
    public void onProviderEnabled(String s) {
    }

    /**
     * Posts one line of "<id>-torlelix", then one JSON object per location on its own line.
     */
    private class UploadTracksTask extends AsyncTask<String, Void, Boolean> {
        String android_id = "";
        List<Location> locations;
        float batteryLevel;

        public UploadTracksTask(String android_id, List<Location> locations, float batteryLevel) {
            this.android_id = android_id;
            this.locations = locations;
            this.batteryLevel = batteryLevel;
        }

        @Override
        protected Boolean doInBackground(String... url) {
            Log.d(UploadTracksTask.class.toString(), "Beginning upload");
            StringBuilder sb = new StringBuilder();
            sb.append(android_id).append("-torlelix").append("\n");
            // Fixes keep arriving on other threads while this runs, so it sends a copy.
            List<Location> sending;
            synchronized (locations) {
                sending = new ArrayList<Location>(locations);
            }
            for (Location loc : sending) {
                // timestamp is epoch milliseconds printed with %f; vaccuracy is always -1, and
                // battery is the same for every point, read when the upload was scheduled.
                sb.append(String.format(Locale.US, "{\"latitude\":%f,\"longitude\":%f,\"timestamp\":%f,\"elevation\":%f,\"speed\":%f,\"haccuracy\":%f,\"vaccuracy\":%f,\"battery\":%f}",
                        loc.getLatitude(),
                        loc.getLongitude(),
                        (double) loc.getTime(),
                        loc.getAltitude(),
                        loc.getSpeed(),
                        loc.getAccuracy(),
                        -1.0,
                        batteryLevel));
                sb.append("\n");
            }
            Log.d(UploadTracksTask.class.toString(), "uploading data");
            Log.d(UploadTracksTask.class.toString(), sb.toString());

            try {

                String urlParameters = sb.toString();
                String request = url[0];

                Log.d(UploadTracksTask.class.toString(), request);

                URL u = new URL(request);
                HttpURLConnection connection = (HttpURLConnection) u.openConnection();

                connection.setDoOutput(true);
                connection.setDoInput(true);
                // Redirects are not followed, so a redirect response ends this request.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", "application/octet-stream");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(urlParameters.getBytes().length));
                connection.setUseCaches (false);

                DataOutputStream wr = new DataOutputStream (
                        connection.getOutputStream ());
                wr.writeBytes(urlParameters);
                wr.flush();
                wr.close();

                int responseCode = connection.getResponseCode();

                Log.d(UploadTracksTask.class.toString(), "Response: " + responseCode);

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(connection.getInputStream()));
                String inputLine;
                StringBuffer response = new StringBuffer();

                while ((inputLine = in.readLine()) != null) {
                    response.append(inputLine);
                }
                in.close();

                Log.d(UploadTracksTask.class.toString(), "Response: " + response.toString());

                connection.disconnect();
            } catch (IOException e) {
                Log.e(TrackingService.class.toString(), e.getMessage(), e);
            }

            // This removes the sent fixes from the caller's list whether or not the post succeeded,
            // and true is always returned, so onPostExecute always schedules the next upload.
            synchronized (locations) {
                locations.subList(0, sending.size()).clear();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && isTracking()) {
                // Re-arming here makes uploads repeat about every 30 seconds while tracking with
                // anonymous tracking enabled.
                scheduleUpload();
            }
        }
    }

    Timer uploadTimer = null;
    ArrayList<Location> pointsToUpload = new ArrayList<Location>();
    private void scheduleUpload() {
        Log.d(TrackingService.class.toString(), "Scheduling upload");
        // Cancel any pending timer so that at most one upload is waiting at a time.
        if (uploadTimer != null) {
            uploadTimer.cancel();
            uploadTimer = null;
        }
        if (anonymousTrackingEnabled) {
            final String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver returns the sticky battery intent without registering anything.
            Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // Battery as a fraction of scale, e.g. level 45 on scale 100 gives 0.45.
            final float batteryPct = (float) level / scale;

            uploadTimer = new Timer();
            // One-shot timer: fires once after 30 seconds, and the next run is scheduled only
            // after the upload task finishes.
            uploadTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    Log.d(TrackingService.class.toString(), "Starting upload task");
                    // Passes the live pointsToUpload list, not a copy; the task removes the fixes
                    // it sent.
                    UploadTracksTask t = new UploadTracksTask(android_id, pointsToUpload, batteryPct);
                    t.execute("https://trails.example/api/mobiletracking/upload");
                }
            }, 30 * 1000);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // Adding the same listener again is ignored.
        if (!listeners.contains(onLocationChangedListener)) {
            listeners.add(onLocationChangedListener);
        }
    }

    @Override
    public void deactivate() {
        // Removes every listener, not just the one that activated.
        listeners.clear();
    }

    private ArrayList<OnLocationChangedListener> listeners = new ArrayList<OnLocationChangedListener>();

    /** Alternate way to communicate to the Service */
    public class LocalBinder extends Binder {
        /**
         * Clients in the same process bind and get this service instance directly.
         */
        public TrackingService getService() {
            Log.d(LocalBinder.class.toString(), "getService() called, returning:" + TrackingService.this);
            return TrackingService.this;
        }
    }

    // This is the object that receives interactions from clients.
    private final IBinder mBinder = new LocalBinder();

}
