package com.ixreno.ble.scan;

import android.bluetooth.BluetoothDevice;

/**
 * Receives the events of a scan started with LeScanner.startScan.
 */
public interface OnLeScanListener {
    void onScanStart();

    /** A device was found; it may be reported more than once during one scan. */
    void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);

    void onScanStop();
}
