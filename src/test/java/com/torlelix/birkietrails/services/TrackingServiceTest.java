/*
 * Exercises TrackingService on its own. It covers distance and speed from fixes, how time is
 * credited across resets, and stats kept in the stats preferences across a restart and zeroed on a
 * new day. It also covers the queued upload to a StandInServer, and mock fixes when no location
 * provider is enabled. tracking() builds a fresh AndroidHost, turns anonymous tracking off and
 * starts tracking on the host's service.
 */
package com.torlelix.birkietrails.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.torlelix.birkietrails.AndroidHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every test gets a new AndroidHost, and so a newly created and bound service.
     */
    private TrackingService tracking() {
        TrackingService service = new AndroidHost().trackingService;
        service.disableAnonymousTracking();
        service.startTracking();
        return service;
    }

    @Test
    public void stepsUnder200mAddDistanceAndSpeedComesFromTimestamps() {
        TrackingService service = tracking();
        // Steps of 0.0001 degrees are about 11.1 m; the step to jump is about 1100 m, over 200 m,
        // so it adds no distance.
        Location a = AndroidHost.fix(46.01, -91.34, 0);
        Location b = AndroidHost.fix(46.0101, -91.34, 1500);
        Location jump = AndroidHost.fix(46.02, -91.34, 3000);
        Location c = AndroidHost.fix(46.0201, -91.34, 4500);
        Location sameTime = AndroidHost.fix(46.0202, -91.34, 4500);
        for (Location fix : new Location[]{a, b, jump, c, sameTime}) {
            service.onLocationChanged(fix);
        }
        // sameTime shares c's timestamp: its 11 m step counts toward distance, but gives no speed.
        assertEquals(a.distanceTo(b) + jump.distanceTo(c) + c.distanceTo(sameTime), service.getTotalDistanceEver(), 0.01);
        // 11.1 m over 1.5 s is about 7.4 m/s, or 26.7 km/h; the jump-to-c step has the same speed.
        assertEquals(a.distanceTo(b) / 1.5f * 3.6f, service.getTopSpeedToday(), 0.01);
        service.stopTracking();
    }

    @Test
    public void resetsCreditTheRunningSpanOnlyWhileTracking() {
        TrackingService service = tracking();
        // While tracking, resetToday credits the running 60 s to the all-time total, zeroes today
        // and restarts the span.
        service.trackingStartedTime -= 60000;
        service.resetToday();
        assertEquals(0, service.getTotalTimeToday(), 100);
        assertEquals(60000, service.getTotalTimeEver(), 100);
        // The next 30 s span goes to today when resetEver zeroes the all-time total.
        service.trackingStartedTime -= 30000;
        service.resetEver();
        assertEquals(30000, service.getTotalTimeToday(), 100);
        assertEquals(0, service.getTotalTimeEver(), 100);
        service.stopTracking();

        // After stopping, no span is running, so moving the start back an hour credits nothing to
        // either total.
        service.trackingStartedTime -= 3600000;
        service.resetToday();
        assertEquals(0, service.getTotalTimeEver(), 100);
        service.resetEver();
        // Checked exactly, with no tolerance: when not tracking, resetEver moves nothing into
        // today.
        assertEquals(0, service.getTotalTimeToday());
    }

    @Test
    public void statsSurviveRestartAndANewDayZeroesToday() {
        TrackingService service = tracking();
        service.onLocationChanged(AndroidHost.fix(46.01, -91.34, 0));
        service.onLocationChanged(AndroidHost.fix(46.011, -91.34, 20000));
        service.stopTracking();
        float distance = service.getTotalDistanceEver();
        service.resetToday();
        service.onDestroy();

        // A new service reads the stats preferences: today was reset before destroy, and the
        // all-time distance survives.
        TrackingService restarted = Robolectric.buildService(TrackingService.class).create().get();
        assertEquals(0, restarted.getTotalDistanceToday(), 0);
        assertEquals(distance, restarted.getTotalDistanceEver(), 0);

        // Destroyed while tracking, the service no longer takes fixes.
        restarted.startTracking();
        // Destroying a tracking service stops tracking and removes its location listener.
        restarted.onDestroy();
        assertFalse(restarted.isTracking());
        assertFalse(shadowOf(restarted.locationManager).getLocationUpdateListeners().contains(restarted));

        // Today, a week ago and a year ago, as the field and amount to step back.
        for (int[] back : new int[][]{{Calendar.DAY_OF_YEAR, 0}, {Calendar.DAY_OF_YEAR, -7}, {Calendar.YEAR, -1}}) {
            Calendar day = Calendar.getInstance();
            day.add(back[0], back[1]);
            // The stored day is year * 1000 + day of year, so day 45 of year Y is Y * 1000 + 45.
            int lastDay = day.get(Calendar.YEAR) * 1000 + day.get(Calendar.DAY_OF_YEAR);
            RuntimeEnvironment.getApplication().getSharedPreferences("stats", 0).edit()
                    .putFloat("totalDistanceToday", 100).putInt("lastDOWTracked", lastDay).commit();
            restarted = Robolectric.buildService(TrackingService.class).create().get();
            // Only a stored day equal to today keeps the 100 m; a week or a year back zeroes it.
            assertEquals(back[1] == 0 ? 100 : 0, restarted.getTotalDistanceToday(), 0);
        }
    }

    @Test
    public void queuedFixesArePostedWithAnIdLine() throws Exception {
        // The server writes what it receives under the temporary folder, at
        // api/mobiletracking/upload.
        StandInServer server = new StandInServer(folder.getRoot());
        Locale locale = Locale.getDefault();
        // In the German locale decimals use commas, yet the upload must still show 46.010000 with
        // a dot.
        Locale.setDefault(Locale.GERMANY);
        try {
            AndroidHost host = new AndroidHost();
            final TrackingService service = host.trackingService;
            service.startTracking();
            // A fix that arrives while the upload reads the queue is kept for the next upload.
            final Location arriving = AndroidHost.fix(46.0101, -91.34, 2000);
            // This fix injects arriving when its latitude is read off the main thread while it is
            // the only queued point.
            service.onLocationChanged(new Location(AndroidHost.fix(46.01, -91.34, 1000)) {
                @Override
                public double getLatitude() {
                    if (service.pointsToUpload.size() == 1 && Looper.getMainLooper() != Looper.myLooper()) {
                        service.onLocationChanged(arriving);
                    }
                    return super.getLatitude();
                }
            });
            File upload = new File(folder.getRoot(), "api/mobiletracking/upload");
            // Waits up to 450 x 100 ms, 45 s, for the upload to be written.
            for (int i = 0; i < 450 && upload.length() == 0; i++) {
                Thread.sleep(100);
            }
            List<String> lines = Files.readAllLines(upload.toPath());
            // The id line is the host's ANDROID_ID followed by -torlelix.
            assertEquals(host.androidId + "-torlelix", lines.get(0));
            assertTrue(lines.get(1), lines.get(1).startsWith("{\"latitude\":46.010000,\"longitude\":-91.340000,\"timestamp\":1000.000000,"));
            // The battery value 0.8 is level 80 over scale 100 from the host's sticky broadcast.
            assertTrue(lines.get(1), lines.get(1).endsWith("\"battery\":0.800000}"));
            // Only the first fix was sent; the one injected during the read is not in this upload.
            assertEquals(2, lines.size());
            // Stopped while the upload finishes, tracking schedules no further upload.
            service.stopTracking();
            // Two seconds of idling lets the upload's completion run on the main looper after
            // tracking has stopped.
            for (int i = 0; i < 20; i++) {
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of(arriving), service.pointsToUpload);
            assertNull(service.uploadTimer);
        } finally {
            Locale.setDefault(locale);
            server.stop();
        }
    }

    @Test
    public void withNoEnabledProviderGpxWaypointsReachTheService() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With location disabled, tracking() must create mockLocationInjector, which feeds fixes
        // to the service.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        TrackingService service = tracking();
        assertNotNull(service.mockLocationInjector);
        // Waits up to 50 x 100 ms for two queued fixes.
        for (int i = 0; i < 50 && service.pointsToUpload.size() < 2; i++) {
            Thread.sleep(100);
        }
        service.stopTracking();
        assertEquals(46.01, service.pointsToUpload.get(0).getLatitude(), 1e-9);
        // The second fix lies 300 * sin(2π / 40), about 46.9 m, north of 46.01, at 111320 m per
        // degree: about 46.0104216.
        assertEquals(46.0100000 + 300 * Math.sin(2 * Math.PI / 40) / 111320.0, service.pointsToUpload.get(1).getLatitude(), 1e-7);
        // Today's distance over 40 m shows the injected fixes went through the service's distance
        // counting.
        assertTrue(service.getTotalDistanceToday() > 40);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
