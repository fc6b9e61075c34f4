/*
 * Calls MotGeoFenceUtil.getInOutStatus directly on hand-built fixes against one fixed 100 m fence,
 * with no service or loopers involved. Each case places a fix a given distance due north of the
 * fence centre, with a given accuracy, and checks the status and confidence returned.
 */
package com.motorola.motgeofencesvc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.location.GeoFenceParams;
import android.location.Location;

import com.motorola.motgeofencesvc.MotGeoFenceStateMachine.IOStatus;
import com.motorola.motgeofencesvc.MotGeoFenceStateMachine.IOStatusRet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** getInOutStatus's rules where the accuracy circle and the fence overlap. */
@RunWith(RobolectricTestRunner.class)
public class MotGeoFenceUtilTest {
    private static final GeoFenceParams FENCE =
            new GeoFenceParams(1, 42.0, -88.0, 100f, Long.MAX_VALUE, null);

    /**
     * Metres become degrees at 111195 m per degree of latitude, so 210 m is about 0.00189°. The
     * provider name also feeds the rules.
     */
    private static IOStatusRet status(String provider, float metersNorth, float accuracy) {
        Location loc = new Location(provider);
        loc.setLatitude(42.0 + metersNorth / 111195.0);
        loc.setLongitude(-88.0);
        loc.setAccuracy(accuracy);
        return MotGeoFenceUtil.getInOutStatus(loc, FENCE);
    }

    @Test
    public void overlapDecidesByShareOfAccuracyCircle() {
        // The accuracy circle holds the whole fence: 100² / 150² = 0.44 is undecided.
        IOStatusRet contained = status("gps", 0f, 150f);
        assertEquals(IOStatus.UNKNOWN, contained.status);
        assertEquals(0.444f, contained.confidence, 0.001f);
        // Mostly inside the fence.
        assertEquals(IOStatus.INSIDE, status("gps", 60f, 50f).status);
        // An outside network fix of 100 m is judged with 150 m, which overlaps the fence.
        IOStatusRet network = status("network", 210f, 100f);
        assertEquals(IOStatus.OUTSIDE, network.status);
        assertTrue(network.confidence < 1f);
        // Judged with its own 100 m, the gps fix lies 210 m off, beyond 100 + 100, so the circles
        // miss and confidence is exactly 1.
        assertEquals(1f, status("gps", 210f, 100f).confidence, 0f);
    }
}
