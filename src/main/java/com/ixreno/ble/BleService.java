/*
 * Holds one GATT client connection at a time in the gatt field. connect closes any earlier client,
 * posts a ten-second timeout on the main looper and starts connectGatt, and the first state change
 * cancels that timeout. After a successful connect it discovers services, takes the serial
 * characteristic and writes the notification descriptor; only after that does send work. A failed
 * or ended connection, or the timeout, goes through close, which resets gatt and serial. Each
 * outcome and each notified value goes to LeProxy.report with the stored address.
 */
package com.ixreno.ble;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.UUID;

import garlador.hrc12.mgc300.util.LeProxy;

/**
 * Holds the one GATT connection to the BLE module: connect with a timeout, disconnect,
 * notifications on for the module's serial characteristic after service discovery, and writes to
 * it. Each event is reported to LeProxy, which broadcasts it.
 */
public class BleService extends Service {
    /** The module's serial service and its characteristic, which is written and notifies. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, written to turn notifications on. */
    public static final UUID CCC_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Milliseconds: the timeout fires 10 s after connect unless a connection state change arrives
     * first.
     */
    public static final long CONNECT_TIMEOUT = 10000;

    private final IBinder binder = new LocalBinder();
    /**
     * Main-looper handler, so the timeout runnable and the close it calls run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    /**
     * Set only in onServicesDiscovered and cleared by close; send returns false while it is null.
     */
    private BluetoothGattCharacteristic serial;
    /**
     * Kept after close, so the disconnect and timeout reports that follow still carry the address.
     */
    private String address;

    /**
     * Lets a client bound in this process reach the service object; LeProxy.setBleService casts
     * the binder to this type.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /** Drops any earlier connection and connects to the module at address. */
    public boolean connect(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        // Clears a pending timeout and releases the old client before making a new one, so only
        // one client is held.
        close();
        this.address = address;
        // Posted before connectGatt, so even a state change that arrives at once finds the timeout
        // and removes it.
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT);
        // autoConnect false asks for a direct connection now, not one made whenever the device
        // later appears.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, callback);
        return true;
    }

    public void disconnect(String address) {
        // Ignores any address but the connected one, and only asks for the link to drop; the
        // state-change callback then closes the client and reports the disconnect.
        if (gatt != null && this.address.equals(address)) {
            gatt.disconnect();
        }
    }

    /** Writes data to the serial characteristic; false until services are discovered. */
    public boolean send(String address, byte[] data) {
        if (serial == null || !this.address.equals(address)) {
            return false;
        }
        serial.setValue(data);
        // Returns whether the stack accepted the write, not whether the module received it.
        return gatt.writeCharacteristic(serial);
    }

    private void close() {
        handler.removeCallbacks(connectTimeout);
        if (gatt != null) {
            gatt.close();
        }
        gatt = null;
        serial = null;
    }

    private void report(String action, byte[] data) {
        LeProxy.getInstance().report(action, address, data);
    }

    private final Runnable connectTimeout = new Runnable() {
        @Override
        public void run() {
            // Runs only if no state change came within CONNECT_TIMEOUT; closing abandons the
            // pending attempt.
            close();
            report(LeProxy.ACTION_CONNECT_TIMEOUT, null);
        }
    };

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Any state change, success or not, ends the attempt, so the timeout is cancelled
            // either way.
            handler.removeCallbacks(connectTimeout);
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                report(LeProxy.ACTION_GATT_CONNECTED, null);
                // The result arrives in onServicesDiscovered; until then serial is null and send
                // fails.
                g.discoverServices();
            } else {
                close();
                // GATT_SUCCESS with any other state is a normal disconnect, and any other status
                // is reported as a connect error; for example, the module set to FAIL in
                // MainActivityTest produces the "Connection error" toast.
                report(status == BluetoothGatt.GATT_SUCCESS ? LeProxy.ACTION_GATT_DISCONNECTED
                        : LeProxy.ACTION_CONNECT_ERROR, null);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                // Returns without a report, so no services-discovered event is sent and send keeps
                // returning false.
                return;
            }
            serial = service.getCharacteristic(SERIAL_UUID);
            // Enables local delivery of notifications; the descriptor write below is what asks the
            // module to send them.
            g.setCharacteristicNotification(serial, true);
            BluetoothGattDescriptor ccc = serial.getDescriptor(CCC_UUID);
            ccc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            g.writeDescriptor(ccc);
            // Reported once the descriptor write has been started, not when it completes.
            report(LeProxy.ACTION_GATT_SERVICES_DISCOVERED, null);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            report(LeProxy.ACTION_DATA_AVAILABLE, c.getValue());
        }

        // From API 33 this one is called instead, with the value.
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            report(LeProxy.ACTION_DATA_AVAILABLE, value);
        }
    };
}
