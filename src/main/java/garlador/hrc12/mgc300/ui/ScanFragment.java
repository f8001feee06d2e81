/*
 * Serves as LeScanner's listener for the scan tab. The button first passes the permission and
 * location checks, then clears the list and starts a scan, and the button stays disabled until the
 * scan stops. Each found device is added once, matched by address through BlueModel.equals. A tap
 * stops the scan, saves the device as JSON in the activity's list if it is new, and connects
 * through FirstFragment.connect.
 */
package garlador.hrc12.mgc300.ui;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.gson.Gson;
import com.ixreno.ble.scan.LeScanner;
import com.ixreno.ble.scan.OnLeScanListener;

import garlador.hrc12.mgc300.MainActivity;
import garlador.hrc12.mgc300.R;
import garlador.hrc12.mgc300.util.BlueModel;

/**
 * The scan tab: scans for modules and lists each found device once; tapping one saves it in
 * MainActivity.datas and connects to it.
 */
public class ScanFragment extends Fragment implements OnLeScanListener {
    private Button btnScan;
    private ArrayAdapter<BlueModel> found;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity main = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_scan, container, false);
        found = new ArrayAdapter<>(main, android.R.layout.simple_list_item_1);
        ListView list = view.findViewById(R.id.list_scan);
        list.setAdapter(found);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Stops scanning before connecting; onScanStop then enables the button again.
                LeScanner.stopScan();
                BlueModel device = found.getItem(position);
                // contains compares addresses, so tapping a device that is already saved neither
                // duplicates it nor rewrites the preferences.
                if (!main.datas.contains(device)) {
                    main.datas.add(device);
                    // The whole list is stored as one JSON string under SPNAME.
                    main.edit.putString(MainActivity.SPNAME, new Gson().toJson(main.datas)).apply();
                }
                FirstFragment.connect(main, device);
            }
        });
        btnScan = view.findViewById(R.id.btn_scan);
        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan(main);
            }
        });
        return view;
    }

    /** Scans once the app may see and use the location, else opens the setting that is missing. */
    private void scan(MainActivity main) {
        // Permission is checked before location, so a user missing both is sent to the app
        // settings first.
        if (!LeScanner.hasFineLocationPermission(main)) {
            LeScanner.startAppDetailsActivity(main);
        } else if (!LeScanner.isLocationEnabled(main)) {
            LeScanner.requestEnableLocation(main);
        } else {
            found.clear();
            LeScanner.startScan(this);
        }
    }

    @Override
    public void onScanStart() {
        btnScan.setEnabled(false);
    }

    @Override
    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
        BlueModel model = new BlueModel(device.getName(), device.getAddress());
        // getPosition uses equals, so a device seen again, even under another name, is skipped.
        if (found.getPosition(model) < 0) {
            found.add(model);
        }
    }

    @Override
    public void onScanStop() {
        btnScan.setEnabled(true);
    }
}
