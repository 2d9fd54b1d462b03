/*
 * Bluetooth test screen. Its button sends the ACTION_ENABLE_BLUETOOTH intent to a service whose
 * package Util.resolveService resolves. From onStart to onStop a registered receiver listens for
 * the status-changed broadcast. The receiver writes either the server's Bluetooth address or a
 * failure message into uuidLabel, according to the scan-mode extra.
 */
package com.seltatro.ruulaitv.center.fragment;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.seltatro.ruulaitv.R;
import com.seltatro.utils.Util;

public class BlueToothFragment extends BaseFragment {
    private final static String TAG = BlueToothFragment.class.getSimpleName();

    Button bluetoothSwitcher;
    TextView uuidLabel;
    TextView contentLable;

    @Override
    void initView(FrameLayout title, ViewStub stub) {
        // The title is a plain text label instead of the image used by the other fragments.
        TextView titleTextView = new TextView(getContext());
        titleTextView.setText("蓝牙-测试");
        setTitleView(titleTextView);
        stub.setLayoutResource(R.layout.layout_bluetooth);
        View view = stub.inflate();
        bluetoothSwitcher = (Button) view.findViewById(R.id.button_bluetooth_switcher);
        bluetoothSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent("com.seltatro.rtvservice.syntrol.ACTION_ENABLE_BLUETOOTH");
                try {
                    // The package is set explicitly before starting the service. Any exception
                    // while resolving or starting is logged and reported with a short toast.
                    intent.setPackage(Util.resolveService(getContext(), intent).serviceInfo.packageName);
                    getContext().startService(intent);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage(), e);
                    Toast.makeText(getContext(), "未安装星川游戏中心客户端", Toast.LENGTH_SHORT).show();
                }
            }
        });

        uuidLabel = (TextView) view.findViewById(R.id.textView_bluetooth_uuid);
        contentLable = (TextView) view.findViewById(R.id.textView_bluetooth_content);
    }


    @Override
    public void onStart() {
        Log.d(TAG,"onStart");
        super.onStart();
        IntentFilter intentFilter = new IntentFilter("com.seltatro.ruulaitv.ACTION_SYNTROL_BLUETOOTH_STATUS_CHANGED");
        // Registered after super.onStart and unregistered in onStop before super.onStop. Status
        // text therefore updates only while the screen is started, and the pair must stay balanced
        // because unregisterReceiver throws for a receiver that is not registered.
        getContext().registerReceiver(receiver,intentFilter);
    }

    /**
     * A single instance made with the fragment, so onStart and onStop register and unregister the
     * same object.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG,"onReceive");
            String action = intent.getAction();
            if ("com.seltatro.ruulaitv.ACTION_SYNTROL_BLUETOOTH_STATUS_CHANGED".equals(action)) {
                // A missing extra counts as SCAN_MODE_NONE and shows the failure text. Connectable
                // or discoverable modes show the "address" extra, and any other mode is ignored.
                int scanMode = intent.getIntExtra(BluetoothAdapter.EXTRA_SCAN_MODE, BluetoothAdapter.SCAN_MODE_NONE);
                switch (scanMode) {
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE:
                    case BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE:
                        // uuidLabel is null until initView has run.
                        if (uuidLabel != null)
                            uuidLabel.setText("服务器蓝牙地址:" + intent.getStringExtra("address"));
                        break;
                    case BluetoothAdapter.SCAN_MODE_NONE:
                        if (uuidLabel != null)
                            uuidLabel.setText("服务器蓝牙开启失败");
                        break;
                    default:
                        break;
                }
            }
        }
    };

    @Override
    public void onStop() {
        Log.d(TAG,"onStop");
        getContext().unregisterReceiver(receiver);
        super.onStop();
    }
}
