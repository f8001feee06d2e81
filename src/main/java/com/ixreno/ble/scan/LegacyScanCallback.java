/*
 * Passes each result of the adapter's LE scan, with device, RSSI and raw record unchanged, to
 * scanner.listener, and drops results while no listener is set.
 */
package com.ixreno.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

final class LegacyScanCallback implements BluetoothAdapter.LeScanCallback {
    final LeScanner scanner;
    LegacyScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (scanner.listener != null) {
            scanner.listener.onLeScan(device, rssi, scanRecord);
        }
    }
}
