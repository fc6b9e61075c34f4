/*
 * Drives MotGeoFenceSvc inside Robolectric as a demonstration: it asserts nothing and only prints.
 * The one test method builds the service, casts what onBind returns to IGeoFencer and calls it
 * directly, with one listener binder and one broadcast action for both fences. Each simulated fix
 * goes through fix, which prints whether a network request was open and then delivers the
 * location. advance and settle move the clock and drain every looper, so alarms, broadcasts and
 * the service's handlers run before the next step.
 */
package com.motorola.motgeofencesvc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GeoFenceParams;
import android.location.IGeoFenceListener;
import android.location.IGeoFencer;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/**
 * Starts MotGeoFenceSvc in Robolectric as the platform does and plays an app's part: it binds
 * the service, sets two geofences, has the location manager report fixes and prints what the
 * app is told. Run by the README's start command, not by the plain test command.
 */
@RunWith(RobolectricTestRunner.class)
public class MotGeoFenceSvcHost {
    private static final String ACTION = "example.GEOFENCE";

    private Application app;
    private LocationManager locMgr;

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        locMgr = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider is enabled here, and fix always reports from it.
        shadowOf(locMgr).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Alarms fire on their own once the shadow clock passes them, which advance relies on for
        // any wake-up the service schedules.
        ShadowAlarmManager.setAutoSchedule(true);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A missing entering extra reads as false, so an exit and an absent flag print
                // alike.
                say(intent.getStringExtra("fence") + " entering="
                        + intent.getBooleanExtra("entering", false));
            }
        }, new IntentFilter(ACTION));
        IGeoFenceListener.Stub listener = new IGeoFenceListener.Stub() {
            @Override
            public void geoFenceExpired(GeoFenceParams geofence) {
                say("expired: " + geofence);
            }
        };

        IGeoFencer fencer = (IGeoFencer) Robolectric.buildService(MotGeoFenceSvc.class)
                .create().get().onBind(new Intent());
        fencer.setGeoFence(listener.asBinder(), new GeoFenceParams(1, 42.0, -88.0, 100f,
                Long.MAX_VALUE, fence("home")));
        // 0.05° north is about 5.6 km from home, and this fence expires 60 s from now, before the
        // third fix at 20 + 60 = 80 s.
        fencer.setGeoFence(listener.asBinder(), new GeoFenceParams(1, 42.05, -88.0, 200f,
                SystemClock.elapsedRealtime() + 60000, fence("office")));
        settle();

        fix(42.0, -88.0);      // at home
        advance(20);
        fix(42.02, -88.0);     // 2.2 km north: left home
        advance(60);
        fix(42.021, -88.0);    // the office fence has expired
    }

    /**
     * The request code is the name's hash because PendingIntent matching ignores extras: with one
     * shared code, flag 0 would hand both fences the first intent and its extras.
     */
    private PendingIntent fence(String name) {
        return PendingIntent.getBroadcast(app, name.hashCode(),
                new Intent(ACTION).putExtra("fence", name), 0);
    }

    private void fix(double lat, double lon) {
        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(lon);
        loc.setAccuracy(20f);
        // Both times come from the simulated clocks, so the fix is stamped with test time rather
        // than host time.
        loc.setTime(ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // Printed before delivery, so it shows whether the service had asked for this fix.
        say("fix " + lat + "," + lon + ", network requested: "
                + !shadowOf(locMgr).getLocationUpdateListeners(loc.getProvider()).isEmpty());
        shadowOf(locMgr).simulateLocation(loc);
        settle();
    }

    /**
     * One-second steps with a settle after each let alarms, and the work they post to other
     * loopers, run in time order instead of all at once after one jump.
     */
    private void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            settle();
        }
    }

    private void settle() {
        // Idling one looper can post to another, so all loopers are drained four times. A chain of
        // hand-offs longer than four passes stays queued.
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private static void say(String line) {
        // Integer division floors to whole seconds, so 1999 ms prints as 1 s.
        System.out.println("[" + SystemClock.elapsedRealtime() / 1000 + " s] " + line);
    }
}
