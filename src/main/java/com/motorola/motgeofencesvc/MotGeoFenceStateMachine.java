/*
 * Runs geofence monitoring as a hierarchical state machine that decides when a location fix is
 * worth its power cost and when to wait for device movement or wifi changes instead. Location
 * callbacks, broadcasts and movement callbacks arrive on other threads and become messages through
 * sendMessageWl, which takes a wakelock that the handling state releases when it finishes.
 * MonitorLocationState requests network and GPS fixes, tests every geofence and fires its
 * PendingIntent on entry or exit. It then moves to MonitorMovementState, which waits on a distance
 * threshold, or to MonitorWifiState, which waits on a time threshold while associated with an
 * access point. The choice depends on the smallest distance to any fence edge. Removing the last
 * geofence unregisters everything and returns to IdleState, and DefaultState handles every message
 * a child state declines.
 */
package com.motorola.motgeofencesvc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.GeoFenceParams;
import android.location.IGeoFenceListener;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.util.State;
import com.android.internal.util.StateMachine;
import com.motorola.slpc.ModalityManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class MotGeoFenceStateMachine extends StateMachine {
    /**
     * True on every build type other than "user". It gates the log lines that print full locations
     * and geofence contents.
     */
    private static final boolean BLD_TYPE_DBG = !Build.TYPE.equals("user");
    private static final String TAG = "MotGeoFenceSvc";

    /**
     * Message.what codes. The add, remove and satellite codes are package-visible so other classes
     * in the package can post them. The private ones are posted only from inside this class,
     * directly or through its listeners and receiver.
     */
    static final int EVENT_ADD_GEOFENCE = 1;
    static final int EVENT_REMOVE_GEOFENCE_BY_GEOFENCE = 2;
    static final int EVENT_REMOVE_GEOFENCE_BY_INTENT = 3;
    static final int EVENT_REMOVE_GEOFENCE_BY_UID = 4;
    private static final int EVENT_LOCATION_CHANGED = 5;
    private static final int EVENT_PASSIVE_LOC_RECEIVED = 6;
    private static final int EVENT_DEFINITE_BSSID = 7;
    private static final int EVENT_ACCUM_MOVEMENT = 8;
    private static final int EVENT_NW_PROVIDER_TIMEOUT = 9;
    private static final int EVENT_GPS_PROVIDER_TIMEOUT = 10;
    private static final int EVENT_INITIATE_LOCATION_REQ = 11;
    private static final int EVENT_PROVIDER_ENABLED = 12;
    private static final int EVENT_PROVIDER_DISABLED = 13;
    static final int EVENT_GPS_SAT_USABLE = 14;
    private static final int EVENT_SCAN_RESULT = 15;
    private static final int EVENT_WIFI_LOC_REQ_TIMEOUT = 16;
    private static final int EVENT_CONNECTIVITY_ACTION = 17;

    private final Context mContext;
    private TextToSpeech mTTS = null;
    /**
     * Added to LocationManager as a GPS status listener when reqGpsLocation starts a request, and
     * removed again in stopActiveLocationReqs.
     */
    private GpsSvListener mGpsSvListener = null;

    /**
     * The constructor makes the other four states children of DefaultState. Any message a child
     * returns false for falls through to it.
     */
    private State mDefaultState = new DefaultState();
    private State mIdleState = new IdleState();
    private State mMonitorWifiState = new MonitorWifiState();
    private State mMonitorMovementState = new MonitorMovementState();
    private State mMonitorLocationState = new MonitorLocationState();

    /**
     * Most recent fix that passed filterLocation. Every geofence add or remove resets it to null,
     * so the next fix is not filtered against one judged under the old set of fences.
     */
    private Location mLastKnownLoc = null;
    /**
     * Smallest distance in metres from the last processed fix to any geofence edge, after
     * subtracting the fix accuracy. It is Float.MAX_VALUE until calcMinDistance first runs.
     * Repeated 150 m deductions in MonitorWifiState can push it below zero.
     */
    private float mMinDistance = Float.MAX_VALUE;
    /**
     * BSSID of the associated access point. The receiver sets it on connection or roam and clears
     * it on disconnection. It is the key into mMinDistTable.
     */
    private String mLastBssid = null;
    private boolean mWiFiConnected = false;
    private boolean mDataConnected = false;
    /**
     * These flags are set while an active GPS or network request is outstanding. The active
     * listener uses them to tell real answers to our request from buffered fixes, and timeout
     * handlers ignore late timeouts when they are false.
     */
    private boolean mPendingGpsLoc = false;
    private boolean mPendingNwLoc = false;
    /**
     * True while the delay alarm is armed. The alarm broadcast is ignored once this has been
     * cleared.
     */
    private boolean mPendingLocReqDelay = false;
    private boolean mGpsProviderEnabled = false;
    private boolean mNwProviderEnabled = false;
    private boolean mMoveRegistered = false;
    /**
     * Elapsed-realtime ms of the last network or GPS request. Starting at Long.MIN_VALUE lets the
     * first getCurrentLocation pass its ten-second rate limit, because MIN_VALUE + 10000 is still
     * below any clock reading.
     */
    private long mLastReqTime = Long.MIN_VALUE;
    private NetworkInfo mWifiInfo = null;
    /**
     * Latest usable-satellite count carried in arg1 of EVENT_GPS_SAT_USABLE. DefaultState stores
     * it and the GPS timeout handler consumes it.
     */
    private int mLastUsableSvCnt = 0;
    /**
     * Elapsed-realtime ms of the last GPS attempt that timed out with no fix. Zero means no
     * penalty; otherwise reqGpsLocation refuses GPS for 180 s after this time.
     */
    private long mGpsFailTime = 0;
    /**
     * Count of 2 s GPS extensions granted by extendGpsCheck since the last reqGpsLocation, capped
     * at five.
     */
    private int mGpsExtendFixCnt = 0;
    private boolean mIsTTSAvail = false;
    private float lastSpokenMinD = Float.MAX_VALUE;
    private long nextSpeakMinD = 0;
    private String currentStateName;

    private boolean mDebugNotifEnabled = false;
    private boolean mDebugSpeechEnabled = false;

    /**
     * Active geofences. The add, remove and expiry paths lock on this set while changing it.
     */
    private HashSet<GeoFenceParams> mGeoFences = new HashSet<GeoFenceParams>();

    /* Wifi MinDistance history table when associated with access-point */
    private HashMap<String,Float> mMinDistTable = new HashMap<String,Float>();
    /* Tracking which geofences we are inside w/ certainty */
    private HashSet<GeoFenceParams> mGeofencesEntered =
        new HashSet<GeoFenceParams>();
    /**
     * Per-geofence adjusted distance from the last calcMinDistance pass, cleared and refilled on
     * each pass.
     */
    private HashMap<GeoFenceParams,Float> mGeoFenceDistTable =
        new HashMap<GeoFenceParams,Float>();
    /**
     * Per-geofence confidence from the last checkGeoFences pass, cleared and refilled on each
     * pass.
     */
    private HashMap<GeoFenceParams,Float> mConfidenceTable =
        new HashMap<GeoFenceParams,Float>();
    /**
     * PendingIntents whose send failed with CanceledException during a checkGeoFences pass. Their
     * fences are removed after the pass, then the set is emptied.
     */
    private HashSet<PendingIntent> mDeadGeofenceIntents =
        new HashSet<PendingIntent>();
    
    protected final LocationManager mLocMgr;
    private final ModalityManager mModalityMgr;
    private final WifiManager mWifiMgr;
    private final PowerManager mPowerMgr;
    /**
     * Held from the start of a network or GPS request until stopActiveLocationReqs. It is
     * reference counted by default, but acquire and release are both guarded by isHeld, so it is
     * held at most once.
     */
    private final PowerManager.WakeLock mReqWakelock;
    /**
     * Taken by sendMessageWl and by the timeout handlers, and released at the end of each state's
     * processMessage. The constructor makes it non-counted, so one release drops it no matter how
     * many messages acquired it.
     */
    private final PowerManager.WakeLock mHdlWakelock;
    private final AlarmManager mAlarmMgr;
    private final ConnectivityManager mConnMgr;
    private final TelephonyManager mTelMgr;
    /**
     * Broadcast fired by the alarm that delayLocReq sets. The receiver registered for the first
     * geofence listens for its action and turns it into EVENT_INITIATE_LOCATION_REQ.
     */
    private final PendingIntent mLocReqDelayIntent;

    /**
     * Remote callback told when a geofence expires. It may be null, which removeExpiredGeoFences
     * checks before calling it.
     */
    private final IGeoFenceListener mGeoFenceListener;

    /**
     * Fires once per registration. The listener removes itself before posting
     * EVENT_ACCUM_MOVEMENT, so each new threshold needs another registerMovementThreshold call.
     */
    ModalityManager.AccumulatedMovementListener mAccMvmtListener =
        new ModalityManager.AccumulatedMovementListener() {
        @Override
        public void onAccumulatedMovement() {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onAccumulatedMovement");
            }
            mModalityMgr.removeAccumulatedMovementListener(mAccMvmtListener);
            sendMessageWl(EVENT_ACCUM_MOVEMENT, null);
        }
    };

    /**
     * Receives the fixes for active network and GPS requests plus provider enable and disable
     * callbacks, and turns each into a state-machine message.
     */
    LocationListener mLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            // Runs first, so both filtering and the stored last fix see the widened cell accuracy,
            // with the raw accuracy copied into altitude.
            bumpCellUnc(location);

            if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "onLocationChanged Active, " +
                        location.toString());
            }

            // A rejected fix is replaced by the stored last fix instead of being dropped, so a
            // pending request still gets an answer. filterLocation rejects only when mLastKnownLoc
            // is non-null, so the replacement is never null.
            if (filterLocation(location)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG,
                        "Current Location discarded. Revert to last known loc.");
                }
                location = mLastKnownLoc;
            }
            else {
                mLastKnownLoc = location;
                // The second argument is false here and true in the passive listener.
                MotGeoFenceUtil.runningSpeedEstimate(mLastKnownLoc, false);
            }
                
            // A fix is treated as the answer only when it comes from a provider we are waiting on.
            // For example, a network fix that arrives while only GPS is pending is posted as
            // passive, and MonitorLocationState then uses it only if every fence gets a certain
            // in/out result.
            if ((mPendingGpsLoc && location.getProvider().equals(
                        LocationManager.GPS_PROVIDER)) ||
                (mPendingNwLoc && location.getProvider().equals(
                        LocationManager.NETWORK_PROVIDER)))
            {
                sendMessageWl(EVENT_LOCATION_CHANGED, location);
            }
            else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG,
                            "Buffered location response - treat as a passive location");
                }
                sendMessageWl(EVENT_PASSIVE_LOC_RECEIVED, location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG,
                        provider + " status changed to " + status);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, provider + " enabled");
            }
            sendMessageWl(EVENT_PROVIDER_ENABLED, provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, provider + " disabled");
            }
            sendMessageWl(EVENT_PROVIDER_DISABLED, provider);
        }
    };

    /**
     * Registered by addGeoFence when the first fence is added and removed in cleanUp. It sees
     * fixes produced for any app without starting a request of its own.
     */
    LocationListener mPassiveLocListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            bumpCellUnc(location);

            // Rejected passive fixes are dropped outright, unlike the active listener, which
            // substitutes the last fix.
            if (filterLocation(location)) {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG,
                        "onLocationChanged Passive, location discarded.");
                }
                return;
            }

            if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG,
                        "onLocationChanged Passive, " + location.toString());
            }

            mLastKnownLoc = location;
            MotGeoFenceUtil.runningSpeedEstimate(mLastKnownLoc, true);

            sendMessageWl(EVENT_PASSIVE_LOC_RECEIVED, location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    TextToSpeech.OnInitListener mTTSListener = new TextToSpeech.OnInitListener() {
        public void onInit(int status) {
            mIsTTSAvail = true;
        }
    };

    /**
     * Updates shared flags directly on the receiver's thread and forwards work to the state
     * machine as messages.
     */
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.motorola.motgeofencesvc.ALARM_LOC_REQ_DELAY")) {
                // Every path that cancels the alarm also clears this flag, so a broadcast that
                // arrives after the flag is cleared starts no request.
                if (mPendingLocReqDelay) {
                    sendMessageWl(EVENT_INITIATE_LOCATION_REQ, null);
                }
            }
            else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                // Comparing the old and new flags makes only a provider whose state actually
                // changed post an event. For example, turning GPS off while network stays on posts
                // just EVENT_PROVIDER_DISABLED with GPS_PROVIDER.
                boolean tmpGps = mGpsProviderEnabled;
                boolean tmpNw = mNwProviderEnabled;
                mGpsProviderEnabled = mLocMgr.isProviderEnabled(
                        LocationManager.GPS_PROVIDER);
                mNwProviderEnabled = mLocMgr.isProviderEnabled(
                        LocationManager.NETWORK_PROVIDER);
                if (tmpGps != mGpsProviderEnabled) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "GPS Provider status: " +
                                mGpsProviderEnabled);
                    }
                    sendMessageWl(mGpsProviderEnabled ? EVENT_PROVIDER_ENABLED
                            : EVENT_PROVIDER_DISABLED,
                            LocationManager.GPS_PROVIDER);
                }
                if (tmpNw != mNwProviderEnabled) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "NW Loc Provider status: " +
                                mNwProviderEnabled);
                    }
                    sendMessageWl(mNwProviderEnabled ? EVENT_PROVIDER_ENABLED
                            : EVENT_PROVIDER_DISABLED,
                            LocationManager.NETWORK_PROVIDER);
                }
            }
            else if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                int peakRSSI = -150;
                String rssis = "";
                List<ScanResult> results;
                results = mWifiMgr.getScanResults();
                if (results != null) {
                    for (ScanResult r : results) {
                        if (r.level > peakRSSI && r.level < 0) {
                            peakRSSI = r.level;
                        }
                        rssis += r.SSID + ":" + r.level + ",";
                    }
                }
                // The list, possibly null, goes to MonitorLocationState, which uses an empty
                // result to switch a pending network request over to GPS.
                sendMessageWl(EVENT_SCAN_RESULT, results);
            }
            else if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                mWifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                NetworkInfo.DetailedState detailedState = mWifiInfo.getDetailedState();
                // On connection, a BSSID that is already known is kept and not replaced. Roaming
                // broadcasts are what update it while connected.
                if (mWifiInfo.isConnected() && detailedState.equals(NetworkInfo.DetailedState.CONNECTED)) {
                    Bundle bundle = intent.getExtras();
                    String newBssid = bundle.getString(WifiManager.EXTRA_BSSID);
                    mWiFiConnected = true;
                    if (mLastBssid == null) {
                        mLastBssid = newBssid;
                        sendMessageWl(EVENT_DEFINITE_BSSID, null);
                    }
                }
                else if (!mWifiInfo.isConnected() &&
                        (detailedState.equals(NetworkInfo.DetailedState.DISCONNECTED) ||
                         detailedState.equals(NetworkInfo.DetailedState.BLOCKED) ||
                         detailedState.equals(NetworkInfo.DetailedState.FAILED))) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Wifi is dis-connected: " +
                            String.valueOf(mWifiInfo));
                    }
                    if (mLastBssid != null) {
                        mLastBssid = null;
                    }
                    mWiFiConnected = false;
                }
                // Posted after every network-state broadcast, so the current state re-checks the
                // connection flag and the BSSID.
                sendMessageWl(EVENT_DEFINITE_BSSID, null);
            }
            else if (action.equals("com.motorola.net.wifi.WIFI_ROAM")) {
                // A roam to another access point replaces the BSSID without a disconnect, and the
                // current state re-evaluates it.
                Bundle bundle = intent.getExtras();
                String newBssid = bundle.getString(WifiManager.EXTRA_BSSID);
                mLastBssid = newBssid;
                sendMessageWl(EVENT_DEFINITE_BSSID, null);
            }
            else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {

                // Posts only on the change from no data to data, so repeated connectivity
                // broadcasts while connected post nothing. reqNwLocation needs a data connection,
                // which is why the location state retries on this event.
                if (isDataConnectionAvail()) {
                    if (!mDataConnected) {
                        sendMessageWl(EVENT_CONNECTIVITY_ACTION, null);
                    }
                    mDataConnected = true;
                }
                else {
                    mDataConnected = false;
                }
            }
        }
    };

    /**
     * Looks up the system services, builds the state tree with IdleState as the start state, and
     * starts the machine. The modality service may be absent; in that case every movement
     * threshold falls back to a delay alarm.
     */
    public MotGeoFenceStateMachine(Context context, IGeoFenceListener geoFenceListener) {
        super(TAG);

        mContext = context;

        mLocMgr = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        mModalityMgr = (ModalityManager) mContext.getSystemService("modality");
        if (mModalityMgr == null && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Modality service not used");
        }
        mWifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        mPowerMgr = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
        mReqWakelock = mPowerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MotGeoFenceSvcReq");
        mHdlWakelock = mPowerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MotGeoFenceSvcHdl");
        mHdlWakelock.setReferenceCounted(false);
        mAlarmMgr = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        mConnMgr = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mTelMgr = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

        // Request code 0 and no flags. Arming and cancelling always use this same object, so at
        // most one delay alarm is pending.
        mLocReqDelayIntent = PendingIntent.getBroadcast(mContext, 0,
                new Intent("com.motorola.motgeofencesvc.ALARM_LOC_REQ_DELAY"), 0);

        mGeoFenceListener = geoFenceListener;

        mGpsSvListener = new GpsSvListener(this);

        mConfidenceTable.clear();
        mGeoFenceDistTable.clear();
        mGeofencesEntered.clear();
        mGeoFences.clear();
        mMinDistTable.clear();

        // Each working state is a child of DefaultState. DefaultState returns true for every
        // message, so nothing is ever reported as unhandled.
        addState(mDefaultState);
        addState(mIdleState, mDefaultState);
        addState(mMonitorLocationState, mDefaultState);
        addState(mMonitorWifiState, mDefaultState);
        addState(mMonitorMovementState, mDefaultState);

        setInitialState(mIdleState);
        setLogRecSize(100);
        setDbg(false);

        start();
    }

    /**
     * Has no geofences to watch and handles only adds and removes. Any other message goes to
     * DefaultState, which stops a stray location request if a fix or timeout arrives.
     */
    class IdleState extends State {
        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
            case EVENT_ADD_GEOFENCE:
                addGeoFence((GeoFenceParams)message.obj);
                Location lastKnownLoc = mLocMgr.getLastLocation();
                // The transition takes effect after processMessage returns, so the message posted
                // below is handled by MonitorLocationState.
                transitionState(mMonitorLocationState);
                // A last location younger than five seconds is used directly
                if (lastKnownLoc != null && (SystemClock.elapsedRealtimeNanos() -
                        lastKnownLoc.getElapsedRealtimeNanos()) < 5000000000L)
                {
                    // For example, a last fix 3 s old (3,000,000,000 ns, under the 5,000,000,000
                    // limit) is reused as a passive fix and no new request is made.
                    sendMessageWl(EVENT_PASSIVE_LOC_RECEIVED, lastKnownLoc);
                }
                else {
                    getCurrentLocation();
                }
                break;

            case EVENT_REMOVE_GEOFENCE_BY_GEOFENCE:
                removeGeoFence((GeoFenceParams)message.obj);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_INTENT:
                removeGeoFence((PendingIntent)message.obj);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_UID:
                // A removal that leaves no fences calls cleanUp even here. cleanUp tolerates a
                // receiver that was never registered.
                removeGeoFence(message.arg1);
                break;

            default:
                return false;
            }

            // Releases the wakelock taken by sendMessageWl. The default branch returns before this
            // line and leaves the release to DefaultState.
            setDebugNotif(true, true);
            releaseHdlWakelock();
            return true;
        }
    }

    /**
     * The active phase, in which a network or GPS request is outstanding or being made. The
     * outcome of a fix decides whether the machine next waits on movement or on wifi.
     */
    class MonitorLocationState extends State {
        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
            case EVENT_ADD_GEOFENCE:
                addGeoFence((GeoFenceParams)message.obj);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_GEOFENCE:
                removeGeoFence((GeoFenceParams)message.obj);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_INTENT:
                removeGeoFence((PendingIntent)message.obj);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_UID:
                removeGeoFence(message.arg1);
                break;

            case EVENT_PASSIVE_LOC_RECEIVED:
            case EVENT_LOCATION_CHANGED:
                Location location = (Location)message.obj;
                // True when the fix was not ignored during a call and every geofence got a
                // definite inside or outside status.
                boolean certainInOut = checkGeoFences(location);
                // Coarse network fixes over 500 m that MotGeoFenceUtil finds implausible never
                // count as certain. bumpCellUnc has already raised their accuracy to at least 10
                // km.
                if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER) &&
                    location.getAccuracy() > 500.0F) {
                    if (!MotGeoFenceUtil.plausiblePosition(location)) {
                        certainInOut = false;
                        if (Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG, "CellPosition not Plausible");
                        }
                    }
                }

                // An answer to our own request is always processed. A passive fix is used only
                // when it settles every geofence; otherwise the state keeps waiting.
                if (message.what == EVENT_LOCATION_CHANGED
                    || certainInOut) {

                    calcMinDistance(location);
                    // The per-access-point distances are now stale because a fresh fix gave a new
                    // minimum.
                    mMinDistTable.clear();

                    if (location.getProvider().equals(LocationManager.GPS_PROVIDER) &&
                            message.what == EVENT_LOCATION_CHANGED) {
                        // A GPS fix that is uncertain, or fast enough to reach a fence soon, keeps
                        // GPS running for another fix. The break skips the teardown below so the
                        // request stays active.
                        if (extendGpsCheck(location, certainInOut)){
                            break;
                        }
                    }

                    // A certain result or any GPS fix ends the active phase. Requests are stopped
                    // and the delay alarm and every pending timeout are dropped, so none fires
                    // into the next state.
                    if (certainInOut ||
                        location.getProvider().equals(LocationManager.GPS_PROVIDER)) {

                        stopActiveLocationReqs();
                        removeMessages(EVENT_INITIATE_LOCATION_REQ);
                        mAlarmMgr.cancel(mLocReqDelayIntent);
                        mPendingLocReqDelay = false;
                        removeMessages(EVENT_NW_PROVIDER_TIMEOUT);
                        removeMessages(EVENT_GPS_PROVIDER_TIMEOUT);
                        removeMessages(EVENT_WIFI_LOC_REQ_TIMEOUT);

                        // A distance threshold is used unless the device is on a known access
                        // point, more than 150 m from every edge and at low speed. For example, on
                        // wifi at low speed a 400 m minimum goes to MonitorWifiState, while 120 m
                        // goes to MonitorMovementState with a 120 m threshold.
                        if (mLastBssid == null ||
                                mMinDistance <= 150.0F ||
                                !MotGeoFenceUtil.lowSpeedCond()) {
                            registerMovementThreshold(mMinDistance);
                            transitionState(mMonitorMovementState);
                        }
                        else {
                            // Records this distance for the current BSSID, so the wifi and
                            // movement states can restore it when this access point is seen again.
                            mMinDistTable.put(mLastBssid, mMinDistance);
                            transitionState(mMonitorWifiState);
                            // The wifi state uses a time-based check of 37 s with zero distance
                            // and a 300 s hold-off.
                            registerMovementThreshold(37, 300);
                        }
                    }
                    else {
                        // A coarse cell fix while the wifi scan is still pending:
                        // give the network provider a short extra time instead
                        boolean wifiEn = mWifiMgr.isWifiEnabled();
                        // A coarse cell fix within 10 s of a network request, with wifi on, gets a
                        // 3 s extension instead of a fallback. For example, with a request at 0 s
                        // and a cell fix at 4 s, the timeout due at 10 s is replaced by one due at
                        // 7 s.
                        if (!certainInOut && mPendingNwLoc && wifiEn &&
                            location.getProvider().equals(LocationManager.NETWORK_PROVIDER) &&
                            location.getAccuracy() > 500.0F &&
                            (SystemClock.elapsedRealtime() - mLastReqTime) <
                            10000L)
                        {
                            removeMessages(EVENT_NW_PROVIDER_TIMEOUT);
                            sendMessageDelayed(EVENT_NW_PROVIDER_TIMEOUT,
                                3000L);
                        }
                        else {
                            // Any other uncertain fix ends the network attempt and cancels
                            // everything pending before falling back.
                            stopActiveLocationReqs();
                            removeMessages(EVENT_INITIATE_LOCATION_REQ);
                            mAlarmMgr.cancel(mLocReqDelayIntent);
                            mPendingLocReqDelay = false;
                            removeMessages(EVENT_NW_PROVIDER_TIMEOUT);
                            removeMessages(EVENT_GPS_PROVIDER_TIMEOUT);
                            removeMessages(EVENT_WIFI_LOC_REQ_TIMEOUT);
                            // Uncertain network fix: try GPS, otherwise wait for movement
                            if (!reqGpsLocation()) {
                                if (wifiEn) {
                                    // The movement threshold is 100 m with wifi enabled and 500 m
                                    // without it.
                                    registerMovementThreshold(100.0F);
                                }
                                else {
                                    registerMovementThreshold(500.0F);
                                }
                                transitionState(mMonitorMovementState);
                            }
                        }
                    }
                }
                break;

            // Fires 10 s after a network request. GPS is tried once, otherwise the state waits for
            // 500 m of movement. Delayed messages are sent without the wakelock, so it is taken
            // here and released at the end of the method.
            case EVENT_NW_PROVIDER_TIMEOUT:
                if (mPendingNwLoc) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Network Location Timeout");
                    }
                    acquireHdlWakelock();
                    stopActiveLocationReqs();
                    removeMessages(EVENT_WIFI_LOC_REQ_TIMEOUT);
                    // Fall back to GPS, otherwise wait for movement
                    if (!reqGpsLocation()) {
                        registerMovementThreshold(500.0F);
                        transitionState(mMonitorMovementState);
                    }
                }
                break;

            case EVENT_GPS_PROVIDER_TIMEOUT:
                // A timeout that arrives after the request already ended finds mPendingGpsLoc
                // false and does nothing.
                if (mPendingGpsLoc) {
                    // Enough usable satellites seen: extend the timeout,
                    // up to 60 s after the request.
                    if (mLastUsableSvCnt >= 3 &&
                            SystemClock.elapsedRealtime() - mLastReqTime <=
                            60000L) {

                        mLastUsableSvCnt = 0;
                        removeMessages(EVENT_GPS_PROVIDER_TIMEOUT);
                        sendMessageDelayed(EVENT_GPS_PROVIDER_TIMEOUT,
                                2000L);
                    }
                    else {
                        // Records the failure, which starts the 180 s GPS penalty in
                        // reqGpsLocation, and retries through a 30 s alarm.
                        mGpsFailTime = SystemClock.elapsedRealtime();
                        delayLocReq(30000L);
                        acquireHdlWakelock();
                        stopActiveLocationReqs();
                    }
                }
                break;

            case EVENT_CONNECTIVITY_ACTION:
            case EVENT_PROVIDER_ENABLED:
                // If we are not waiting on a current location request,
                // and one or more providers just became available,
                // get the current location now.
                if (!mPendingGpsLoc && !mPendingNwLoc) {
                    getCurrentLocation();
                }
                break;

            case EVENT_PROVIDER_DISABLED:
                String provider = (String)message.obj;
                // Only a provider with a pending request matters here. getCurrentLocation usually
                // hits its 10 s rate limit at this point; for example, a request at 0 s with GPS
                // disabled at 3 s arms an alarm for 7,000 ms later.
                if (provider.equals(LocationManager.GPS_PROVIDER) &&
                        mPendingGpsLoc) {
                    mPendingGpsLoc = false;
                    removeMessages(EVENT_GPS_PROVIDER_TIMEOUT);
                    getCurrentLocation();
                }
                else if (provider.equals(LocationManager.NETWORK_PROVIDER) &&
                        mPendingNwLoc) {
                    mPendingNwLoc = false;
                    removeMessages(EVENT_NW_PROVIDER_TIMEOUT);
                    getCurrentLocation();
                }
                break;

            case EVENT_INITIATE_LOCATION_REQ:
                // Cleared before requesting, because getCurrentLocation may arm a new alarm and
                // set the flag again.
                mPendingLocReqDelay = false;
                getCurrentLocation();
                break;

            // Posted 4 s after a network request when wifi is enabled, meaning no scan result
            // arrived in that time.
            case EVENT_WIFI_LOC_REQ_TIMEOUT:
                if (mPendingNwLoc) {
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Wifi late - try GPS");
                    }
                    acquireHdlWakelock();
                    stopActiveLocationReqs();
                    removeMessages(EVENT_NW_PROVIDER_TIMEOUT);
                    // Wifi scan too late...make one last alternative (Gps) attempt now
                    if (!reqGpsLocation()) {
                        registerMovementThreshold(100.0F);
                        transitionState(mMonitorMovementState);
                    }
                }
                break;

            case EVENT_SCAN_RESULT:
                // A scan answered in time, so the 4 s wifi timeout is no longer needed.
                removeMessages(EVENT_WIFI_LOC_REQ_TIMEOUT);

                List<ScanResult> results = (List<ScanResult>)message.obj;
                // Applies only when the last minimum distance is under 960 m. mMinDistance is
                // Float.MAX_VALUE before calcMinDistance first runs, so an empty scan on the very
                // first request leaves the network request running.
                if (mPendingNwLoc && mMinDistance < 960.0F &&
                        (results == null || results.size() == 0)) {
                    // No wifi access points found, so try a gps fix.
                    if (Log.isLoggable(TAG, Log.DEBUG)) {
                        Log.d(TAG, "Wifi void - try GPS");
                    }
                    stopActiveLocationReqs();
                    removeMessages(EVENT_NW_PROVIDER_TIMEOUT);
                    if (!reqGpsLocation()) {
                        registerMovementThreshold(500.0F);
                        transitionState(mMonitorMovementState);
                    }
                }
                // Nothing much we can do here, just keep waiting for a gps
                // or nw location update.
                break;

            default:
                return false;
            }

            setDebugNotif(true, true);
            releaseHdlWakelock();
            return true;
        }
    }

    /**
     * Entered when associated with an access point, far from every fence and at low speed. This
     * state relies on the 37 s time check and on BSSID changes rather than on location requests.
     */
    class MonitorWifiState extends State {
        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
            case EVENT_ADD_GEOFENCE:
                addGeoFence((GeoFenceParams)message.obj);
                // A new fence may be close by, so a fresh fix is requested and judged in the
                // location state.
                getCurrentLocation();
                transitionState(mMonitorLocationState);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_GEOFENCE:
            case EVENT_REMOVE_GEOFENCE_BY_INTENT:
            case EVENT_REMOVE_GEOFENCE_BY_UID:
                if (message.what == EVENT_REMOVE_GEOFENCE_BY_GEOFENCE) {
                    removeGeoFence((GeoFenceParams)message.obj);
                }
                else if (message.what == EVENT_REMOVE_GEOFENCE_BY_INTENT) {
                    removeGeoFence((PendingIntent)message.obj);
                }
                else {
                    removeGeoFence(message.arg1);
                }
                // With fences left, the machine re-fixes. With none left, the remove has already
                // called cleanUp and moved to IdleState.
                if (!mGeoFences.isEmpty()) {
                    getCurrentLocation();
                    transitionState(mMonitorLocationState);
                }
                break;

            case EVENT_PASSIVE_LOC_RECEIVED:
            case EVENT_LOCATION_CHANGED:
                // Ends any request started here, for example by EVENT_INITIATE_LOCATION_REQ,
                // before the fix is judged.
                stopActiveLocationReqs();

                boolean certainInOut = checkGeoFences((Location)message.obj);
                boolean restartMhsSafetyChk = true;
                // The fix is used when it answers our own request, settles every fence, or shows
                // the device is no longer at low speed.
                if (message.what == EVENT_LOCATION_CHANGED || certainInOut ||
                        !MotGeoFenceUtil.lowSpeedCond()) {
                    mMinDistTable.clear();
                    calcMinDistance((Location)message.obj);

                    if (mMinDistance < 150.0F ||
                            !MotGeoFenceUtil.lowSpeedCond()) {
                        // Close to a geofence or not at low speed: leave the wifi state.
                        registerMovementThreshold(mMinDistance);
                        transitionState(mMonitorMovementState);
                        restartMhsSafetyChk = false;
                    }
                }
                // The movement listener fires once, so the 37 s time check is re-armed whenever
                // the state is kept.
                if (restartMhsSafetyChk) {
                    registerMovementThreshold(37, 300);
                }
                break;

            case EVENT_ACCUM_MOVEMENT:
                // The time check elapsed, so a fix is requested and judged in the location state.
                getCurrentLocation();
                transitionState(mMonitorLocationState);
                break;

            case EVENT_INITIATE_LOCATION_REQ:
                mPendingLocReqDelay = false;
                getCurrentLocation();
                break;

            case EVENT_DEFINITE_BSSID:
                // Reuse the distance recorded for this access point, otherwise
                // shrink the minimum distance.
                if (mWiFiConnected) {
                    if (mMinDistTable.containsKey(mLastBssid)) {
                        mMinDistance = mMinDistTable.get(mLastBssid);
                    }
                    else {
                        mMinDistance -= 150.0F;
                        mMinDistTable.put(mLastBssid, mMinDistance);
                    }
                }
                else {
                    mMinDistance -= 150.0F;
                }
                // The state is left on disconnection or once under 150 m. A negative minimum, for
                // example 120 − 150 = −30, becomes a 1 m threshold through the clamp in
                // registerMovementThreshold.
                if (mMinDistance < 150.0F ||
                        !mWiFiConnected) {
                    registerMovementThreshold(mMinDistance);
                    transitionState(mMonitorMovementState);
                }
                break;

            default:
                return false;
            }

            setDebugNotif(true, true);
            releaseHdlWakelock();
            return true;
        }
    }

    /**
     * Waits for the device to cover mMinDistance, or for a delay alarm when movement registration
     * is unavailable, before fixing again.
     */
    class MonitorMovementState extends State {
        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
            case EVENT_ADD_GEOFENCE:
                addGeoFence((GeoFenceParams)message.obj);
                mMinDistTable.clear();
                // The old threshold is dropped before the new fix, so a movement callback does not
                // race the location request.
                unRegisterMovementThreshold();
                getCurrentLocation();
                transitionState(mMonitorLocationState);
                break;

            case EVENT_REMOVE_GEOFENCE_BY_GEOFENCE:
            case EVENT_REMOVE_GEOFENCE_BY_INTENT:
            case EVENT_REMOVE_GEOFENCE_BY_UID:
                if (message.what == EVENT_REMOVE_GEOFENCE_BY_GEOFENCE) {
                    removeGeoFence((GeoFenceParams)message.obj);
                }
                else if (message.what == EVENT_REMOVE_GEOFENCE_BY_INTENT) {
                    removeGeoFence((PendingIntent)message.obj);
                }
                else {
                    removeGeoFence(message.arg1);
                }
                mMinDistTable.clear();
                // With fences left, the machine re-fixes. With none left, cleanUp has already
                // unregistered the threshold and moved to IdleState.
                if (!mGeoFences.isEmpty()) {
                    unRegisterMovementThreshold();
                    getCurrentLocation();
                    transitionState(mMonitorLocationState);
                }
                break;

            case EVENT_PASSIVE_LOC_RECEIVED:
            case EVENT_LOCATION_CHANGED:
                stopActiveLocationReqs();
                boolean certainInOut = checkGeoFences((Location)message.obj);
                // Our own answers and certain passive fixes re-arm the threshold from the new
                // distance without an active request. Uncertain passive fixes leave the current
                // threshold in place.
                if (message.what == EVENT_LOCATION_CHANGED || certainInOut) {

                    calcMinDistance((Location)message.obj);
                    registerMovementThreshold(mMinDistance);
                    mMinDistTable.clear();
                }
                break;

            case EVENT_DEFINITE_BSSID:
                // Reuse the minimum distance recorded for this access point.
                if (mWiFiConnected && mMinDistTable.containsKey(mLastBssid)) {
                    mMinDistance = mMinDistTable.get(mLastBssid);
                    unRegisterMovementThreshold();

                    // Move to the wifi state only when far enough away and at low speed.
                    if (mMinDistance > 150.0F &&
                            MotGeoFenceUtil.lowSpeedCond()) {
                        transitionState(mMonitorWifiState);
                        registerMovementThreshold(37, 300);
                    }
                    else {
                        registerMovementThreshold(mMinDistance);
                    }
                }
                break;

            case EVENT_INITIATE_LOCATION_REQ:
                mPendingLocReqDelay = false;
                getCurrentLocation();
                break;

            case EVENT_ACCUM_MOVEMENT:
                // Checks the last network info from the receiver, which is null until the first
                // network-state broadcast.
                if (mWifiInfo != null && mWifiInfo.isConnected() &&
                        mMinDistTable.containsKey(mLastBssid)) {

                    mMinDistance = mMinDistTable.get(mLastBssid);
                    if (mMinDistance < 150.0F ||
                            !MotGeoFenceUtil.lowSpeedCond()) {
                        registerMovementThreshold(mMinDistance);
                    }
                    else {
                        transitionState(mMonitorWifiState);
                        registerMovementThreshold(37, 300);
                    }
                }
                else {
                    // No known access point: request a new location
                    getCurrentLocation();
                    transitionState(mMonitorLocationState);
                }
                break;

            default:
                return false;
            }

            setDebugNotif(true, true);
            releaseHdlWakelock();
            return true;
        }
    }

    private synchronized void setDebugNotif(boolean geofenceInfo, boolean stateInfo) {
    }

    /**
     * Result of one in/out test. Any UNKNOWN makes checkGeoFences return false.
     */
    protected static enum IOStatus { 
        UNKNOWN, INSIDE, OUTSIDE
    }

    /**
     * Pair returned by MotGeoFenceUtil.getInOutStatus. The confidence is stored in
     * mConfidenceTable.
     */
    protected static class IOStatusRet {
        IOStatus status;
        float confidence;
    }
    /**
     * Adds one geofence and does the first-fence setup when the set was empty.
     */
    private void addGeoFence(GeoFenceParams geoFence) {
        if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "addGeoFence: " + geoFence.toString());
        }

        // Invalidate last known location since geofences could change.
        mLastKnownLoc = null;

        synchronized(mGeoFences) {
            // The first fence registers the receiver and starts passive updates with a 1 ms
            // minimum time and 0 m distance. It also snapshots both provider flags so
            // PROVIDERS_CHANGED can detect changes against them.
            if (mGeoFences.isEmpty()) {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
                intentFilter.addAction("com.motorola.net.wifi.WIFI_ROAM");
                intentFilter.addAction("com.motorola.motgeofencesvc.ALARM_LOC_REQ_DELAY");
                intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
                intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

                mContext.registerReceiver(mBroadcastReceiver, intentFilter);
                mGpsProviderEnabled = mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
                mNwProviderEnabled = mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                mLocMgr.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1, 0,
                        mPassiveLocListener);
            }
            mGeoFences.add(geoFence);
            mMinDistTable.clear();
        }
    }

    /**
     * Matches by latitude, longitude, radius and intent equality, so every entry with those values
     * is removed, not one object. Each match is also cleared from the entered, distance and
     * confidence tables, using the iterator to remove during the loop.
     */
    private void removeGeoFence(GeoFenceParams geofenceToRemove) {
        if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removeGeoFence: " + geofenceToRemove);
        }

        // Invalidate last known location since geofences could change.
        mLastKnownLoc = null;

        synchronized(mGeoFences) {
            for (Iterator<GeoFenceParams> it = mGeoFences.iterator(); it.hasNext();) {
                GeoFenceParams geofence = it.next();
                if (geofence.mLatitude == geofenceToRemove.mLatitude &&
                    geofence.mLongitude == geofenceToRemove.mLongitude &&
                    geofence.mRadius == geofenceToRemove.mRadius &&
                    geofence.getIntent().equals(geofenceToRemove.getIntent())) {

                    mGeofencesEntered.remove(geofence);
                    mGeoFenceDistTable.remove(geofence);
                    mConfidenceTable.remove(geofence);
                    it.remove();
                }
            }
            mMinDistTable.clear();

            if (mGeoFences.isEmpty()) {
                // cleanUp runs inside the current processMessage, so its move to IdleState applies
                // after this message.
                cleanUp();
            }
        }
    }

    /**
     * Removes every fence whose intent equals the given one. checkGeoFences also uses this to drop
     * fences whose intent was cancelled.
     */
    private void removeGeoFence(PendingIntent intent) {
        if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removeGeoFence intent: " + intent.toString());
        }

        // Invalidate last known location since geofences could change.
        mLastKnownLoc = null;

        synchronized(mGeoFences) {
            for (Iterator<GeoFenceParams> it = mGeoFences.iterator(); it.hasNext();) {
                GeoFenceParams geofence = it.next();
                if (geofence.getIntent().equals(intent)) {
                    mGeofencesEntered.remove(geofence);
                    mGeoFenceDistTable.remove(geofence);
                    mConfidenceTable.remove(geofence);
                    it.remove();
                }
            }
            mMinDistTable.clear();

            if (mGeoFences.isEmpty()) {
                cleanUp();
            }
        }
    }

    /**
     * Removes every fence registered with the given uid.
     */
    private void removeGeoFence(int uid) {
        if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "removeGeoFenceByUID: " + uid);
        }

        // Invalidate last known location since geofences could change.
        mLastKnownLoc = null;

        synchronized(mGeoFences) {
            for (Iterator<GeoFenceParams> it = mGeoFences.iterator(); it.hasNext();) {
                GeoFenceParams geofence = it.next();
                if (geofence.mUid == uid) {
                    mGeofencesEntered.remove(geofence);
                    mGeoFenceDistTable.remove(geofence);
                    mConfidenceTable.remove(geofence);
                    it.remove();
                }
            }
            mMinDistTable.clear();

            if (mGeoFences.isEmpty()) {
                cleanUp();
            }
        }
    }

    /**
     * mExpiration is compared with elapsedRealtime, so it is on that clock. For example, a fence
     * expiring at 600,000 ms is removed on the first check at or after that time. The listener is
     * told before removal, and a RemoteException is only logged.
     */
    private void removeExpiredGeoFences(long now) {
        int removed = 0;

        synchronized(mGeoFences) {
            for (Iterator<GeoFenceParams> it = mGeoFences.iterator(); it.hasNext();) {
                GeoFenceParams geofence = it.next();
                if (geofence.mExpiration <= now) {
                    if (mGeoFenceListener != null) {
                        try {
                            mGeoFenceListener.geoFenceExpired(geofence);
                        }
                        catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                    mGeofencesEntered.remove(geofence);
                    mGeoFenceDistTable.remove(geofence);
                    mConfidenceTable.remove(geofence);
                    it.remove();
                    ++removed;
                }
            }
            if (removed > 0) {

                if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "removeExpiredGeoFences: " + removed);
                }

                mMinDistTable.clear();
                if (mGeoFences.isEmpty()) {
                    cleanUp();
                }
            }
        }
    }

    /**
     * Returns true when every fence got a definite status and the fix was not ignored. An empty
     * fence set also returns true. Crossing intents are sent as a side effect.
     */
    private boolean checkGeoFences (Location location) {
        boolean unknownStatusFound = false;
        boolean result = true;

        // Coarse fixes during a call are ignored as possibly stale
        if (location.hasAccuracy() &&
            location.getAccuracy() >= 500.0F &&
            mTelMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {

            if (BLD_TYPE_DBG && Log.isLoggable(TAG ,Log.DEBUG)) {
                Log.d(TAG,
                        "Possible stale NW fix ignored: " + location.toString());
            }
            result = false;
        }
        else {
            // Confidences are rebuilt on every accepted pass, and expired fences are dropped first
            // so they fire no crossing.
            mConfidenceTable.clear();
            long now = SystemClock.elapsedRealtime();
            removeExpiredGeoFences(now);
            for (Iterator<GeoFenceParams> iter = mGeoFences.iterator(); iter.hasNext();) {
                GeoFenceParams geofence = iter.next();
                IOStatusRet ret;
                PendingIntent intent = geofence.getIntent();
                boolean hadEntered = mGeofencesEntered.contains(geofence);

                ret = MotGeoFenceUtil.getInOutStatus(location, geofence);
                mConfidenceTable.put(geofence, ret.confidence);
                if (ret.status == IOStatus.UNKNOWN) {
                    unknownStatusFound = true;
                }

                // Only changes fire. Entering means INSIDE while not recorded as inside; leaving
                // means OUTSIDE while recorded as inside. For example, INSIDE reported again for
                // an entered fence sends nothing, and UNKNOWN leaves the entered set unchanged.
                if ((!hadEntered && ret.status == IOStatus.INSIDE) ||
                    (hadEntered && ret.status == IOStatus.OUTSIDE)) {

                    Intent crossedIntent = new Intent();
                    // Receivers read the boolean extra "entering", which is true for entry and
                    // false for exit.
                    crossedIntent.putExtra("entering",
                            ret.status == IOStatus.INSIDE);

                    if (ret.status == IOStatus.INSIDE) {
                        if (BLD_TYPE_DBG &&
                            Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG,
                                    "Entered geofence: " + geofence.toString());
                        }
                        mGeofencesEntered.add(geofence);
                    }
                    else {
                        if (BLD_TYPE_DBG &&
                            Log.isLoggable(TAG, Log.DEBUG)) {
                            Log.d(TAG,
                                    "Exited geofence: " + geofence.toString());
                        }
                        mGeofencesEntered.remove(geofence);
                    }
                    try {
                        // Sends while holding this object's monitor, the same lock used by the
                        // synchronized threshold methods.
                        synchronized (this) {
                            intent.send(mContext, 0, crossedIntent);
                        }
                    }
                    catch (PendingIntent.CanceledException e) {
                        if (Log.isLoggable(TAG, Log.DEBUG))
                            Log.d(TAG,
                                    "Canceled exception: " + e);
                        mDeadGeofenceIntents.add(intent);
                    }
                }
            }
            // Removal waits until after the loop because removeGeoFence changes mGeoFences, which
            // the loop is still iterating.
            if (!mDeadGeofenceIntents.isEmpty()) {
                for (Iterator<PendingIntent> it = mDeadGeofenceIntents.iterator(); it.hasNext();) {
                    PendingIntent pi = it.next();
                    removeGeoFence(pi);
                }
                mDeadGeofenceIntents.clear();
            }

            if (unknownStatusFound) {
                result = false;
            }
        }

        return result;
    }

    /**
     * For each fence, the distance is how far the fix sits from the fence edge, after removing the
     * fix accuracy on either side. For example, radius 100, distance 400 and accuracy 50 give
     * max(250, 0) = 250. From inside, distance 20 and accuracy 30 give max(0, 50) = 50. A fix
     * whose accuracy covers the edge gives 0.
     */
    private void calcMinDistance(Location location) {
        Location geoFenceLoc = new Location("");
        float distance;
        float searchDistFromEdge;
        float searchDistFromCenter;

        mMinDistance = Float.MAX_VALUE;
        mGeoFenceDistTable.clear();

        for (GeoFenceParams geofence : mGeoFences) {
            geoFenceLoc.setLatitude(geofence.mLatitude);
            geoFenceLoc.setLongitude(geofence.mLongitude);
            distance = MotGeoFenceUtil.calcDist(geoFenceLoc, location);
            searchDistFromEdge = Math.max(0, distance - geofence.mRadius -
                    location.getAccuracy());
            searchDistFromCenter = Math.max(0, geofence.mRadius - distance -
                    location.getAccuracy());
            distance = Math.max(searchDistFromEdge, searchDistFromCenter);
            if (distance < mMinDistance) {
                mMinDistance = distance;
            }
            mGeoFenceDistTable.put(geofence, distance);
        }
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "new minDistance = " + mMinDistance);
        }
    }

    /**
     * The distance form registers time 0 with the distance clamped to 1 to 10,000 m, and a
     * hold-off of 15 s, or 60 s at low speed. For example, 250 m at low speed gives (0, 250, 60),
     * 0.4 m becomes 1 m, and 25,000 m becomes 10,000 m.
     */
    private synchronized void registerMovementThreshold(float distance) {
        int reportHoldoff = 15;
        if (MotGeoFenceUtil.lowSpeedCond()) {
            reportHoldoff = 60;
        }
        registerMovementThreshold(0,
                Math.min(Math.max(distance,
                        1.0F),
                        10000.0F),
                        reportHoldoff);
    }

    /**
     * The time form clamps time to 1 to 300 s and passes distance 0. For example, (37, 300) stays
     * 37 s, while 0 becomes 1 and 600 becomes 300.
     */
    private synchronized void registerMovementThreshold (int time, int reportHoldoff) {
        registerMovementThreshold(Math.min(Math.max(time,
                1),
                300),
                0, reportHoldoff);
    }

    /**
     * Unregisters any earlier listener first, so at most one is registered. If the manager is
     * absent or refuses, an alarm after max(time, hold-off) seconds stands in; for example, (37 s,
     * 300 s) gives 300,000 ms and (0 s, 60 s) gives 60,000 ms.
     */
    private synchronized void registerMovementThreshold(int time, float distance, int reportHoldoff) {
        if (mModalityMgr != null) {
            unRegisterMovementThreshold();
            if (BLD_TYPE_DBG && Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Register movement threshold: "
                    + time + " s, " + (int)distance + " m, "
                    + "aveSpeed: " + MotGeoFenceUtil.getSpeedEstimate() + " mph");
            }
            if (mModalityMgr.addAccumulatedMovementListener(
                    mAccMvmtListener, time, (int)distance, reportHoldoff)) {
                mMoveRegistered = true;
            }
            else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "Movement registration failure");
                }
                delayLocReq(Math.max(time, reportHoldoff) * 1000);
            }
        }
        else {
            delayLocReq(Math.max(time, reportHoldoff) * 1000);
        }
    }

    private synchronized void unRegisterMovementThreshold() {
        if (mModalityMgr != null && mMoveRegistered) {
            mModalityMgr.removeAccumulatedMovementListener(mAccMvmtListener);
            mMoveRegistered = false;
        }
    }

    /**
     * Needs an active data connection and the network provider enabled, and otherwise returns
     * false with no side effects. It posts a 10 s timeout, and with wifi enabled it starts a scan
     * guarded by a 4 s timeout, so a slow scan can hand over to GPS early.
     */
    private boolean reqNwLocation() {
        boolean result = false;
        if (isDataConnectionAvail() && mLocMgr.isProviderEnabled(
                LocationManager.NETWORK_PROVIDER)) {
            mPendingNwLoc = true;
            acquireReqWakelock();
            long timeout = 10000L;
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Requesting NW Location," +
                        " timeout = " + timeout);
            }
            mLocMgr.requestLocationUpdates(
                    LocationManager.NETWORK_PROVIDER,
                    1000L,
                    0.0F,
                    mLocListener);
            mLastReqTime = SystemClock.elapsedRealtime();
            sendMessageDelayed(EVENT_NW_PROVIDER_TIMEOUT,
                    timeout);
            // If wifi, request a scanResult now.
            if (mWifiMgr.isWifiEnabled()) {
                removeMessages(EVENT_WIFI_LOC_REQ_TIMEOUT);
                sendMessageDelayed(EVENT_WIFI_LOC_REQ_TIMEOUT,
                    4000L);
                mWifiMgr.startScan();
            }
            result = true;
        }
        else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Requesting NW Location," +
                        " NW Loc Provider disabled or no data");
            }
        }
        return result;
    }

    /**
     * Resets the extension counter on every attempt. Returns true only when a GPS request was
     * actually started; it declines when the provider is off or during the penalty window.
     */
    private boolean reqGpsLocation() {
        boolean result = false;
        long now = SystemClock.elapsedRealtime();

        mGpsExtendFixCnt = 0;

        if (!mLocMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Requesting GPS," +
                        " GPS Provider disabled");
            }
        }
        else if (mGpsFailTime > 0 &&
            now < mGpsFailTime + 180000L) {

            // GPS failed within the last three minutes
            int remain = (int)(mGpsFailTime +
                    180000L - now);
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Requesting GPS," +
                    " GPS Provider penalty ms remaining " + remain);
            }
            // An alarm for the rest of the penalty is armed only when the network provider is
            // disabled as well. Otherwise the caller's fallback applies.
            if (!mLocMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                delayLocReq(remain);
            }
        }
        else {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Requesting GPS");
            }
            mGpsFailTime = 0;
            mLocMgr.addGpsStatusListener(mGpsSvListener);
            mLocMgr.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    1000L,
                    0.0F,
                    mLocListener);
            mLastReqTime = now;
            // GPS gets 10 s before EVENT_GPS_PROVIDER_TIMEOUT, which may extend the attempt in 2 s
            // steps.
            sendMessageDelayed(EVENT_GPS_PROVIDER_TIMEOUT,
                    10000L);
            mPendingGpsLoc = true;
            acquireReqWakelock();
            result = true;
        }
        return result;
    }

    private void delayLocReq(long delay) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Delaying Location request," +
                    " delay = " + delay);
        }
        // ELAPSED_REALTIME_WAKEUP wakes the device. AlarmManager.set with the same PendingIntent
        // replaces any earlier alarm, so only the latest delay stands.
        mAlarmMgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + delay,
                mLocReqDelayIntent);
        mPendingLocReqDelay = true;
    }

    private void getCurrentLocation() {
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // At most one location request every ten seconds
        if (mLastReqTime + 10000L >
                elapsedRealtime) {
            // For example, with the last request at 100,000 ms and now at 104,000 ms, an alarm is
            // armed for 6,000 ms instead of making a request.
            delayLocReq(mLastReqTime + 10000L -
                    SystemClock.elapsedRealtime());
        }
        else {
            // Network is tried first. GPS is tried only when a network request could not start.
            // With neither available, nothing is armed, and the location state retries on the next
            // provider-enabled or connectivity event.
            if (reqNwLocation() || reqGpsLocation()) {
                // we will wait for either Nw or Gps provider response
            }
            else {
                if (Log.isLoggable(TAG, Log.DEBUG)) {
                    Log.d(TAG, "No location provider available");
                }
            }
        }
    }

    /**
     * Ends both active providers and the satellite listener and releases the request wakelock. The
     * passive listener stays registered.
     */
    private void stopActiveLocationReqs() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Stopping all active location requests");
        }
        mLocMgr.removeGpsStatusListener(mGpsSvListener);
        mLocMgr.removeUpdates(mLocListener);
        mPendingGpsLoc = false;
        mPendingNwLoc = false;
        releaseReqWakelock();
    }

    /**
     * Discards a fix that has the same timestamp as the last one, the same coordinates within 2 s
     * of the last fix's time, or more than twice the last accuracy within 5 s. For example, after
     * a 20 m fix 3 s ago, a 50 m fix is discarded and a 35 m fix is kept. Fix times are compared
     * with the wall clock.
     */
    private boolean filterLocation(Location location) {
        boolean discard = false;
        if (mLastKnownLoc != null) {
            if (location.getTime() == mLastKnownLoc.getTime()) {
                discard = true;
            }
            else if (location.getLatitude() == mLastKnownLoc.getLatitude() &&
                location.getLongitude() == mLastKnownLoc.getLongitude() &&
                mLastKnownLoc.getTime() + 2000L >
                System.currentTimeMillis()) {
                discard = true;
            }
            else if (mLastKnownLoc.getTime() + 5000L >
                System.currentTimeMillis() &&
                mLastKnownLoc.getAccuracy() * 2.0F <
                location.getAccuracy()) {
                discard = true;
            }
        }
        return discard;
    }

    /**
     * True when any active network is connected, whether wifi or mobile.
     */
    private boolean isDataConnectionAvail() {
        NetworkInfo nwInfo = mConnMgr.getActiveNetworkInfo();
        return (nwInfo != null && nwInfo.isConnected());
    }

    // Keeps GPS running for up to five more fixes while the result is
    // uncertain or the speed could cover the minimum distance in five seconds.
    private boolean extendGpsCheck(Location location, boolean certain) {
        // For example, at 20 m/s, 20 × 5 = 100 m exceeds a minimum of 80 m, so GPS is extended
        // with a fresh 2 s timeout. An uncertain result extends regardless of speed. Both stop
        // after five extensions.
        boolean result = false;
        if (mGpsExtendFixCnt < 5 &&
            (!certain ||
             (location.hasSpeed() && location.getSpeed() * 5.0F >
                              mMinDistance))) {

            ++mGpsExtendFixCnt;
            removeMessages(EVENT_GPS_PROVIDER_TIMEOUT);
            sendMessageDelayed(EVENT_GPS_PROVIDER_TIMEOUT,
                2000L);
            result = true;
        }
        return result;
    }

    /**
     * Changes the given fix in place. For example, an 800 m network fix becomes 10,000 m with
     * altitude 800, while a 300 m fix only gets its altitude set.
     */
    private void bumpCellUnc(Location loc) {
        // The original accuracy is kept in the altitude field.
        loc.setAltitude(loc.getAccuracy());

        if (loc.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
            if (loc.getAccuracy() > 500.0F) {
                // Coarse network fixes get an accuracy of at least 10 km.
                loc.setAccuracy(Math.max(loc.getAccuracy(),
                            10000.0F));
             }
        }
    }

    /**
     * transitionTo takes effect after the current message is handled. The stored name is the
     * destination state's name, not the state now running.
     */
    private void transitionState(State state) {
        transitionTo(state);
        this.currentStateName = state.getName();
        setDebugNotif(true, true);
    }

    /**
     * Undoes the first-fence setup: receiver, movement listener, passive updates, active requests
     * and the delay alarm, then returns to IdleState. The catch covers a receiver that was never
     * registered, for example a remove in IdleState with no fences.
     */
    protected void cleanUp() {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "Cleaning up");
        }
        try {
            mContext.unregisterReceiver(mBroadcastReceiver);
        }
        catch(IllegalArgumentException e) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Receiver not registered");
            }
        }
        unRegisterMovementThreshold();
        mLocMgr.removeUpdates(mPassiveLocListener);
        stopActiveLocationReqs();
        mAlarmMgr.cancel(mLocReqDelayIntent);
        mPendingLocReqDelay = false;
        transitionState(mIdleState);
    }

    private void acquireReqWakelock() {
        // Guarded by isHeld, so repeated requests do not stack acquisitions.
        if (mReqWakelock != null && !mReqWakelock.isHeld()) {
            mReqWakelock.acquire();
        }
    }

    private void releaseReqWakelock() {
        if (mReqWakelock != null && mReqWakelock.isHeld()) {
            mReqWakelock.release();
        }
    }

    private void acquireHdlWakelock() {
        if (mHdlWakelock != null && !mHdlWakelock.isHeld()) {
            mHdlWakelock.acquire();
        }
    }

    private void releaseHdlWakelock() {
        if (mHdlWakelock != null && mHdlWakelock.isHeld()) {
            mHdlWakelock.release();
        }
    }

    /**
     * Every message posted from listeners and the receiver goes through here, so the device stays
     * awake until a state handles it. A null obj uses the overload without an object, and
     * message.obj is null in both cases.
     */
    protected void sendMessageWl(int what, Object obj) {
        acquireHdlWakelock();
        if (obj == null) {
            sendMessage(what);
        }
        else {
            sendMessage(what, obj);
        }
    }

    /**
     * Applies the same wakelock rule to an already built Message, for example one carrying arg1.
     */
    protected void sendMessageWl(Message msg) {
        acquireHdlWakelock();
        sendMessage(msg);
    }

    /**
     * Catch-all parent that returns true for every message. It stops requests on timeouts or fixes
     * reaching a state that does not handle them, and it records satellite counts in every state.
     */
    class DefaultState extends State {
        @Override
        public boolean processMessage(Message message) {
            switch (message.what) {
            // Timeouts reach here only from states that do not handle them (idle, wifi and
            // movement), so the requests are just ended.
            case EVENT_GPS_PROVIDER_TIMEOUT:
                acquireHdlWakelock();
                stopActiveLocationReqs();
               break;

            case EVENT_NW_PROVIDER_TIMEOUT:
                acquireHdlWakelock();
                stopActiveLocationReqs();
               break;

            case EVENT_INITIATE_LOCATION_REQ:
               mPendingLocReqDelay = false;
               break;

            case EVENT_GPS_SAT_USABLE:
               // Stored in every state, so the count is ready when the GPS timeout handler checks
               // it.
               mLastUsableSvCnt = message.arg1;
               break;

             case EVENT_LOCATION_CHANGED:
             case EVENT_PASSIVE_LOC_RECEIVED:
               // Fixes reach here only from IdleState, because the other states handle them. Any
               // request still running there is stopped.
               stopActiveLocationReqs();
               break;

             default:
               break;
            }
            setDebugNotif(true, true);
            releaseHdlWakelock();
            return true;
        }
    }
}
