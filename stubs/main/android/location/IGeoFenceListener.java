/*
 * Stand-in for the platform's android.location.IGeoFenceListener binder interface, which no
 * registry serves: how the geofence service tells an app that one of its geofences expired.
 */
package android.location;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGeoFenceListener extends IInterface {
    String DESCRIPTOR = "android.location.IGeoFenceListener";

    void geoFenceExpired(GeoFenceParams geofence) throws RemoteException;

    abstract class Stub extends Binder implements IGeoFenceListener {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** Hands back the listener behind an app's binder. */
        public static IGeoFenceListener asInterface(IBinder obj) {
            // A remote binder gives null here, whereas AIDL-generated asInterface wraps it in a
            // proxy.
            return obj == null ? null : (IGeoFenceListener) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
