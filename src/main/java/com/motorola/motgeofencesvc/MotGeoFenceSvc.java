/*
 * A bound service whose binder turns each geofence request into a message for one shared
 * MotGeoFenceStateMachine. The first setGeoFence creates that machine lazily and binds it to the
 * first caller's listener. Clear requests that arrive before any fence is set are dropped.
 * onDestroy lets the machine clean up if it was ever created.
 */
package com.motorola.motgeofencesvc;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.GeoFenceParams;
import android.location.IGeoFenceListener;
import android.location.IGeoFencer;
import android.os.IBinder;
import android.os.RemoteException;

/**
 *
 * MotGeoFenceSvc - Contains Mot Geo Fence Implementation 
 *
 * @hide
 */

public class MotGeoFenceSvc extends Service
{
  private IGeoFenceListener                mGeoFenceListener = null;
  private MotGeoFenceStateMachine mMotGeoFenceSm;

  /**
   * Handlers for requests to the geofence service.
   */
  private final IGeoFencer.Stub mBinder = new IGeoFencer.Stub()
  {
    public synchronized boolean setGeoFence(IBinder caller, GeoFenceParams gfence)
    {
      // Only the first caller's listener is kept, and later callers' binders are ignored.
      if (mGeoFenceListener == null)
      { 
         mGeoFenceListener = IGeoFenceListener.Stub.asInterface(caller);
         mMotGeoFenceSm = new MotGeoFenceStateMachine(mContext, mGeoFenceListener);
      }
      mMotGeoFenceSm.sendMessageWl(MotGeoFenceStateMachine.EVENT_ADD_GEOFENCE, gfence);
      // This always returns true because the add is only queued, so its outcome is not known here.
      return(true);
    }
 
    public void clearGeoFence(IBinder caller, GeoFenceParams gfence)
    {
      if (mMotGeoFenceSm != null)
         mMotGeoFenceSm.sendMessageWl(
             MotGeoFenceStateMachine.EVENT_REMOVE_GEOFENCE_BY_GEOFENCE, gfence);
    }

    public void clearGeoFenceIntent(IBinder caller, PendingIntent pi)
    {
      if (mMotGeoFenceSm != null)
         mMotGeoFenceSm.sendMessageWl(MotGeoFenceStateMachine.EVENT_REMOVE_GEOFENCE_BY_INTENT, pi);
    }

    public void clearGeoFenceUser(int id)
    {
      if (mMotGeoFenceSm != null)
         mMotGeoFenceSm.sendMessageWl(mMotGeoFenceSm.obtainMessage(
             MotGeoFenceStateMachine.EVENT_REMOVE_GEOFENCE_BY_UID, id, 0));
    }
  };

  /**
   * This is initialized after mBinder in declaration order. The stub reads it only when a binder
   * call runs, and by then it is set.
   */
  private final Context mContext = this;


  public void onCreate()
  {
    super.onCreate();
  }


  public void onDestroy()
  {
    super.onDestroy();
    // This is null when no fence was ever set.
    if (mMotGeoFenceSm != null)
      mMotGeoFenceSm.cleanUp();
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    return mBinder;
  }
}
