/*
 * Drives the saved, scan and monitor tabs end to end against the modules passed to start. It
 * checks what a user would see: list contents, toasts, the current tab and button states.
 * connectSaved seeds one saved device and taps it. The monitor test then reads the version, the
 * alarms and the mode that the module's status bytes produce.
 */
package garlador.hrc12.mgc300.ui;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import garlador.hrc12.mgc300.AppTestBase;
import garlador.hrc12.mgc300.MainActivity;
import garlador.hrc12.mgc300.R;
import garlador.hrc12.mgc300.stubs.ModuleStandIn;
import garlador.hrc12.mgc300.util.BlueModel;
import garlador.hrc12.mgc300.util.LeProxy;

public class TabsTest extends AppTestBase {

    private Button openScanTab(boolean locationOn) {
        // Location is set before the tab opens, so the scan button's checks see it.
        shadowOf(activity.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, locationOn);
        tabHost().setCurrentTab(1);
        // Lets the tab switch settle so the scan fragment's views can be found.
        idleFor(0);
        return activity.findViewById(R.id.btn_scan);
    }

    @Test
    public void scanListsEachModuleOnceAndTapSavesAndConnects() {
        start(new ModuleStandIn("Gen A", ADDRESS), new ModuleStandIn("Gen B", "00:11:22:33:44:66"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        Button scan = openScanTab(true);
        scan.performClick();
        // Disabled, because the scan has started.
        assertFalse(scan.isEnabled());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Each registered callback reports ADDRESS once more; the list stays at two because the
        // repeat is dropped.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, new ScanResult(adapter.getRemoteDevice(ADDRESS), null, -70, 1));
        }
        ListView list = activity.findViewById(R.id.list_scan);
        assertEquals(2, list.getCount());

        BlueModel tapped = (BlueModel) list.getItemAtPosition(0);
        // Tapped twice: the first tap saves and connects, and the second finds the device already
        // saved and only connects.
        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(0);
        idleFor(0);
        // Enabled again, because the tap stopped the scan.
        assertTrue(scan.isEnabled());
        assertEquals(1, activity.datas.size());
        // The preferences hold exactly the Gson JSON of the saved list.
        assertEquals(new Gson().toJson(activity.datas), activity.sharedPreferences.getString(MainActivity.SPNAME, null));
        assertTrue(ShadowToast.showedToast("Connected " + tapped.getAddress()));
    }

    @Test
    public void scanWaitsForLocationPermissionThenLocation() {
        start(new ModuleStandIn("Gen A", ADDRESS));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Permission denied and location off, so each click opens only the first setting that is
        // missing.
        app.denyPermissions(ACCESS_FINE_LOCATION);
        Button scan = openScanTab(false);
        scan.performClick();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        app.grantPermissions(ACCESS_FINE_LOCATION);
        // With permission granted, the next click gets as far as the location check.
        scan.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // No scan was started, so the button stays enabled and the list empty.
        assertTrue(scan.isEnabled());
        assertEquals(0, activity.<ListView>findViewById(R.id.list_scan).getCount());
    }

    /** Starts with the module saved and connects by tapping it on the saved tab. */
    private void connectSaved(ModuleStandIn module) {
        saveDevices("[{\"name\":\"" + module.name + "\",\"address\":\"" + module.address + "\"}]");
        start(module);
        ListView saved = activity.findViewById(R.id.list_saved);
        assertEquals(1, saved.getCount());
        shadowOf(saved).performItemClick(0);
        idleFor(0);
    }

    @Test
    public void savedTabTapConnectsAndDisconnectReturns() {
        connectSaved(new ModuleStandIn("Gen A", ADDRESS));
        assertTrue(ShadowToast.showedToast("Connected " + ADDRESS));
        // Connecting moves to the monitor tab.
        assertEquals(2, tabHost().getCurrentTab());
        assertTrue(activity.connect);

        // Disconnecting returns to the saved tab and clears the activity's connect flag.
        LeProxy.getInstance().disconnect(ADDRESS);
        idleFor(0);
        assertEquals("Disconnected " + ADDRESS, ShadowToast.getTextOfLatestToast());
        assertEquals(0, tabHost().getCurrentTab());
        assertFalse(activity.connect);
    }

    @Test
    public void monitorShowsVersionAlarmsAndModeAndSwitchesMode() {
        ModuleStandIn module = new ModuleStandIn("Gen A", ADDRESS);
        module.status[0] = 1 << 3;  // s1 bit 3: under battery
        module.status[4] = 1 << 1;  // s5 bit 1: gen overcurrent
        module.status[5] = 1 << 1;  // s6: auto
        connectSaved(module);
        TextView version = activity.findViewById(R.id.tv_version);
        // The first poll runs as soon as the monitor tab resumes, so the version is shown and
        // needCode cleared right after connecting.
        assertEquals("Software version : S2.1\nHardware version : H1.0", version.getText().toString());
        assertFalse(activity.needCode);

        // One more second brings the next poll, which now asks for status.
        idleFor(1000);
        TextView alarms = activity.findViewById(R.id.tv_alarm);
        assertEquals("Under Battery Warn\nGen Overcurrent warn", alarms.getText().toString());
        Button auto = activity.findViewById(R.id.btn_auto);
        Button stop = activity.findViewById(R.id.btn_stop);
        assertTrue(auto.isSelected());

        stop.performClick();
        // The stop button sends mode 2, and the module keeps it as bit 2 of s6.
        assertEquals(1 << 2, module.status[5]);
        // After the locale change, the next status reply is expected to give the alarm text from
        // the zh resources.
        RuntimeEnvironment.setQualifiers("zh");
        idleFor(1000);
        assertTrue(stop.isSelected());
        assertFalse(auto.isSelected());
        assertEquals("电池欠压警告\n发电过流警告", alarms.getText().toString());
    }
}
