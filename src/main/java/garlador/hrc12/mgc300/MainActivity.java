/*
 * Hosts a tabbed screen for a Bluetooth LE app and ties it to the connection state. onCreate loads
 * a saved device list from shared preferences as JSON and requests storage and location
 * permissions. It then builds three fragment tabs, binds BleService and registers a local
 * receiver. The receiver turns connection broadcasts into toasts, tab switches and the public
 * connect and needCode flags. onResume asks for Bluetooth whenever it is off, declining that
 * request closes the activity, and Back must be pressed twice within two seconds to exit.
 */
package garlador.hrc12.mgc300;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.Toast;

import com.ixreno.ble.BleService;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.utils.ToastUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import garlador.hrc12.mgc300.ui.FirstFragment;
import garlador.hrc12.mgc300.ui.MonitorFragment;
import garlador.hrc12.mgc300.ui.ScanFragment;
import garlador.hrc12.mgc300.util.BlueModel;
import garlador.hrc12.mgc300.util.LeProxy;

public class MainActivity extends AppCompatActivity {
    private static final String TAG = "MainActivity";

    /**
     * These are tab indices: initView adds tabs in this order, and the receiver switches tabs by
     * these numbers, so both depend on them matching.
     */
    private static final int FRAGMENT_SAVED = 0;
    private static final int FRAGMENT_SCAN = 1;
    private static final int FRAGMENT_CONNECTED = 2;

    private MainActivity mContext;
    /**
     * getData always assigns a non-null list here, empty when nothing is stored.
     */
    public ArrayList<BlueModel> datas;
    public SharedPreferences sharedPreferences;
    /**
     * The editor is created once in initSP and kept, so other code can reuse it.
     */
    public SharedPreferences.Editor edit;
    public boolean needCode = true;  //true=code needed
    public boolean connect = false;  //false=disconnect
    public static final String SPNAME = "BLADDRESS";
    private FragmentTabHost fragmentTabHost;
    public static final String EXTRA_DEVICE_NAME    = "extra_device_name";
    public static final String EXTRA_DEVICE_ADDRESS    = "extra_device_address";
    /**
     * Time of the last Back press that showed the exit prompt; it starts at 0, so the first press
     * always prompts.
     */
    private long firstTime;

