/*
 * Stand-in for the device's GNSS satellite status behind the GpsStatus API. Robolectric refuses
 * that API above SDK 30, while the device serves it to an app that targets 30 or lower. This
 * shadow keeps the GpsStatus listeners, answers getGpsStatus from the last satellite status the
 * host reports with simulateGnssStatus, and tells the listeners of each report.
 */
package host;

import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
    private final CopyOnWriteArraySet<GpsStatus.Listener> gpsStatusListeners =
            new CopyOnWriteArraySet<>();
    private volatile GnssStatus lastGnssStatus;

    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.add(listener);
        return true;
    }

    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        gpsStatusListeners.remove(listener);
    }

    @Override
    public List<GpsStatus.Listener> getGpsStatusListeners() {
        return new ArrayList<>(gpsStatusListeners);
    }

    @Implementation
    protected GpsStatus getGpsStatus(GpsStatus status) {
        GnssStatus gnssStatus = lastGnssStatus;
        // Unlike LocationManager, which fills a non-null status passed in, this returns a new
        // GpsStatus with time to first fix 0, or the argument unchanged before any report.
        return gnssStatus == null ? status : GpsStatus.create(gnssStatus, 0);
    }

    @Override
    public void simulateGnssStatus(GnssStatus status) {
        super.simulateGnssStatus(status);
        lastGnssStatus = status;
        for (GpsStatus.Listener listener : gpsStatusListeners) {
            listener.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }
    }
}
