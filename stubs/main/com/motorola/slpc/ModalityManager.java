/*
 * Stand-in for the device's movement service com.motorola.slpc.ModalityManager ("modality"),
 * which no registry serves. It keeps the one registered accumulated-movement listener with its
 * time, distance and report holdoff; the host reports the device's movement to it, and the
 * listener is told once the threshold is reached and the holdoff has passed.
 */
package com.motorola.slpc;

import android.os.SystemClock;

public class ModalityManager {
    public interface AccumulatedMovementListener {
        void onAccumulatedMovement();
    }

    private AccumulatedMovementListener mListener;
    private int mTime;
    private int mDistance;
    private int mReportHoldoff;
    private long mRegisteredAt;
    private int mMoved;

    /**
     * Time in s and distance in m; a threshold of 0 is not used. No report comes earlier than
     * reportHoldoff s after registration.
     */
    public synchronized boolean addAccumulatedMovementListener(AccumulatedMovementListener listener,
            int time, int distance, int reportHoldoff) {
        mListener = listener;
        mTime = time;
        mDistance = distance;
        mReportHoldoff = reportHoldoff;
        mRegisteredAt = SystemClock.elapsedRealtime();
        mMoved = 0;
        return true;
    }

    public synchronized void removeAccumulatedMovementListener(AccumulatedMovementListener listener) {
        if (mListener == listener) {
            mListener = null;
        }
    }

    /** The host's report: the device moved this many metres. */
    public synchronized void reportMovement(int meters) {
        mMoved += meters;
        long seconds = (SystemClock.elapsedRealtime() - mRegisteredAt) / 1000;
        boolean reached = mDistance > 0 ? mMoved >= mDistance : seconds >= mTime;
        if (mListener != null && reached && seconds >= mReportHoldoff) {
            mListener.onAccumulatedMovement();
        }
    }
}
