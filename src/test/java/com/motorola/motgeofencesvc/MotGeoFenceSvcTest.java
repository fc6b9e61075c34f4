/*
 * Checks MotGeoFenceSvc as a black box. setUp builds the service with Robolectric, takes the
 * IGeoFencer from onBind and calls it directly. A receiver records every fence broadcast as
 * name:entering, and a listener binder collects expiry reports. Tests drive the service only
 * through the platform: provider switches, simulated fixes and GNSS status on the shadow
 * LocationManager, wifi and connectivity broadcasts, and the shadow clock. Results are read back
 * as recorded events, as whether a provider has an update listener, and as the time to the next
 * alarm. Every helper idles all loopers after acting, so assertions see the service after it has
 * reacted.
 */
package com.motorola.motgeofencesvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GeoFenceParams;
import android.location.GnssStatus;
import android.location.IGeoFenceListener;
import android.location.IGeoFencer;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.motorola.slpc.ModalityManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystem;

/** Each job of the service, driven through its binder and the broadcasts the platform sends. */
@RunWith(RobolectricTestRunner.class)
public class MotGeoFenceSvcTest {
    private static final String ACTION = "test.GEOFENCE";
    private static final String NETWORK = LocationManager.NETWORK_PROVIDER;
    private static final String GPS = LocationManager.GPS_PROVIDER;

    /**
     * Broadcasts in arrival order as fence name, colon and entering flag, e.g. a:true. A missing
     * flag records false.
     */
    private final List<String> events = new ArrayList<>();
    private final List<GeoFenceParams> expired = new ArrayList<>();
    /**
     * The same binder is the caller for every fence, so the expiries of all fences land in
     * expired.
     */
    private final IGeoFenceListener.Stub listener = new IGeoFenceListener.Stub() {
        @Override
        public void geoFenceExpired(GeoFenceParams geofence) {
            expired.add(geofence);
        }
    };
    private Application app;
    private LocationManager locMgr;
    private ServiceController<MotGeoFenceSvc> controller;
    private IGeoFencer fencer;

