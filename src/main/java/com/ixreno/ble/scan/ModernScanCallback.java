/*
 * Turns a Lollipop-and-later scan result into the listener's onLeScan call, unpacking device, RSSI
 * and the raw advertising bytes, and drops results while no listener is set.
 */
package com.ixreno.ble.scan;

import android.annotation.TargetApi;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
final class ModernScanCallback extends ScanCallback {
    final LeScanner scanner;
    ModernScanCallback(LeScanner scanner) {
        this.scanner = scanner;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        if (scanner.listener != null) {
            // A result may carry no scan record; the listener then gets null bytes.
            ScanRecord record = result.getScanRecord();
            scanner.listener.onLeScan(result.getDevice(), result.getRssi(),
                    record == null ? null : record.getBytes());
        }
    }
}
