package garlador.hrc12.mgc300.util;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ixreno.ble.BleService;

/**
 * Hands the app's connect, disconnect and send requests to BleService, and broadcasts its events
 * inside this process with the address of the module.
 */
public final class LeProxy {
    public static final String ACTION_GATT_CONNECTED = ".LeProxy.ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = ".LeProxy.ACTION_GATT_DISCONNECTED";
    public static final String ACTION_CONNECT_ERROR = ".LeProxy.ACTION_CONNECT_ERROR";
    public static final String ACTION_CONNECT_TIMEOUT = ".LeProxy.ACTION_CONNECT_TIMEOUT";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED";
    /** Bytes received from the module, in EXTRA_DATA. */
    public static final String ACTION_DATA_AVAILABLE = ".LeProxy.ACTION_DATA_AVAILABLE";
    public static final String EXTRA_ADDRESS = ".LeProxy.EXTRA_ADDRESS";
    public static final String EXTRA_DATA = ".LeProxy.EXTRA_DATA";

    private static LeProxy instance;
    private BleService bleService;

    private LeProxy() {}

    public static LeProxy getInstance() {
        if (instance == null) {
            instance = new LeProxy();
        }
        return instance;
    }

    public void setBleService(IBinder binder) {
        bleService = ((BleService.LocalBinder) binder).getService();
    }

    /** False while the service is not bound yet or the address is not valid. */
    public boolean connect(String address) {
        return bleService != null && bleService.connect(address);
    }

    public void disconnect(String address) {
        if (bleService != null) {
            bleService.disconnect(address);
        }
    }

    public boolean send(String address, byte[] data) {
        return bleService != null && bleService.send(address, data);
    }

    /** Called by BleService for each event. */
    public void report(String action, String address, byte[] data) {
        Intent intent = new Intent(action).putExtra(EXTRA_ADDRESS, address).putExtra(EXTRA_DATA, data);
        LocalBroadcastManager.getInstance(bleService).sendBroadcast(intent);
    }
}
