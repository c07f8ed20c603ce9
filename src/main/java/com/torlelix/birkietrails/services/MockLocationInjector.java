/*
 * Replays GPX waypoints as fake fixes through an UpdateHandler bound to a dedicated background
 * HandlerThread. The handler parses every wpt element into a Location once, when it is built, and
 * on each message delivers the points to the listener in order, restarting from the first while
 * its active flag stays true. startInjecting raises the flag and posts a message; stopInjecting
 * only lowers it, so the current pass runs to its last point before the loop exits. The listener
 * is called on the handler thread, not the main thread.
 */
package com.torlelix.birkietrails.services;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.maps.LocationSource;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Replays waypoints from the bundled torlelix.gpx asset to a map location listener, one point per
 * second, on its own thread.
 */
public class MockLocationInjector {

    UpdateHandler updateHandler;
    HandlerThread handlerThread;
    LocationSource.OnLocationChangedListener listener;
    Context appContext;

    final int START_MESSAGE = 1;
    final int STOP_MESSAGE = 2;

    public MockLocationInjector(Context ctx, LocationSource.OnLocationChangedListener listener) {
        this.listener = listener;
        // Must be set before the UpdateHandler is built, because its constructor reads appContext
        // to open the asset.
        appContext = ctx;
        handlerThread = new HandlerThread("MockGPSGenerator", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // The thread has to be started before getLooper, or it has no looper to give the handler.
        handlerThread.start();
        updateHandler = new UpdateHandler(handlerThread.getLooper());
        // The handler's flag starts true, so it is cleared here and nothing counts as active
        // before startInjecting.
        updateHandler.setActive(false);
    }

    public void stopInjecting() {
        Log.d(MockLocationInjector.class.toString(), "Stopping injection");
        updateHandler.setActive(false);
    }

    public void startInjecting() {
        Log.d(MockLocationInjector.class.toString(), "Starting injection");
        updateHandler.setActive(true);
        // The message content is ignored; a second start while points are already pumping queues
        // another message, which runs at least one more full pass after the current loop ends.
        updateHandler.sendMessage(updateHandler.obtainMessage());
    }

    public class UpdateHandler extends Handler {

        /**
         * Volatile because start and stop write it from the caller's thread while the pump loop
         * reads it on the handler thread.
         */
        volatile boolean active = true;
        List<Location> locations;

        /**
         * Parsing runs here, on the thread that constructs the injector, not on the handler
         * thread.
         */
        public UpdateHandler(Looper looper) {
            super(looper);
            locations = new ArrayList<>();
            try {
                XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
                // With namespaces off, getName returns the tag as written and attributes are
                // looked up with a null namespace.
                parserFactory.setNamespaceAware(false);

                XmlPullParser xpp = parserFactory.newPullParser();

                InputStream is = appContext.getAssets().open("torlelix.gpx");

                xpp.setInput(new InputStreamReader(is));
                int eventType = xpp.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    if(eventType == XmlPullParser.START_TAG) {
                        if (xpp.getName().equals("wpt")) {
                            String lat = xpp.getAttributeValue(null, "lat");
                            String lon = xpp.getAttributeValue(null, "lon");
                            Location l = new Location("mockgps");
                            // Every point gets the same fixed accuracy of 10 meters.
                            l.setAccuracy(10.0f);
                            l.setLatitude(Double.parseDouble(lat));
                            l.setLongitude(Double.parseDouble(lon));
                            locations.add(l);
                        }
                    }
                    eventType = xpp.next();
                }
                is.close();

                Log.d(UpdateHandler.class.toString(), "Loaded "+locations.size()+" mock locations");
            } catch (XmlPullParserException e) {
                Log.e(UpdateHandler.class.toString(), e.getMessage(),e);
            } catch (IOException e) {
                Log.e(UpdateHandler.class.toString(), e.getMessage(),e);
            }
        }

        public void setActive(boolean isActive) {
            active = isActive;
        }

        @Override
        public void handleMessage(Message msg) {
            Log.d(UpdateHandler.class.toString(), "Starting to pump fake GPS points, msg: "+msg.toString());
            do {
                // The same Location objects are reused on every pass, with their timestamps
                // overwritten just before each delivery.
                for(Location mockLocation: locations) {
                    // setElapsedRealtimeNanos exists only from API 17 on, so older devices get
                    // just the wall-clock time.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
                    }
                    mockLocation.setTime(System.currentTimeMillis());
                    listener.onLocationChanged(mockLocation);

                    try {
                        // One point per second; an interrupt is swallowed and the pass carries on.
                        Thread.sleep(1000);
                    } catch (InterruptedException ex) {}
                }
            }
            while(active);
            Log.d(UpdateHandler.class.toString(), "Fake location pump stopped");
        }
    }
}
