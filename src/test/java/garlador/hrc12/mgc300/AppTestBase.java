/*
 * Lets each app test launch MainActivity through AppStart with the modules it needs, seed saved
 * devices beforehand, run the main looper by hand and reach the tab host. Scanning and the
 * activity are torn down after every test.
 */
package garlador.hrc12.mgc300;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentTabHost;

import com.ixreno.ble.scan.LeScanner;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import garlador.hrc12.mgc300.stubs.AppStart;
import garlador.hrc12.mgc300.stubs.ModuleStandIn;

/** Starts MainActivity as the start does, and ends it after each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final String ADDRESS = "00:11:22:33:44:55";
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected MainActivity start(ModuleStandIn... modules) {
        controller = AppStart.launch(modules);
        // Kept so the helpers and end can use the controller and activity.
        return activity = controller.get();
    }

    /** Saved devices as MainActivity keeps them, for the next start. */
    protected static void saveDevices(String json) {
        // commit writes at once, so the devices are stored before start reads them.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.SPNAME, 0).edit()
                .putString(MainActivity.SPNAME, json).commit();
    }

    protected static void idleFor(long millis) {
        // Runs every main-looper task due within millis on the test clock, which delivers local
        // broadcasts and fires timeouts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected FragmentTabHost tabHost() {
        return activity.findViewById(R.id.tabhost);
    }

    @After
    public void end() {
        // LeScanner is used through static calls, so a scan left running would carry into the next
        // test.
        LeScanner.stopScan();
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }
}
