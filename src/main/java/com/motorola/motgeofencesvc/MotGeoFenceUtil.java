/*
 * Static helpers that classify a location against a circular geofence, measure great-circle
 * distance and keep a smoothed running speed. The speed state (lastLoc, aveSpeed, lowSpeedTs) is
 * shared by plausiblePosition, runningSpeedEstimate and lowSpeedCond. runningSpeedEstimate is the
 * only method that stores lastLoc, so the other two see nothing until it has been fed locations.
 * resetSpeedEstimate restores the starting speed values.
 */
package com.motorola.motgeofencesvc;

import android.location.GeoFenceParams;
import android.location.Location;
import android.os.SystemClock;
import android.util.Log;

public class MotGeoFenceUtil
{
  static private Location  lastLoc = null;
  /**
   * The estimate is kept in meters per second and starts at 32; getSpeedEstimate converts it to
   * mph.
   */
  static private float     aveSpeed = (float)32.0; // m/s
                               
  /**
   * A value of -1 means not low; otherwise it holds the elapsedRealtime when aveSpeed first fell
   * to 4 m/s or below.
   */
  static private long      lowSpeedTs = -1;


  public static MotGeoFenceStateMachine.IOStatusRet getInOutStatus(Location loc, GeoFenceParams gf)
  {
    Location gfLoc = new Location("");
    gfLoc.setLatitude(gf.mLatitude);
    gfLoc.setLongitude(gf.mLongitude);
    MotGeoFenceStateMachine.IOStatusRet ioRet = new MotGeoFenceStateMachine.IOStatusRet();

    // The distance from the fence center to the fix, in meters.
    float dist = Math.abs(calcDist(gfLoc, loc));
    float radius = gf.mRadius;
    float accrcy = loc.getAccuracy();
    double area = 0;
    ioRet.status = MotGeoFenceStateMachine.IOStatus.UNKNOWN;
    ioRet.confidence = (float)0.0;

    // Network fixes judged outside, with accuracy in (20, 500], get their accuracy raised to at
    // least 150 m before the outside test is repeated. For example, dist 200, radius 100 and
    // accuracy 50 become 200-100-150 = -50, so the fix falls through to the overlap cases.
    if( dist-radius-accrcy >= 0 &&
        loc.getProvider().equals("network") &&
        accrcy > 20 && !(accrcy > 500) )
      accrcy = Math.max((float)150.0,accrcy);

    if (dist-radius-accrcy >= 0)
    {
      ioRet.status = MotGeoFenceStateMachine.IOStatus.OUTSIDE;
      ioRet.confidence = (float)1.0;
    }
    else if (accrcy > 2*radius)
    {
      // An accuracy circle wider than twice the fence radius is too coarse to decide, so area
      // stays 0 and the confidence stays 0.
      ioRet.status = MotGeoFenceStateMachine.IOStatus.UNKNOWN;
    }
    else if (radius >= dist + accrcy)
    {
      // The whole accuracy circle lies inside the fence.
      ioRet.status = MotGeoFenceStateMachine.IOStatus.INSIDE;
      ioRet.confidence = (float)1.0;
    } 
    else if (accrcy >= dist + radius)
    {
      // The fence lies inside the accuracy circle, so the overlap is the whole fence area.
      area = Math.PI * radius * radius;
    } 
    else
    {

      /* Area of intersection of the fence circle and the accuracy circle */
      area = radius * radius *
            Math.acos((dist * dist + radius * radius - accrcy * accrcy) /
              (2 * dist * radius)) +
            accrcy * accrcy *
            Math.acos((dist * dist + accrcy * accrcy - radius * radius) /
              (2 * dist * accrcy)) -
            0.5 * Math.sqrt((-dist + radius + accrcy) *
                            (dist + radius - accrcy) *
                            (dist - radius + accrcy) *
                            (dist + radius + accrcy));
    }

    if (area > 0)
    {
      // Confidence is the share of the accuracy circle that lies in the fence. For example, a
      // radius-100 fence inside a 200 m accuracy circle gives 0.25, which is below 0.33, so the
      // result is OUTSIDE with confidence 0.75.
      ioRet.confidence = (float)(area/(Math.PI * accrcy * accrcy));
      if (ioRet.confidence > 0.67)
      {
        ioRet.status = MotGeoFenceStateMachine.IOStatus.INSIDE;
      }
      else if (ioRet.confidence < 0.33)
      {
        ioRet.status = MotGeoFenceStateMachine.IOStatus.OUTSIDE;
        ioRet.confidence = 1 - ioRet.confidence;
      }
      else
      {
        ioRet.status = MotGeoFenceStateMachine.IOStatus.UNKNOWN;
      }
    }

    if (Log.isLoggable("MotGeoFenceSvc", Log.DEBUG))
          Log.d("MotGeoFenceSvc", "status = " + ioRet.status.toString());
    return(ioRet);
  }

