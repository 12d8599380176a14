/*
 * Samples the network SDK's total byte counters on the shared timer pool and turns the difference
 * between samples into rates. start() takes a baseline and schedules sample(); each sample stores
 * the rates, moves the baseline forward and broadcasts them; stop() cancels the task and zeroes
 * the rates. start, stop and sample all lock on the instance, so the baseline fields only change
 * under that lock.
 */
package com.cd.view.manager.networkStats;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.cd.view.manager.account.Account;
import com.hanbang.netsdk.BaseNetControl;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Measures the app's device traffic (bytes per second received and sent through the network SDK)
 * once a second and broadcasts it as action.ydt.network_stats (extra_rx_speed, extra_tx_speed).
 */
public class NetworkStats {

    public static final String ACTION_NETWORK_STATS = "action.ydt.network_stats";
    public static final String EXTRA_RX_SPEED = "extra_rx_speed";
    public static final String EXTRA_TX_SPEED = "extra_tx_speed";

    static final long PERIOD_MS = 1000;

    private final Context mContext;
    private ScheduledFuture<?> mFuture;
    /**
     * Written by the timer thread and read from any thread, hence volatile; both are 0 before the
     * first sample and after stop().
     */
    private volatile double mRxSpeed;
    private volatile double mTxSpeed;
    /**
     * Counter readings and nanoTime from the previous sample; the next rate is the difference
     * divided by the elapsed time.
     */
    private long mLastRx;
    private long mLastTx;
    private long mLastTime;

    public NetworkStats(Context context) {
        mContext = context;
    }

    public double getRxSpeed() {
        return mRxSpeed;
    }

    public double getTxSpeed() {
        return mTxSpeed;
    }

    public synchronized void start() {
        // A second start() while running is ignored, so at most one sampling task exists.
        if (mFuture != null) {
            return;
        }
        // The baseline is taken now so that the first sample, one period later, measures only
        // traffic since start().
        mLastRx = BaseNetControl.getTotalRxBytes();
        mLastTx = BaseNetControl.getTotalTxBytes();
        mLastTime = System.nanoTime();
        // With a fixed delay, a slow sample pushes the next one back instead of bunching runs; the
        // measured elapsed time keeps the rate right either way.
        mFuture = Account.getTimerPool().scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                sample();
            }
        }, PERIOD_MS, PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public synchronized void stop() {
        if (mFuture != null) {
            mFuture.cancel(false);
            mFuture = null;
        }
        mRxSpeed = 0;
        mTxSpeed = 0;
    }

    synchronized void sample() {
        long rx = BaseNetControl.getTotalRxBytes();
        long tx = BaseNetControl.getTotalTxBytes();
        long now = System.nanoTime();
        // Example: 2,500,000 more bytes received over 1.25 s gives 2,000,000 bytes per second. The
        // 1 ms floor avoids dividing by zero when two samples land together.
        double seconds = Math.max(1e-3, (now - mLastTime) / 1e9);
        mRxSpeed = (rx - mLastRx) / seconds;
        mTxSpeed = (tx - mLastTx) / seconds;
        mLastRx = rx;
        mLastTx = tx;
        mLastTime = now;
        // Local broadcast: only receivers registered in this app through LocalBroadcastManager get
        // it.
        Intent intent = new Intent(ACTION_NETWORK_STATS);
        intent.putExtra(EXTRA_RX_SPEED, mRxSpeed);
        intent.putExtra(EXTRA_TX_SPEED, mTxSpeed);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
    }
}
