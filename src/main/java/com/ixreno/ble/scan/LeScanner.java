/*
 * Runs timed Bluetooth LE scans through one lazily created instance, plus static helpers that
 * check or request the Bluetooth, location and permission state a scan depends on. Callers use the
 * static startScan and stopScan, and both lead into setScanning. That method picks the
 * pre-Lollipop adapter API or the BluetoothLeScanner API and keeps the scanning flag, the pending
 * timeout and the listener callbacks in step. Each start posts a ScanTimeoutTask that calls
 * setScanning(false) five seconds later, so a scan ends by itself unless it is stopped first.
 */
package com.ixreno.ble.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.content.PermissionChecker;

/**
 * Le scanner
 */

public final class LeScanner {
    private static LeScanner instance;

    private LeScanner() {}

    /**
     * The instance is built on the first startScan or stopScan call, so its Handler belongs to
     * whichever thread makes that call.
     */
    private static LeScanner getInstance() {
        if (instance == null) {
            instance = new LeScanner();
        }
        return instance;
    }
    public static final int REQUEST_ENABLE_BT = 233;
    /**
     * The no-argument Handler uses the Looper of the constructing thread, which must have one; the
     * scan timeout runs on that thread.
     */
    private Handler handler = new Handler();
    private Runnable scanTimeout = new ScanTimeoutTask(this);
    /**
     * A start while this is true and a stop while it is false both do nothing, so repeated calls
     * never post a second timeout or stop twice.
     */
    private boolean scanning;
    OnLeScanListener listener;

    final void setScanning(boolean enable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // The timeout is posted before the scan starts, so even a scan that finds nothing ends
            // after 5000 ms.
            if (enable && adapter.isEnabled() && !scanning) {
                scanning = true;
                handler.postDelayed(scanTimeout, 5000);  // scan 5000 Millis Seconds
                adapter.startLeScan(legacyCallback);
                if (listener != null) {
                    listener.onScanStart();
                }
            }
            if (!enable && scanning) {
                // Without this removal, a scan stopped at 2 s and restarted at 3 s would be ended
                // by the old timeout at 5 s instead of at 8 s.
                handler.removeCallbacks(scanTimeout);
                adapter.stopLeScan(legacyCallback);
                scanning = false;
                if (listener != null) {
                    listener.onScanStop();
                }
            }
        }
        else {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (enable && adapter.isEnabled() && !scanning) {
                scanning = true;
                handler.postDelayed(scanTimeout, 5000);  // scan 5000 Millis Seconds
                // A report delay of 0 delivers each result as it comes instead of in batches, and
                // the null filter list passed below reports every advertiser.
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_BALANCED)
                        .setReportDelay(0L)
                        .build();
                adapter.getBluetoothLeScanner().startScan(null, settings,
                        scanCallback);
                if (listener != null) {
                    listener.onScanStart();
                }
            }
            if (!enable && scanning) {
                handler.removeCallbacks(scanTimeout);
                // getBluetoothLeScanner returns null while Bluetooth is off, so the stop call is
                // skipped then; the flag, timeout and listener are still reset.
                BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(scanCallback);
                }
                scanning = false;
                if (listener != null) {
                    listener.onScanStop();
                }
            }
        }
    }


    private BluetoothAdapter.LeScanCallback legacyCallback =
            new LegacyScanCallback(this);

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback scanCallback =
            new ModernScanCallback(this);

    /**
     * Starts device scan. Scan duration is 5 seconds
     *
     * @param listener The scan result listener
     */
    public static void startScan(OnLeScanListener listener) {
        // The listener is replaced even during a running scan; the start below then does nothing,
        // and the new listener gets the later stop callback.
        getInstance().listener = listener;
        getInstance().setScanning(true);
    }

    /** Stops device scan */
    public static void stopScan() {
        getInstance().setScanning(false);
    }

    public static boolean hasFineLocationPermission(@NonNull Context context) {
        int perm = PermissionChecker.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        return perm == PackageManager.PERMISSION_GRANTED;
    }
    public static boolean isLocationEnabled(@NonNull Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider counts, and a missing LocationManager reads as disabled.
        return lm != null && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
    public static void requestEnableBluetooth(@NonNull Activity activity) {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // The user's answer arrives in the activity's onActivityResult under REQUEST_ENABLE_BT.
        activity.startActivityForResult(intent, REQUEST_ENABLE_BT);
    }
    public static void requestEnableLocation(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        activity.startActivity(intent);
    }
    public static void startAppDetailsActivity(@NonNull Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package URI naming this app opens its own settings page.
        intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
        activity.startActivity(intent);
    }
}