  public static float calcDist(Location loc1, Location loc2)
  {
    double lon1 = loc1.getLongitude();
    double lat1 = loc1.getLatitude();
    double lon2 = loc2.getLongitude();
    double lat2 = loc2.getLatitude();

    // Haversine formula with a mean Earth radius of 6371 km; the result is returned in meters.
    double R = 6371; // km
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
               Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
               Math.sin(dLon / 2) * Math.sin(dLon / 2);
    double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    float d = (float) (R * c * 1000); // convert to m
    return (d);
  }

  protected static  boolean plausiblePosition(Location loc)
  {
    boolean ret = true;

    long now = SystemClock.elapsedRealtime();
    // With no stored location, every position is accepted.
    if (lastLoc != null)
    {
      // lastLoc's time is the elapsedRealtime stamped by runningSpeedEstimate, so the rate is the
      // distance less the fix's altitude over the elapsed seconds. For example, 1000 m in 20 s
      // with altitude 0 gives 50, which is above 40, so the fix is rejected.
      float dist = calcDist(lastLoc, loc);
      // Reject positions implying movement faster than 40 meters / sec
      if (loc.getAltitude() > dist)
          ret = true;
      else if (40.0 < ((dist - loc.getAltitude()) /((now - lastLoc.getTime()) / 1000.0)))
          ret = false;
    }
    return (ret); 
  }

  protected static void resetSpeedEstimate()
  {
    // After a reset, a fresh drop to 4 m/s must be seen before low speed can be reported again.
    aveSpeed = (float)32.0;
    lowSpeedTs = -1;
  }

  // Speed estimate in mph
  protected static float getSpeedEstimate() { return(aveSpeed * (float)2.237); }

  protected static boolean lowSpeedCond()
  {
    boolean lowSpeed = false;

    if (lowSpeedTs > 0) // set once the speed estimate drops to 4.0 or below
    {
      long duration = SystemClock.elapsedRealtime() - lowSpeedTs;
      // Low speed is reported only after the estimate has stayed at or below 4 m/s for more than
      // 60 s.
      if (duration > 60000)
         lowSpeed = true;
      if (Log.isLoggable("MotGeoFenceSvc", Log.DEBUG))
            Log.d("MotGeoFenceSvc", "Low Speed: " + lowSpeed + " time sec " + (duration/1000));
    }
    else if (Log.isLoggable("MotGeoFenceSvc", Log.DEBUG))
          Log.d("MotGeoFenceSvc", "Low Speed: " + lowSpeed);
    return (lowSpeed);
  }

  protected static float runningSpeedEstimate(Location loc, boolean passive)
  {
    long now = SystemClock.elapsedRealtime();
    float spd = -1;
   
    // The reported speed is used directly, and the stored copy's time is replaced by the current
    // elapsedRealtime.
    if (loc.hasSpeed())
    {
       spd = loc.getSpeed();
       lastLoc = new Location(loc);
       lastLoc.setTime(now);
    }
    else if (loc.hasAccuracy() && loc.getAccuracy() < 500)
    {
       if (lastLoc != null)
       {
          float dist = calcDist(loc, lastLoc);
          // Elapsed time is truncated to whole seconds. Fixes less than a second apart give no
          // speed sample, but lastLoc is still replaced.
          long deltaSec = (now - lastLoc.getTime()) / 1000;
          if (deltaSec > 0)
          {
             spd = dist / deltaSec;
             // The derived speed is capped at 32 m/s.
             spd = Math.min((float)32.0, spd);
          }
       }
       lastLoc = new Location(loc);
       lastLoc.setTime(now);
    }
    else if (!passive)
    {
       // not much information, let's reset the estimate
      resetSpeedEstimate();
      // Feeding the reset value back keeps aveSpeed at 32 and clears lowSpeedTs. A passive fix in
      // this case instead leaves spd at -1 and changes nothing.
      spd = aveSpeed;
    }

    if (spd >= 0)
    {
       // exponential moving average of the speed
       float tmpSpeed = aveSpeed;
       // Each sample is weighted 0.4. For example, an average of 5 with a sample of 2 gives
       // 0.8+3.0 = 3.8, which crosses 4 and stamps lowSpeedTs.
       aveSpeed = (float)0.4 * spd + (float)0.6 * aveSpeed;
       // The timestamp is set only when the average crosses down, so staying low keeps the first
       // crossing time, and rising above 4 clears it.
       if (tmpSpeed > 4.0 && aveSpeed <= 4.0)
         lowSpeedTs = now;
       else if (aveSpeed > 4.0)
         lowSpeedTs = -1;
   }
   return(aveSpeed);
 }
}