    @Before
    public void setUp() {
        // A static reset, run first so that no estimate left by an earlier test shapes this one.
        MotGeoFenceUtil.resetSpeedEstimate();
        ShadowAlarmManager.setAutoSchedule(true);
        app = RuntimeEnvironment.getApplication();
        locMgr = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Every test starts with network on and GPS off. Tests that need GPS call providers again.
        providers(true, false);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent.getStringExtra("fence") + ":"
                        + intent.getBooleanExtra("entering", false));
            }
        }, new IntentFilter(ACTION));
        // Created but never started. onBind with an empty intent hands back the binder, which is
        // then used as a local object.
        controller = Robolectric.buildService(MotGeoFenceSvc.class).create();
        fencer = (IGeoFencer) controller.get().onBind(new Intent());
    }

    private void providers(boolean network, boolean gps) {
        shadowOf(locMgr).setProviderEnabled(NETWORK, network);
        shadowOf(locMgr).setProviderEnabled(GPS, gps);
        // Idled so the service handles the provider change before the test goes on.
        idle();
    }

    private PendingIntent intent(String name) {
        // The name's hash is the request code because PendingIntent matching ignores extras; equal
        // codes would merge two fences into one intent.
        return PendingIntent.getBroadcast(app, name.hashCode(),
                new Intent(ACTION).putExtra("fence", name), 0);
    }

    private GeoFenceParams fence(int uid, double lat, PendingIntent pi) {
        // Only uid and latitude vary. 0.01° of latitude is about 1.1 km, far beyond the 100 m
        // radius, and the fence never expires.
        return new GeoFenceParams(uid, lat, -88.0, 100f, Long.MAX_VALUE, pi);
    }

    private void set(GeoFenceParams... fences) throws Exception {
        for (GeoFenceParams fence : fences) {
            // The return value goes unchecked. A single idle after all fences lets the service
            // open whatever request they need.
            fencer.setGeoFence(listener.asBinder(), fence);
        }
        idle();
    }

    private void idle() {
        for (int i = 0; i < 4; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
        }
    }

    private void advance(int seconds) {
        for (int i = 0; i < seconds; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            idle();
        }
    }

    private void fix(String provider, double lat, float accuracy, Float speed) {
        Location loc = new Location(provider);
        loc.setLatitude(lat);
        loc.setLongitude(-88.0);
        loc.setAccuracy(accuracy);
        // null leaves the fix with no speed at all, while 0f reports a standing device; the wifi
        // test passes 0f.
        if (speed != null) {
            loc.setSpeed(speed);
        }
        loc.setTime(ShadowSystem.currentTimeMillis());
        loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locMgr).simulateLocation(loc);
        idle();
    }

    private boolean requested(String provider) {
        // True while the service holds any update listener on that provider, that is, an open
        // request.
        return !shadowOf(locMgr).getLocationUpdateListeners(provider).isEmpty();
    }

    private long nextAlarmIn() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // Milliseconds from now to the earliest scheduled alarm. At least one alarm must be
        // scheduled, since peekNextScheduledAlarm gives null otherwise.
        return alarms.peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    private void wifi(NetworkInfo.DetailedState state, String bssid) {
        // The NetworkInfo reads as connected only for CONNECTED, and the BSSID extra is null on
        // disconnect.
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state,
                        ConnectivityManager.TYPE_WIFI, 0, true,
                        state == NetworkInfo.DetailedState.CONNECTED))
                .putExtra(WifiManager.EXTRA_BSSID, bssid));
        idle();
    }

    private void satellites(float cn0) {
        GnssStatus.Builder status = new GnssStatus.Builder();
        // Three GPS satellites, all used in fix and all with the same C/N0, so cn0 is both the
        // strongest and the weakest signal.
        for (int svid = 1; svid <= 3; svid++) {
            status.addSatellite(GnssStatus.CONSTELLATION_GPS, svid, cn0, 45f, 90f, true, true, true,
                    false, 0f, false, 0f);
        }
        shadowOf(locMgr).simulateGnssStatus(status.build());
        idle();
    }

    @Test
    public void bindHandsOutGeoFencerThatDropsClearsBeforeAnyFence() throws Exception {
        // Clears on a service with no fences, followed by destroy, must not throw. The only
        // assertion is the binder's type.
        fencer.clearGeoFenceUser(1);
        fencer.clearGeoFenceIntent(null, intent("a"));
        controller.destroy();
        assertTrue(fencer instanceof IGeoFencer.Stub);
    }

    @Test
    public void networkFixInsideFenceSendsEntryThenExit() throws Exception {
        set(fence(1, 42.0, intent("a")));
        assertTrue(requested(NETWORK));
        // At the centre with 20 m accuracy, well inside the 100 m fence, so this is an entry.
        fix(NETWORK, 42.0, 20f, null);
        // Without the modality service, a wake-up alarm asks for the next fix.
        assertEquals(15000, nextAlarmIn());
        // After the 15 s alarm fires, the network request is open again.
        advance(15);
        assertTrue(requested(NETWORK));
        // 0.02° north is about 2.2 km, so this is an exit.
        fix(NETWORK, 42.02, 20f, null);
        assertEquals(List.of("a:true", "a:false"), events);
    }

    @Test
    public void lastLocationUnder5sOldIsUsedWithoutRequest() throws Exception {
        Location last = new Location("fused");
        last.setLatitude(42.0);
        last.setLongitude(-88.0);
        last.setAccuracy(20f);
        // Stamped now and then aged 4 s by advance, under the 5 s limit the test name states.
        last.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locMgr).setLastKnownLocation("fused", last);
        advance(4);
        set(fence(1, 42.0, intent("a")));
        assertEquals(List.of("a:true"), events);
        // The last location decided the entry, so no network request was made.
        assertFalse(requested(NETWORK));
    }

    @Test
    public void clearGeoFenceRemovesOnlyTheFenceWithThoseParameters() throws Exception {
        PendingIntent a = intent("a");
        set(fence(1, 42.0, a), fence(1, 42.0, intent("b")));
        // A new object with the same uid, position and intent as a's fence, so the fence has to be
        // found by its values, not by identity. b's fence, equal apart from its intent, stays.
        fencer.clearGeoFence(null, fence(1, 42.0, a));
        fix(NETWORK, 42.0, 20f, null);
        assertEquals(List.of("b:true"), events);
    }

    @Test
    public void clearGeoFenceIntentAndCancelledIntentDropTheirFences() throws Exception {
        PendingIntent a = intent("a");
        PendingIntent b = intent("b");
        PendingIntent c = intent("c");
        set(fence(1, 42.0, a), fence(2, 42.0, a), fence(1, 42.0, b), fence(1, 42.0, c));
        fencer.clearGeoFenceIntent(null, a);
        c.cancel();
        fix(NETWORK, 42.0, 20f, null);
        assertEquals(List.of("b:true"), events);
        // With c's fence dropped, clearing b's removes the last one and the machine cleans up.
        fencer.clearGeoFenceIntent(null, b);
        idle();
        assertTrue(shadowOf(locMgr).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void clearGeoFenceUserRemovesEveryFenceOfThatUser() throws Exception {
        set(fence(1, 42.0, intent("a")), fence(1, 42.0, intent("b")), fence(2, 42.0, intent("c")));
        fencer.clearGeoFenceUser(1);
        fix(NETWORK, 42.0, 20f, null);
        assertEquals(List.of("c:true"), events);
    }

    @Test
    public void expiredFenceIsRemovedAtNextFixAndListenerTold() throws Exception {
        GeoFenceParams expiring = new GeoFenceParams(1, 42.0, -88.0, 100f,
                SystemClock.elapsedRealtime() + 5000, intent("a"));
        set(expiring, fence(1, 42.0, intent("b")));
        advance(6);
        fix(NETWORK, 42.0, 20f, null);
        // The expired fence is reported once to the listener and sends no entry broadcast.
        assertEquals(List.of(expiring), expired);
        assertEquals(List.of("b:true"), events);
    }

    @Test
    public void gpsFixIsJudgedLikeNetworkFix() throws Exception {
        providers(false, true);
        set(fence(1, 42.0, intent("a")));
        assertTrue(requested(GPS));
        // A 10 m GPS fix at the centre gives an entry, after which the GPS request is released.
        fix(GPS, 42.0, 10f, null);
        assertEquals(List.of("a:true"), events);
        assertFalse(requested(GPS));
    }

    @Test
    public void gpsTimeoutExtendedWhileSatellitesAbove20ThenGpsBlockedFor180s() throws Exception {
        providers(false, true);
        set(fence(1, 42.0, intent("a")));
        // C/N0 25, above 20, keeps GPS on through 10 s. At 20, which is not above the limit, GPS
        // drops within 2 s and stays off for 30 s plus 150 s, 180 s in all, as the two alarm
        // checks show.
        satellites(25f);
        advance(10);
        assertTrue(requested(GPS));
        satellites(20f);
        advance(2);
        assertFalse(requested(GPS));
        assertEquals(30000, nextAlarmIn());
        advance(30);
        assertFalse(requested(GPS));
        assertEquals(150000, nextAlarmIn());
        advance(150);
        assertTrue(requested(GPS));
    }

    @Test
    public void uncertainGpsFixKeepsGpsOnFiveMoreTimes() throws Exception {
        providers(false, true);
        set(fence(1, 42.0, intent("a")));
        for (int i = 0; i < 5; i++) {
            // 250 m accuracy exceeds the 100 m radius, so each fix is undecided. Five such fixes
            // keep GPS on, and the sixth releases it.
            fix(GPS, 42.0, 250f, null);
            advance(1);
            assertTrue(requested(GPS));
        }
        fix(GPS, 42.0, 250f, null);
        assertFalse(requested(GPS));
    }

    @Test
    public void lateWifiScanOrCoarseCellFixBringsGpsSooner() throws Exception {
        providers(true, true);
        set(fence(1, 42.0, intent("a")));
        // With both providers on and no network fix within 4 s, the network request is dropped and
        // GPS is asked for.
        advance(4);
        assertFalse(requested(NETWORK));
        assertTrue(requested(GPS));

        // Starts over: clear, let 10 s pass, then set the fence again.
        fencer.clearGeoFenceUser(1);
        advance(10);
        set(fence(1, 42.0, intent("a")));
        // A scan result, then an 800 m network fix 2 s later. 3 s after that fix, the network
        // request gives way to GPS.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        advance(2);
        fix(NETWORK, 42.0, 800f, null);
        advance(2);
        assertTrue(requested(NETWORK));
        advance(1);
        assertFalse(requested(NETWORK));
        assertTrue(requested(GPS));
    }

    @Test
    public void movementReportFromModalityServiceAsksForNewFix() throws Exception {
        ModalityManager modality = new ModalityManager();
        ShadowContextImpl context = Shadow.extract(app.getBaseContext());
        context.setSystemService("modality", modality);
        set(fence(1, 42.01, intent("a")));
        // 1.1 km south of the fence centre, so outside, and afterwards no network request stays
        // open.
        fix(NETWORK, 42.0, 20f, null);
        assertFalse(requested(NETWORK));
        advance(15);
        // The stub sums reports: 900 m alone does not bring a request, but 900 + 100 = 1000 m
        // does.
        modality.reportMovement(900);
        idle();
        assertFalse(requested(NETWORK));
        modality.reportMovement(100);
        idle();
        assertTrue(requested(NETWORK));
    }

    @Test
    public void wifiWaitAsksForFixOnItsTimeCheckAndLeavesOnDisconnect() throws Exception {
        set(fence(1, 42.02, intent("a")));
        // Connected to wifi with a BSSID, the device reports speed 0 at a spot 2.2 km from the
        // fence.
        wifi(NetworkInfo.DetailedState.CONNECTED, "00:11:22:33:44:55");
        fix(NETWORK, 42.0, 20f, 0f);
        // Four more fixes 3 s apart, then 61 s pass before a second fence is set.
        for (int i = 0; i < 4; i++) {
            advance(3);
            fix(NETWORK, 42.0, 20f, 0f);
        }
        advance(61);
        set(fence(1, 42.03, intent("b")));
        fix(NETWORK, 42.0, 20f, 0f);
        // With wifi connected and no movement, the next fix is 300 s away. Disconnecting brings it
        // to 60 s.
        assertEquals(300000, nextAlarmIn());
        advance(300);
        assertTrue(requested(NETWORK));
        wifi(NetworkInfo.DetailedState.DISCONNECTED, null);
        assertEquals(60000, nextAlarmIn());
    }

    @Test
    public void providerEnabledStartsRequestAndDisablingPendingOneMovesToOther() throws Exception {
        // With both providers off nothing is requested, and enabling network then opens a request.
        providers(false, false);
        set(fence(1, 42.0, intent("a")));
        assertFalse(requested(NETWORK));
        providers(true, false);
        assertTrue(requested(NETWORK));
        // GPS coming on while a network request is open adds no GPS request.
        providers(true, true);
        assertFalse(requested(GPS));
        // Network is switched off with its request pending, and within 10 s GPS is asked for
        // instead.
        providers(false, true);
        advance(10);
        assertTrue(requested(GPS));
    }

    @Test
    public void dataBackStartsRequest() throws Exception {
        ConnectivityManager connMgr =
                (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same NetworkInfo can be restored after data is shown as gone.
        NetworkInfo data = connMgr.getActiveNetworkInfo();
        shadowOf(connMgr).setActiveNetworkInfo(null);
        set(fence(1, 42.0, intent("a")));
        assertFalse(requested(NETWORK));
        shadowOf(connMgr).setActiveNetworkInfo(data);
        // Restored, then announced by CONNECTIVITY_ACTION, after which a network request opens.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertTrue(requested(NETWORK));
    }

    @Test
    public void onDestroyRemovesReceiversListenersAndAlarms() throws Exception {
        // Builds up a busy state: an outside fix, 15 s, a second fence and 4 s, leaving a GPS
        // request open.
        providers(true, true);
        set(fence(1, 42.01, intent("a")));
        fix(NETWORK, 42.0, 20f, null);
        advance(15);
        set(fence(1, 42.02, intent("b")));
        advance(4);
        assertTrue(requested(GPS));
        // Counted just before destroy, so it covers the test's receiver and the service's; destroy
        // must remove exactly one.
        int ownReceivers = shadowOf(app).getRegisteredReceivers().size();
        controller.destroy();
        assertEquals(ownReceivers - 1, shadowOf(app).getRegisteredReceivers().size());
        assertTrue(shadowOf(locMgr).getLocationUpdateListeners().isEmpty());
        assertTrue(shadowOf(locMgr).getGpsStatusListeners().isEmpty());
        assertTrue(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().isEmpty());
    }
}
