/*
 * Stand-in for the platform's android.location.IGeoFencer binder interface, which no registry
 * serves: the calls an app makes on the geofence service, and the Stub the service implements.
 */
package android.location;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IGeoFencer extends IInterface {
    boolean setGeoFence(IBinder caller, GeoFenceParams gfence) throws RemoteException;

    void clearGeoFence(IBinder caller, GeoFenceParams gfence) throws RemoteException;

    void clearGeoFenceIntent(IBinder caller, PendingIntent pi) throws RemoteException;

    void clearGeoFenceUser(int id) throws RemoteException;

    /**
     * This Stub has no onTransact, so only direct calls work; an AIDL stub also serves binder
     * transactions.
     */
    abstract class Stub extends Binder implements IGeoFencer {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
