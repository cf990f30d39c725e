package com.fenretix.sdk.tracker.kernel.net;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.fenretix.sdk.tracker.PointInfo;
import com.fenretix.sdk.tracker.kernel.OnServiceConnectionListener;
import com.fenretix.sdk.tracker.kernel.TrackInstaller;
import com.fenretix.sdk.tracker.kernel.Tracker;

/**
 * One binding to the network-behaviour track service. The service runs in this process, so the binder
 * is the Tracker itself. The binding is released once the listener has had its call.
 */
public class NetworkBehaviorTrackServiceConnection implements ServiceConnection, Tracker {

    private final OnServiceConnectionListener<NetworkBehaviorTrackServiceConnection> listener;
    private Tracker tracker;

    public NetworkBehaviorTrackServiceConnection(OnServiceConnectionListener<NetworkBehaviorTrackServiceConnection> listener) {
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        tracker = (Tracker) service;
        try {
            listener.onConnected(this);
        } finally {
            TrackInstaller.getApplicationContext().unbindService(this);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        tracker = null;
        listener.onDisconnected(this);
    }

    @Override
    public void refreshConfigOfTracker() {
        tracker.refreshConfigOfTracker();
    }

    @Override
    public void point(PointInfo pointInfo) {
        tracker.point(pointInfo);
    }

    @Override
    public void deleteRecord(String walletId, boolean delete) {
        tracker.deleteRecord(walletId, delete);
    }

    @Override
    public boolean isEnableTracker() {
        return tracker.isEnableTracker();
    }

    @Override
    public void clearRecord() {
        tracker.clearRecord();
    }
}