    /**
     * Actions are matched as exact strings, so a sender must use these same names through
     * LocalBroadcastManager for the receiver to see them.
     */
    private IntentFilter makeFilter() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(".LeProxy.ACTION_GATT_CONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_ERROR");
        intentFilter.addAction(".LeProxy.ACTION_CONNECT_TIMEOUT");
        intentFilter.addAction(".LeProxy.ACTION_GATT_SERVICES_DISCOVERED");
        return intentFilter;
    }

    private final BroadcastReceiver mLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If the extra is absent, address is null and the toasts show the word null.
            String address = intent.getStringExtra(".LeProxy.EXTRA_ADDRESS");
            String action = intent.getAction();
            switch (action) {
                case ".LeProxy.ACTION_GATT_CONNECTED":
                    ToastUtil.show(mContext,getString(R.string.scan_connected) + " " + address);
                    // Switch tab
                    fragmentTabHost.setCurrentTab(FRAGMENT_CONNECTED);
                    // Every connection outcome sets needCode back to true, and only a connect sets
                    // connect to true.
                    connect = true;
                    needCode = true;
                    break;

                case ".LeProxy.ACTION_GATT_DISCONNECTED":
                    ToastUtil.show(mContext, getString(R.string.scan_disconnected) + " " + address);
                    //Jump to SAVED
                    fragmentTabHost.setCurrentTab(FRAGMENT_SAVED);
                    connect = false;
                    needCode = true;
                    break;

                case ".LeProxy.ACTION_CONNECT_ERROR":
                    ToastUtil.show(mContext, getString(R.string.scan_connection_error) + " " + address);
                    //Back to SAVED
                    fragmentTabHost.setCurrentTab(FRAGMENT_SAVED);
                    connect = false;
                    needCode = true;
                    break;

                case ".LeProxy.ACTION_CONNECT_TIMEOUT":
                    ToastUtil.show(mContext, getString(R.string.scan_connect_timeout) + " " + address);
                    //Back to SAVED
                    fragmentTabHost.setCurrentTab(FRAGMENT_SAVED);
                    connect = false;
                    needCode = true;
                    break;
                // Service discovery only shows a toast and leaves the tab and both flags as they
                // are.
                case ".LeProxy.ACTION_GATT_SERVICES_DISCOVERED":
                    ToastUtil.show(mContext, "Services discovered: " + address);
                    break;

            }
        }
    };
    private final ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // LeProxy gets the binder here; the disconnect callback only logs, so nothing in this
            // class clears it.
            LeProxy.getInstance().setBleService(iBinder);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.w(TAG, "onServiceDisconnected()");
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on while this activity's window is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_main);
        // The subtitle is the version name, or empty if the lookup fails.
        getSupportActionBar().setSubtitle(getAppVersion());           //Add Version ID

        mContext = this;

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Only one request can be open at a time, so the later ones in getPermission and
            // applypermission are refused while this one is; it asks for what they ask.
            String[] mPermissionList = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};
            ActivityCompat.requestPermissions(this, mPermissionList, 1);
        }

        // initSP loads datas before anything else runs, and initView runs before the receiver is
        // registered because the receiver switches tabs through fragmentTabHost.
        initSP();
        getPermission();
        applypermission();
        checkBT();
        initView();

        // Bind service
        bindService(new Intent(this, BleService.class), mConnection, Context.BIND_AUTO_CREATE);

        // Get intent action and register receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(
                mLocalReceiver, makeFilter()
        );
    }

    private void initSP() {//Load Data
        sharedPreferences = getSharedPreferences(SPNAME, MODE_PRIVATE);
        edit = sharedPreferences.edit();

        getData();
    }

    public void getData() {
        Gson gson = new Gson();
        // The list is stored under the key SPNAME in a file also named SPNAME; with no stored
        // value Gson gets null and returns null, which is then replaced by an empty list.
        String json = sharedPreferences.getString(SPNAME, null);
        Type type = new TypeToken<List<BlueModel>>() {
        }.getType();
        ArrayList<BlueModel> list = gson.fromJson(json, type);
        if (list == null) {
            list = new ArrayList<>();
        }
        this.datas = list;
    }

    private void getPermission() {
        // All three permission requests in onCreate use request code 1.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission
                    .WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        }
    }

    public void applypermission() {
        // Request fine location permission at runtime if not yet granted
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int checkpermiss = ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (checkpermiss != PackageManager.PERMISSION_GRANTED) {
                Log.e("permission", "动态申请");
                ActivityCompat.requestPermissions(this, new
                        String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);

            }
        }
    }

    private void checkBT() {
        // A null adapter means the device has no Bluetooth; startup goes on, and the null check in
        // onResume skips the enable request.
        if (BluetoothAdapter.getDefaultAdapter() == null) {
            Toast.makeText(this, "蓝牙不可用", Toast.LENGTH_SHORT).show();
        }
    }

    private String getAppVersion() {
        PackageInfo info;
        String versionName = "";
        // Any exception leaves versionName empty rather than stopping onCreate.
        try {
            info = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception ex) {
        }
        return versionName;
    }

    private void initView() {
        String[] fragments = getResources().getStringArray(R.array.fragment_titles);
        fragmentTabHost = findViewById(R.id.tabhost);
        fragmentTabHost.setup(this, getSupportFragmentManager(), R.id.frame_content);
        //Add Tabs
        for (int i = 0; i < fragments.length; i++) {
            TabHost.TabSpec ts = fragmentTabHost.newTabSpec(fragments[i]);
            ts.setIndicator(fragments[i]);
            switch (i) {
                case FRAGMENT_SAVED:
                    fragmentTabHost.addTab(ts, FirstFragment.class, null);
                    break;
                case FRAGMENT_SCAN:
                    fragmentTabHost.addTab(ts, ScanFragment.class, null);
                    break;
                case FRAGMENT_CONNECTED:
                    fragmentTabHost.addTab(ts, MonitorFragment.class, null);
                    break;
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // This runs on every resume, so the enable prompt comes back each time the activity
        // returns while Bluetooth is off.
        if (adapter != null && !adapter.isEnabled()) {
            LeScanner.requestEnableBluetooth(this);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Declining the Bluetooth request closes the activity; other results go to the superclass.
        if (requestCode == LeScanner.REQUEST_ENABLE_BT && resultCode == RESULT_CANCELED) {
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Undoes the receiver registration and service binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLocalReceiver);
        unbindService(mConnection);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is consumed here, so the default finish never runs; exitApp decides instead.
            exitApp(2000);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void exitApp(long timemils) {
        // With presses at 10,000 ms and 11,500 ms, the gap of 1500 is under 2000, so the app
        // exits; a second press at 12,500 ms would prompt again and reset firstTime.
        if ((System.currentTimeMillis() - firstTime) >= timemils) {
            ToastUtil.show(this, "再按一次退出程序");
            firstTime = System.currentTimeMillis();
        } else {
            finish();
            // After finish, System.exit ends the whole process.
            System.exit(0);
        }
    }
}
