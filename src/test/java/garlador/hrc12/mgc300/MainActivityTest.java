/*
 * Checks MainActivity's start-up, its reaction to each LeProxy event, the connect failure and
 * timeout paths, the Bluetooth-enable request and the back key. Events come either from calling
 * LeProxy.report directly or from connecting to a module whose answer is set. idleFor then
 * delivers the resulting broadcast on the main looper before the assertions run.
 */
package garlador.hrc12.mgc300;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanner;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

import garlador.hrc12.mgc300.stubs.ModuleStandIn;
import garlador.hrc12.mgc300.util.BlueModel;
import garlador.hrc12.mgc300.util.LeProxy;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsVersionTabsAndSavedDevices() {
        // JSON in the shape Gson writes for a BlueModel, with name and address fields.
        saveDevices("[{\"name\":\"Gen A\",\"address\":\"" + ADDRESS + "\"}]");
        start();
        assertEquals("1.0", activity.getSupportActionBar().getSubtitle());
        String[] titles = activity.getResources().getStringArray(R.array.fragment_titles);
        // Three tabs are expected, each found by its title as the tag and labelled with it.
        assertEquals(3, titles.length);
        for (String title : titles) {
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(tabHost()).getSpecByTag(title));
            assertEquals(title, spec.getIndicatorLabel());
        }
        // BlueModel equality compares addresses only, so this checks that the saved address was
        // restored.
        assertEquals(Collections.singletonList(new BlueModel("Gen A", ADDRESS)), activity.datas);
        // Nothing granted yet: location is asked in the one request that can be open.
        String[] asked = shadowOf(activity).getNextStartedActivityForResult().intent
                .getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
    }

    @Test
    public void noAdapterToastsAndNothingSavedGivesEmptyList() {
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        start();
        assertTrue(ShadowToast.showedToast("蓝牙不可用"));
        assertTrue(activity.datas.isEmpty());
    }

    @Test
    public void connectionEventsToastSwitchTabAndSetFlags() {
        start();
        // action, toast, then tab, connect and needCode after it; each starts on the scan tab,
        // connected but for the connected event, and with needCode false.
        Object[][] cases = {
                {LeProxy.ACTION_GATT_CONNECTED, "Connected ", 2, true, true},
                {LeProxy.ACTION_GATT_SERVICES_DISCOVERED, "Services discovered: ", 1, true, false},
                {LeProxy.ACTION_GATT_DISCONNECTED, "Disconnected ", 0, false, true},
                {LeProxy.ACTION_CONNECT_ERROR, "Connection error ", 0, false, true},
                {LeProxy.ACTION_CONNECT_TIMEOUT, "Connect timeout ", 0, false, true}};
        for (Object[] c : cases) {
            tabHost().setCurrentTab(1);
            // connect starts false only for the connected event, so that event is seen turning it
            // on and each ending event turning it off.
            activity.connect = c[0] != LeProxy.ACTION_GATT_CONNECTED;
            activity.needCode = false;
            // Null data is enough, as these events carry none; the toast shows only the prefix and
            // the address.
            LeProxy.getInstance().report((String) c[0], ADDRESS, null);
            // The local broadcast is delivered on the main looper, so the looper must run before
            // asserting.
            idleFor(0);
            assertEquals(c[1] + ADDRESS, ShadowToast.getTextOfLatestToast());
            // Connected moves to tab 2, each ending event to tab 0, and the discovered event
            // leaves tab 1 as it was.
            assertEquals(c[2], tabHost().getCurrentTab());
            assertEquals(c[3], activity.connect);
            assertEquals(c[4], activity.needCode);
        }
    }

    @Test
    public void failedConnectGivesErrorAndSilentModuleTimesOut() {
        ModuleStandIn module = new ModuleStandIn("Gen A", ADDRESS);
        // With FAIL the attempt is expected to end in a connection error and a return to tab 0.
        module.answer = ModuleStandIn.Answer.FAIL;
        start(module);
        tabHost().setCurrentTab(2);
        LeProxy.getInstance().connect(ADDRESS);
        idleFor(0);
        assertEquals("Connection error " + ADDRESS, ShadowToast.getTextOfLatestToast());
        assertEquals(0, tabHost().getCurrentTab());

        // With NEVER no state change comes, so only the timeout can end the attempt.
        module.answer = ModuleStandIn.Answer.NEVER;
        LeProxy.getInstance().connect(ADDRESS);
        // One millisecond short of CONNECT_TIMEOUT the latest toast is still the earlier error.
        idleFor(BleService.CONNECT_TIMEOUT - 1);
        assertEquals("Connection error " + ADDRESS, ShadowToast.getTextOfLatestToast());
        idleFor(1);
        assertEquals("Connect timeout " + ADDRESS, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void bluetoothOffAsksToEnableAndDecliningCloses() {
        start();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        // Pausing and resuming makes the activity check the adapter again, which is now off.
        controller.pause().resume();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        assertEquals(LeScanner.REQUEST_ENABLE_BT, request.requestCode);
        // Declining the request finishes the activity.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void firstBackPressOnlyToasts() {
        start();
        // onKeyDown returns true, so the first back press is consumed.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
