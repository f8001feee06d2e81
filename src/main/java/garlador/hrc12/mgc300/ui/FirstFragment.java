/*
 * Builds the saved tab as a list bound to the activity's datas. A tap stores the chosen address in
 * the activity's intent and then asks LeProxy to connect. ScanFragment calls the same static
 * connect, so both tabs start a connection the same way.
 */
package garlador.hrc12.mgc300.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import garlador.hrc12.mgc300.MainActivity;
import garlador.hrc12.mgc300.R;
import garlador.hrc12.mgc300.util.BlueModel;
import garlador.hrc12.mgc300.util.LeProxy;

/**
 * The saved tab: lists MainActivity.datas; tapping a device connects to it.
 */
public class FirstFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final MainActivity main = (MainActivity) getActivity();
        ListView list = (ListView) inflater.inflate(R.layout.fragment_first, container, false);
        // The adapter wraps main.datas itself, so devices the scan tab adds go into the list this
        // tab shows.
        list.setAdapter(new ArrayAdapter<>(main, android.R.layout.simple_list_item_1, main.datas));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                connect(main, main.datas.get(position));
            }
        });
        return list;
    }

    /** Connects to a device and keeps its address in the activity's intent for the monitor. */
    static void connect(MainActivity main, BlueModel device) {
        // Written first, because MonitorFragment reads this extra to address every frame it sends.
        main.getIntent().putExtra(MainActivity.EXTRA_DEVICE_ADDRESS, device.getAddress());
        LeProxy.getInstance().connect(device.getAddress());
    }
}
