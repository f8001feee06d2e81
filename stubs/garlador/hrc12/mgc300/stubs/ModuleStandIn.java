/*
 * Stand-in for a device: the BLE module and the generator-set controller wired to it, on
 * Robolectric's Bluetooth shadows. It advertises with a name and address, accepts a GATT connection
 * (or fails it, or never answers), offers the serial service and answers what the app writes:
 * 01 status reads from its ten status bytes, 05 mode writes (coil 1 to 3 sets that mode's bit in
 * status byte 6; the reply echoes the request) and the A5 A5 version query. A frame with a bad CRC
 * gets no answer.
 */
package garlador.hrc12.mgc300.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.ixreno.ble.BleService;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.charset.StandardCharsets;

import garlador.hrc12.mgc300.util.Hex2String;
import garlador.hrc12.mgc300.util.HexCode;

public class ModuleStandIn {
    public enum Answer { CONNECT, FAIL, NEVER }

    public final String name;
    public final String address;
    /** Status bytes s1..s10 of the controller. */
    public final byte[] status = new byte[10];
    public String hardware = "H1.0";
    public String software = "S2.1";
    public Answer answer = Answer.CONNECT;

    public ModuleStandIn(String name, String address) {
        this.name = name;
        this.address = address;
    }

    /** Puts the module in range: found by a scan, and accepting GATT connections. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -60, 0));
    }

    private void accept(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattCallback app = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(BleService.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BleService.SERIAL_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(BleService.CCC_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(serial);
        // Between the app and the shadow: each write the app makes is answered as a notification.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] reply = answer(c.getValue());
                if (reply != null) {
                    app.onCharacteristicChanged(g, c, reply);
                }
            }
        });
        // The link comes up later, as a radio's does.
        new Handler(Looper.getMainLooper()).post(() -> {
            if (answer == Answer.CONNECT) {
                shadow.notifyConnection(address);
            } else if (answer == Answer.FAIL) {
                app.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            }
        });
    }

    /** The controller's reply to one frame, or null for none. */
    byte[] answer(byte[] frame) {
        if (frame.length >= 2 && frame[0] == (byte) 0xA5 && frame[1] == (byte) 0xA5) {
            // A5 A5 index 00 00 h1..h4 00 s1..s4: the versions as ASCII at bytes 5..8 and 10..13.
            byte[] reply = new byte[14];
            reply[0] = reply[1] = (byte) 0xA5;
            reply[2] = frame.length > 2 ? frame[2] : 0;
            System.arraycopy(hardware.getBytes(StandardCharsets.US_ASCII), 0, reply, 5, 4);
            System.arraycopy(software.getBytes(StandardCharsets.US_ASCII), 0, reply, 10, 4);
            return reply;
        }
        if (frame.length != 8 || frame[0] != 1 || !HexCode.crcCheck(frame)) {
            return null;
        }
        int start = Hex2String.intValue(frame[2], frame[3]);
        if (frame[1] == HexCode.FUN_MARK_01) {
            int bytes = (Hex2String.intValue(frame[4], frame[5]) + 7) / 8;
            byte[] reply = new byte[3 + bytes + 2];
            reply[0] = 1;
            reply[1] = 1;
            reply[2] = (byte) bytes;
            System.arraycopy(status, start / 8, reply, 3, Math.min(bytes, status.length - start / 8));
            byte[] crc = HexCode.getCRCCode(reply);
            reply[3 + bytes] = crc[0];
            reply[4 + bytes] = crc[1];
            return reply;
        }
        if (frame[1] == HexCode.FUN_MARK_05 && start >= 1 && start <= 3) {
            status[5] = (byte) (status[5] & ~0x0E | 1 << start);
            return frame.clone();
        }
        return null;
    }
}
