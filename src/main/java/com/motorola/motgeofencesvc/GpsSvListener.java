/*
 * On each satellite status event, counts the satellites whose signal-to-noise ratio is above a
 * fixed threshold. It sends that count to the shared geofence state machine as an
 * EVENT_GPS_SAT_USABLE message.
 */
package com.motorola.motgeofencesvc;

import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.LocationManager;
import android.os.Message;

import java.util.Iterator;

public class GpsSvListener implements GpsStatus.Listener
{
  private LocationManager         mLocManager = null;
  /**
   * The comparison is strict, so a satellite with an SNR of exactly 20 is not counted as usable.
   */
  private int                     cnoThresh = 20;
  private SvInfo                  svI = null;
  private MotGeoFenceStateMachine sMach = null;

  private class SvInfo
  {
    float[] mSnrs = null;

    SvInfo(int maxSV)
    {
      mSnrs = new float[maxSV];
    }
  }

  GpsSvListener(MotGeoFenceStateMachine sm)
  {
    mLocManager = sm.mLocMgr;
    sMach = sm;
  }

  public void onGpsStatusChanged(int event)
  {
    if (event == GpsStatus.GPS_EVENT_SATELLITE_STATUS)
    {
      GpsStatus status = mLocManager.getGpsStatus(null);
      updateSatelliteStatus(status);
    }
  }

  private void updateSatelliteStatus(GpsStatus status)
  {
    Iterator<GpsSatellite> satellites = status.getSatellites().iterator();
    int svCount = 0, usable = 0;

    // The array is sized once, from the first status's maximum satellite count, and reused on
    // every later event.
    if (svI == null)
      svI = new SvInfo(status.getMaxSatellites());
 
    while (satellites.hasNext())
    {
      GpsSatellite satellite = satellites.next();
      svI.mSnrs[svCount] = satellite.getSnr();
      if (svI.mSnrs[svCount] > cnoThresh)
      {
        usable++;
      }
      svCount++;
    }
    // Report the number of satellites above the SNR threshold
    Message msg = new Message();
    msg.what = MotGeoFenceStateMachine.EVENT_GPS_SAT_USABLE;
    // arg1 carries only the usable count; the stored SNR values are not sent.
    msg.arg1 = usable;


    sMach.sendMessageWl(msg);
  }
}
