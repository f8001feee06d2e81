/*
 * Checks LeScanner's scan lifecycle and its two location checks under Robolectric. The scan test
 * appends every listener event to one string, so a single comparison covers both the order of
 * events and any repeats. The main looper's clock is then advanced by hand to catch the automatic
 * stop at its exact millisecond.
 */
package com.ixreno.ble.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import garlador.hrc12.mgc300.stubs.ModuleStandIn;

@RunWith(RobolectricTestRunner.class)
public class LeScannerTest {

    @Test
    public void scanReportsDevicesOnceStartedAndStopsAfterFiveSeconds() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        new ModuleStandIn("MGC300-BLE", "00:11:22:33:44:55").advertise();
        final StringBuilder events = new StringBuilder();
        OnLeScanListener listener = new OnLeScanListener() {
            @Override
            public void onScanStart() {
                events.append("start ");
            }

            @Override
            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                events.append(device.getAddress()).append(' ');
            }

            @Override
            public void onScanStop() {
                events.append("stop ");
            }
        };
        LeScanner.startScan(listener);
        // Stops the first scan before its five seconds are up, so stop follows the first start at
        // once.
        LeScanner.stopScan();
        LeScanner.stopScan();  // idle: nothing
        LeScanner.startScan(listener);
        LeScanner.startScan(listener);  // scanning: nothing
        // The module's address is expected before start, so the scan reports it ahead of
        // onScanStart.
        String scan = "00:11:22:33:44:55 start ";
        assertEquals(scan + "stop " + scan, events.toString());
        // 4999 ms after the second start, that scan is still running and nothing has been added.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
        assertEquals(scan + "stop " + scan, events.toString());
        // At 5000 ms the scan stops by itself, and onScanStop appends the last stop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(scan + "stop " + scan + "stop ", events.toString());
    }

    @Test
    public void permissionAndLocationChecksAnswerBothWays() {
        Application app = RuntimeEnvironment.getApplication();
        // Each check is made again after every change, so neither may keep an earlier answer.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertFalse(LeScanner.hasFineLocationPermission(app));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LeScanner.hasFineLocationPermission(app));

        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertFalse(LeScanner.isLocationEnabled(app));
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(LeScanner.isLocationEnabled(app));
    }
}
