/*
 * Drives the tracking page: anonymous upload is turned off, then tracking starts with a toast and
 * a notification. Two fixes are fed in, and the stats are checked in kilometres, then in miles
 * after the units switch, which is saved as metric false in the settings preferences. Resetting
 * today zeroes only the day's distance, and stopping tracking removes the notification.
 */
package com.torlelix.birkietrails.fragments;

import static com.torlelix.birkietrails.AndroidHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.view.View;

import com.torlelix.birkietrails.AndroidHost;
import com.torlelix.birkietrails.R;
import com.torlelix.birkietrails.services.TrackingService;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TrackingFragmentTest {
    @Test
    public void trackingSwitchShowsStatsInKilometresOrMiles() {
        AndroidHost host = new AndroidHost();
        host.launch();
        TrackingService service = host.trackingService;
        View view = host.fragment(TrackingFragment.class).getView();

        view.findViewById(R.id.anonymousUploadButton).performClick();
        assertFalse(service.isAnonymousTrackingEnabled());
        view.findViewById(R.id.trackingSwitch).performClick();
        assertTrue(service.isTracking());
        assertEquals("Tracking started", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Tracking your skiing", shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        Location start = AndroidHost.fix(46.01, -91.34, 0);
        // 0.0016 degrees of latitude is about 178 m: 0.178 km shows as "0.2 km", and about 0.111
        // mi as "0.1 mi".
        Location next = AndroidHost.fix(46.0116, -91.34, 36000);
        start.setSpeed(5);
        next.setSpeed(5);
        service.onLocationChanged(start);
        service.onLocationChanged(next);
        // The app times tracking by the wall clock: start it 65 s ago.
        ReflectionHelpers.setField(service, "trackingStartedTime", System.currentTimeMillis() - 65000);
        // Idling for a second lets the page refresh its stats; 65 s shows as minutes and seconds,
        // "1:05".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals("0.2 km", text(view, R.id.totalDistanceToday));
        assertEquals("18.0 km/h", text(view, R.id.topSpeedToday));
        assertEquals("18.0 km/h", text(view, R.id.topSpeedEver));
        assertEquals("1:05", text(view, R.id.totalTimeToday));

        view.findViewById(R.id.unitsSwitch).performClick();
        assertEquals("0.1 mi", text(view, R.id.totalDistanceEver));
        assertEquals("11.2 mph", text(view, R.id.topSpeedToday));
        // The units choice is kept in the settings preferences under metric.
        assertFalse(host.app.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("metric", true));

        view.findViewById(R.id.resetTodayButton).performClick();
        // Resetting today zeroes the day's distance but leaves the all-time 0.1 mi.
        assertEquals("0.0 mi", text(view, R.id.totalDistanceToday));
        assertEquals("0.1 mi", text(view, R.id.totalDistanceEver));
        view.findViewById(R.id.trackingSwitch).performClick();
        assertFalse(service.isTracking());
        // Stopping tracking cancels the notification that starting it posted.
        assertEquals(0, shadowOf(notifications).size());
    }
}
