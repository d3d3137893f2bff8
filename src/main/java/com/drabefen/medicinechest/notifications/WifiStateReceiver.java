package com.drabefen.medicinechest.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

public class WifiStateReceiver extends BroadcastReceiver {
    private Mapper<String, Boolean> callback;

    public WifiStateReceiver(Mapper<String, Boolean> callback) {
        this.callback = callback;
    }
    public interface Mapper<T, R> {
        R map(T t);
    }
    /**
     * Registered on the application context so it outlives the caller. It must be unregistered on
     * that same context.
     */
    public static void register(Context context, Mapper<String, Boolean> callback) {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

        context.getApplicationContext().registerReceiver(new WifiStateReceiver(callback), intentFilter );
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is sticky: its last value arrives at once on registering, and only a later
        // change counts.
        if (isInitialStickyBroadcast()) return;
        // The callback's return value is ignored. The receiver unregisters after the first
        // change, so each register call gives one callback.
        callback.map("wifi_listener");

        context.getApplicationContext().unregisterReceiver(this);
    }
}
