/*
 * Starts the web bridge with the updater around it: the bundle to serve is settled first, and the
 * updater attaches once super.onCreate has built the bridge.
 */
package com.norrevel.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.norrevel.app.ota.OtaUpdateManager;

public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, which builds the bridge from the persisted base path.
        OtaUpdateManager.applyActiveBundleBeforeBridge(this);
        super.onCreate(savedInstanceState);
        OtaUpdateManager.attach(this, getBridge());
    }
}
