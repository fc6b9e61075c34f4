/*
 * Stand-in for the platform's android.location.GeoFenceParams, which no registry serves: one
 * circular geofence of an app, with the members MotGeoFenceSvc reads.
 */
package android.location;

import android.app.PendingIntent;

public class GeoFenceParams {
    public final int mUid;
    public final double mLatitude;
    public final double mLongitude;
    public final float mRadius;
    /** The SystemClock.elapsedRealtime() instant at which the geofence expires. */
    public final long mExpiration;
    private final PendingIntent mIntent;

    public GeoFenceParams(int uid, double latitude, double longitude, float radius,
            long expiration, PendingIntent intent) {
        mUid = uid;
        mLatitude = latitude;
        mLongitude = longitude;
        mRadius = radius;
        mExpiration = expiration;
        mIntent = intent;
    }

    public PendingIntent getIntent() {
        return mIntent;
    }

    @Override
    public String toString() {
        return "GeoFenceParams: uid=" + mUid + " lat=" + mLatitude + " lon=" + mLongitude
                + " radius=" + mRadius + " expiration=" + mExpiration + " intent=" + mIntent;
    }
}
