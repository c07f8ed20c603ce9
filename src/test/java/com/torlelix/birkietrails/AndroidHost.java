package com.torlelix.birkietrails;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.torlelix.birkietrails.services.TrackingService;

import java.security.SecureRandom;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The part of a device that Robolectric does not play: runs the services the app starts, answers
 * its bindService with the one TrackingService, and has the sticky battery broadcast and a device id.
 */
public class AndroidHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final TrackingService trackingService;
    /** The device's ANDROID_ID: a random 64-bit value in hex, made once per host. */
    public final String androidId = String.format("%016x", new SecureRandom().nextLong());
    public ActivityController<TorlelixTrails> controller;

    public AndroidHost() {
        // Each test is a new process: the support library's broadcast manager starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, 80);
        battery.putExtra(BatteryManager.EXTRA_SCALE, 100);
        app.sendStickyBroadcast(battery);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);

        trackingService = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackingService.class), trackingService.onBind(null));
    }

    /** Launches the app and runs what it starts until the main looper is idle. */
    public TorlelixTrails launch() {
        start();
        runStartedServices();
        return controller.get();
    }

    public TorlelixTrails start() {
        controller = Robolectric.buildActivity(TorlelixTrails.class).setup();
        return controller.get();
    }

    public <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return type.cast(fragment);
            }
        }
        throw new AssertionError("no " + type);
    }

    public GoogleMap map() {
        return ((SupportMapFragment) controller.get().mapFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static Location fix(double latitude, double longitude, long time) {
        Location location = new Location("test");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(time);
        return location;
    }

    /** Runs each IntentService the app started on its worker thread, then the main looper. */
    public void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!name.equals(TrackingService.class.getName())) {
                Class<? extends IntentService> type;
                try {
                    type = Class.forName(name).asSubclass(IntentService.class);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                IntentService service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
                Looper worker = ReflectionHelpers.getField(service, "mServiceLooper");
                shadowOf(worker).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
