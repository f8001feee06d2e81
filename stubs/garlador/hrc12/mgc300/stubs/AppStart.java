/*
 * The start, not a test. On a phone Android starts MainActivity; here Robolectric is the host, and
 * this class does the host's part: Bluetooth on, the stand-in module in range, the real
 * BleService's binder handed to Robolectric for bindService, MainActivity started. Then it prints
 * what the screen shows. Run: mvn -q test-compile exec:exec@start
 */
package garlador.hrc12.mgc300.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.ixreno.ble.BleService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import garlador.hrc12.mgc300.MainActivity;
import garlador.hrc12.mgc300.R;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        // Robolectric runs only inside its JUnit runner.
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The host's part, then MainActivity started, with its queued work done. */
    public static ActivityController<MainActivity> launch(ModuleStandIn... modules) {
        Application app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {  // none on a phone without Bluetooth
            shadowOf(adapter).setEnabled(true);
        }
        for (ModuleStandIn module : modules) {
            module.advertise();
        }
        BleService service = Robolectric.buildService(BleService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BleService.class), service.onBind(null));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void show() {
        MainActivity activity = launch(new ModuleStandIn("MGC300-BLE", "00:11:22:33:44:55")).get();
        System.out.println(activity.getTitle() + " " + activity.getSupportActionBar().getSubtitle());
        // Robolectric's TabHost keeps the tabs as specs, without indicator views.
        FragmentTabHost host = activity.findViewById(R.id.tabhost);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (String tag : activity.getResources().getStringArray(R.array.fragment_titles)) {
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(shadowOf(host).getSpecByTag(tag));
            titles.append(" [").append(spec.getIndicatorLabel()).append(']');
        }
        System.out.println(titles);
        System.out.println("Current tab: " + host.getCurrentTabTag());
        print(activity.findViewById(R.id.frame_content));
        System.out.println("Latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static void print(View view) {
        if (view instanceof TextView) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println("  - " + list.getItemAtPosition(i));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
