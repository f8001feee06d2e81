/*
 * Drives the monitor tab from a one-second poll and an in-process data receiver; both start in
 * onResume and stop in onPause. While the activity's needCode flag is set, the poll asks for the
 * version. A reply that parses as a version is shown and clears needCode, so later polls ask for
 * status instead. A status reply whose function byte and CRC check out updates the alarm text and
 * selects the button of the current mode. Every frame goes to the address stored in the activity's
 * intent.
 */
package garlador.hrc12.mgc300.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;

import garlador.hrc12.mgc300.MainActivity;
import garlador.hrc12.mgc300.R;
import garlador.hrc12.mgc300.util.CHexConver;
import garlador.hrc12.mgc300.util.Hex2String;
import garlador.hrc12.mgc300.util.HexCode;
import garlador.hrc12.mgc300.util.LeProxy;

/**
 * The monitor tab: while connected, polls the controller once a second (the version first, then
 * its status bits) and shows its alarms and mode; the mode buttons switch the mode.
 */
public class MonitorFragment extends Fragment {
    /** In the order of Hex2String.STATE_AUTO, STATE_STOP, STATE_TEST. */
    private static final int[] MODE_BUTTONS = {R.id.btn_auto, R.id.btn_stop, R.id.btn_test};

    /**
     * Main-looper handler, so the polls run on the same thread that receives the local broadcasts.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final View[] modeButtons = new View[MODE_BUTTONS.length];
    private TextView tvVersion;
    private TextView tvAlarm;

    private final Runnable poll = new Runnable() {
        @Override
        public void run() {
            MainActivity main = (MainActivity) getActivity();
            // Nothing is sent while disconnected, but the poll keeps rescheduling itself, so
            // sending resumes after a connect.
            if (main.connect) {
                send(main.needCode ? new byte[]{(byte) 0xA5, (byte) 0xA5, HexCode.getIndexByte()}
                        : HexCode.get01CommandHex(0, 80));
            }
            // Reposts itself every second until onPause removes it.
            handler.postDelayed(this, 1000);
        }
    };

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            MainActivity main = (MainActivity) getActivity();
            byte[] data = intent.getByteArrayExtra(LeProxy.EXTRA_DATA);
            // A reply is tried as a version first; only when it is not one is it checked as a
            // status frame.
            String version = Hex2String.getVersion(main, CHexConver.byte2HexStr(data));
            if (version != null) {
                tvVersion.setText(version);
                main.needCode = false;
            } else if (data[1] == HexCode.FUN_MARK_01 && HexCode.crcCheck(data)) {
                showStatus(main, data);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_monitor, container, false);
        tvVersion = view.findViewById(R.id.tv_version);
        tvAlarm = view.findViewById(R.id.tv_alarm);
        for (int i = 0; i < MODE_BUTTONS.length; i++) {
            // Mode numbers start at 1, so auto is 1, stop 2 and test 3, the same numbers
            // showStatus compares.
            final int state = i + 1;
            modeButtons[i] = view.findViewById(MODE_BUTTONS[i]);
            modeButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    send(HexCode.get05CommandHex(state));
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver,
                new IntentFilter(LeProxy.ACTION_DATA_AVAILABLE));
        // post rather than postDelayed, so the first request goes out as soon as the tab shows.
        handler.post(poll);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume, so a hidden tab neither polls nor receives.
        handler.removeCallbacks(poll);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    private void send(byte[] frame) {
        // The address FirstFragment.connect stored; BleService.send refuses a frame for any other
        // address.
        String address = getActivity().getIntent().getStringExtra(MainActivity.EXTRA_DEVICE_ADDRESS);
        LeProxy.getInstance().send(address, frame);
    }

    /** data is 01 01 0A s1..s10 crcL crcH: status byte k is data[2 + k]. */
    private void showStatus(Context context, byte[] data) {
        ArrayList<String> alarms = new ArrayList<>();
        // By the layout above, data[3], data[4], data[5], data[7] and data[8] are s1, s2, s3, s5
        // and s6.
        Hex2String.getAlarmList(alarms, data[3], 1, 5, Hex2String.Alarm_C, Hex2String.Alarm_E, context);
        Hex2String.getAlarmList(alarms, data[4], 2, 7, Hex2String.ShutDown1_C, Hex2String.ShutDown1_E, context);
        Hex2String.getAlarmList(alarms, data[5], 1, 7, Hex2String.ShutDown2_C, Hex2String.ShutDown2_E, context);
        Hex2String.getAlarmList(alarms, data[7], 0, 1, Hex2String.Alarm_C2, Hex2String.Alarm_E2, context);
        tvAlarm.setText(TextUtils.join("\n", alarms));
        // Only the button whose number equals the state is selected; a state outside 1 to 3 clears
        // all three.
        int state = Hex2String.getState(data[8]);
        for (int i = 0; i < modeButtons.length; i++) {
            modeButtons[i].setSelected(state == i + 1);
        }
    }
}
