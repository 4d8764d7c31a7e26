/*
 * Finds nearby Bluetooth devices, lists them strongest signal first and connects to one, then
 * hands over to SettingActivity once the connection is reported. onCreate wires the views, asks
 * for location permission and starts a scan through BluetoothController. Each DeviceInfo posted on
 * EventBus lands in DataEvent, which updates the sorted list and re-arms a delayed DECIDE message;
 * that handler either connects on its own or shows the list and connect button for a choice.
 * Connection outcomes arrive as ToggleState events in receiveEvent, which ends a failed attempt,
 * or on success starts the device-buzz wait or leaves for SettingActivity. Blocking waits run on a
 * single-thread executor and post UI work back through the main-thread handler, and volatile flags
 * shared by both threads stop taps and buttons from starting overlapping attempts.
 */
package com.lorvetix.arcade.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.instabug.library.Instabug;
import com.lorvetix.arcade.MyApplication;
import com.lorvetix.arcade.R;
import com.lorvetix.arcade.bluetooth.BluetoothController;
import com.lorvetix.arcade.d.DeviceInfo;
import com.lorvetix.arcade.d.ToggleState;
import com.lorvetix.arcade.e.ErrorDialogs;
import com.lorvetix.arcade.e.Logger;
import com.lorvetix.arcade.e.PreferenceStore;
import com.lorvetix.arcade.e.ProtocolUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScanBluetoothActivity extends AppCompatActivity {

    private ListView deviceList;
    private Button connectButton;
    private TextView jumpText, noDeviceText, introText;
    /**
     * Scan results shown by the list, kept sorted by DataEvent. The adapter reads this list
     * directly, so every change here is followed by a notify call on the adapter.
     */
    private List<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    private List<String> deviceAddresses = new ArrayList<String>();
    private BluetoothController bleManager;
    /**
     * Starts false and is set only in onActivityResult. So the first startScan of each activity
     * instance launches the system request to enable Bluetooth, and scanning begins only after
     * that request returns RESULT_OK.
     */
    private boolean bluetoothEnabled;
    private DeviceAdapter deviceAdapter;
    /**
     * Holds user-given names keyed by device MAC address; the adapter prefers them over the name
     * the device reports.
     */
    private PreferenceStore deviceNameStore;
    private ProgressDialog progressDialog = null;
    private LinearLayout  logLayout;
    private ScrollView logScrollView;
    /**
     * Limits requestStoragePermissions to one request per activity instance, although
     * checkLocationPermission calls it on every pass.
     */
    private boolean permissionRequested = false;
    /**
     * Public and static so the value survives finish(). It is set true when the connected device's
     * name contains "MB LINK 201", and false on the skip link and on every other successful
     * hand-over.
     */
    public static Boolean mbLink201=false;

    /**
     * Device picked by a row tap in the multiple-device flow; null means none. The adapter checks
     * the row whose address matches it.
     */
    private BluetoothDevice selectedDevice = null;
    /**
     * When true, a decision over several distinct addresses lets the user choose instead of
     * connecting automatically, and a successful connection buzzes the device before the connect
     * button hands over.
     */
    private boolean multipleDevicesSupported = true;
    /**
     * Volatile because the executor thread reads these in its polling loops while main-thread code
     * changes them. connecting blocks new row taps during an attempt, scanning blocks a second
     * search, and waitingForConnection lets receiveEvent end the buzz wait.
     */
    private volatile boolean connecting = false, scanning = false, waitingForConnection = false;
    /**
     * Created with the no-argument constructor during activity construction, so it runs on the
     * main looper. Its only sent message is DECIDE, and handleMessage treats every message as that
     * decision, taken once results have stopped arriving.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Logger.logError("Device size in handler = " + devices.size());

            // A single result is connected to at once. Example: one device seen 1 s into the scan
            // makes DataEvent replace the pending decision with one at 4 s, and this branch
            // connects to it then.
            if (devices.size() == 1) {
                logLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = new TextView(ScanBluetoothActivity.this);
                        tv.setTextColor(0xffff8f96);
                        tv.setText("On connection...");
                        logLayout.addView(tv);

                        scrollLogToBottom();
                    }
                });
                Logger.logError("Connecting to device " + devices.get(0).getDevice().getAddress());
                bleManager.connect(devices.get(0).getDevice(), null);
            } else if (devices.size() > 1) {
                // Several entries sharing one address are one device, so the first is connected to
                // directly.
                if (allDevicesSameAddress(devices)) {
                    Logger.logError("Connecting to first device " + devices.get(0).getDevice().getAddress());
                    bleManager.connect(devices.get(0).getDevice(), null);

                } else {
                    // With the choice disabled, the first entry is connected to; after DataEvent's
                    // sort this is the strongest signal.
                    if (!multipleDevicesSupported) {
                        logLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                TextView tv = new TextView(ScanBluetoothActivity.this);
                                tv.setTextColor(0xffff8f96);
                                tv.setText("On connection...");
                                logLayout.addView(tv);

                                scrollLogToBottom();
                            }
                        });
                        Logger.logError("Multiple found. Connecting to first device " + devices.get(0).getDevice().getAddress());
                        bleManager.connect(devices.get(0).getDevice(), null);
                    } else {
                        // Ends the automatic path and shows the list and connect button; from here
                        // a row tap starts the connection.
                        scanning = false;
                        deviceList.setVisibility(View.VISIBLE);
                        connectButton.setVisibility(View.VISIBLE);
                        noDeviceText.setText(R.string.multiple_device);
                        searchButton.setVisibility(View.INVISIBLE);
                        introText.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                // No result arrived before the deadline set by startScan. Clearing scanning lets
                // the search button start a new scan.
                scanning = false;
                logLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        TextView tv = new TextView(ScanBluetoothActivity.this);
                        tv.setTextColor(0xffff8f96);
                        tv.setText("Device not found !");
                        logLayout.addView(tv);

                        scrollLogToBottom();
                    }
                });

            }
        }
    };

    private void scrollLogToBottom() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs as a later handler message, after the newly added line has been queued for
                // layout. The offset is content height minus viewport height: 900 - 600 = 300
                // scrolls down by 300, and nothing scrolls while the log still fits.
                int logScrollOffset = logLayout.getMeasuredHeight() - logScrollView.getHeight();
                if (logScrollOffset > 0) {
                    logScrollView.scrollTo(0, logScrollOffset);
                }
            }
        });
    }

    /**
     * Blocks the calling thread, polling once per second until BluetoothController reports a
     * connection, or until receiveEvent reports a failure. It is only run on the executor, never on
     * the main thread.
     */
    private void buzzDeviceWhenConnected() {
        // Set before the loop because receiveEvent checks this flag first; a failure event clears
        // it, and the check below then returns.
        waitingForConnection = true;
        while (true) {
            try {
                // An exception thrown by the sleep is swallowed, and the connection check still
                // runs on that pass.
                Thread.sleep(1 * 1000);
                Log.w("MBLight", "BleManager.isConnect " + BluetoothController.connected);
            } catch (Exception e) {
            }

            if (BluetoothController.connected) {
                break;
            }
            // A failure reported meanwhile ends the wait and the attempt, so rows can be tapped.
            if (!waitingForConnection || !connecting) {
                connecting = false;
                return;
            }
        }
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Log.w("MBLight", "Buzzing device!");
                byte[] packet = new byte[]{
                        (byte) 0xFF, (byte) 0x98, 0x1E, 0x02,
                        0x0A, 0x2B, 0x1E, 0x01,
                        0x32, 0x47, 0x0A, 0x02,
                        0x32, 0x2B, (byte) 0xC8, 0x00, (byte) 0xEC
                };

                // calculate checksum
                packet[15] = ProtocolUtil.checksum(packet);

                // By this point index 15 of the array has been overwritten with ProtocolUtil's
                // checksum of the whole array, so the packet is sent with that checksum.
                BluetoothController.sendPacket(packet);

                // Clearing connecting re-enables row taps and the connect button, which both
                // require it false. It also closes the dialog that the row tap opened.
                connecting = false;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        };
        // The send and dialog work is posted to the main thread because this method runs on the
        // executor.
        handler.post(runnable);
    }

    private ExecutorService executor = null;
    private Button searchButton;

    /**
     * Asks for external-storage read and write together under request code 13 when either is
     * missing. The answer reaches onRequestPermissionsResult, whose case for 13 only clears
     * scanning.
     */
    private void requestStoragePermissions() {
        if (permissionRequested) {
            return;
        }
        permissionRequested = true;
        int writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean noStorage = (writePermission != PackageManager.PERMISSION_GRANTED)
                | (readPermission != PackageManager.PERMISSION_GRANTED);
        if (noStorage) {
            Logger.logMessage("开始申请读写权限");
            ActivityCompat.requestPermissions(this, new
                    String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 13);
        } else {
            Logger.logMessage(" 不用  申请读写权限");
        }
    }

    /**
     * Used at startup on API 23 and later. It scans at once if coarse location is granted;
     * otherwise it requests both location permissions, and onRequestPermissionsResult passes the
     * answer to checkLocationPermission.
     */
    private void requestLocationPermission() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_ACCESS_LOCATION);
        } else {
            startScan();
        }
    }

    /**
     * Second-stage check after a permission answer or a search tap. It scans when coarse location
     * is granted; otherwise it clears scanning and shows an explanation whose button either asks
     * again or opens this app's settings page.
     */
    private void checkLocationPermission() {
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (locationPermission != PackageManager.PERMISSION_GRANTED) {
            scanning = false;
            // After an earlier plain denial this is true, so the dialog asks again. When it is
            // false, for example after the user blocked further prompts, another request shows
            // nothing, so the dialog sends the user to settings instead.
            boolean show = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION);
            if (show) {
                ErrorDialogs.showErrorDialog(this, "Bluetooth access will not work without location permission.", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(ScanBluetoothActivity.this,
                                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                                PERMISSION_REQUEST_COARSE_LOCATION);
                    }
                });
            } else {
                ErrorDialogs.showErrorDialog(this,
                        "Bluetooth access will not work without location permission. Please change it in settings.", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The package URI makes the details screen open for this app
                                // specifically.
                                Uri uri = Uri.fromParts("package", getPackageName(), null);
                                intent.setData(uri);
                                startActivity(intent);
                            }
                        });
            }
        } else {
            startScan();
        }
        // Called on both branches, but the permissionRequested flag allows only one storage
        // request per activity instance.
        requestStoragePermissions();
    }

    static final int REQUEST_ACCESS_LOCATION = 5656;
    static final int PERMISSION_REQUEST_COARSE_LOCATION = 1000;

    /**
     * Collects the distinct MAC addresses and returns true only for exactly one, so an empty list
     * gives false. Example: addresses A, A, A give {A} and true, while A, B, A give two addresses
     * and false.
     */
    private boolean allDevicesSameAddress(List<DeviceInfo> devices) {
        Set<String> address = new HashSet<String>();
        for (int i = 0; i < devices.size(); i++) {
            if (!address.contains(devices.get(i).getDevice().getAddress())) {
                address.add(devices.get(i).getDevice().getAddress());
            }
        }
        return address.size() == 1;
    }

    /**
     * Requests the first scan, or the permission that leads to it, before the lists are reset and
     * the adapter is created. startScan posts its adapter notifications to the list view, so they
     * run after this method has set the adapter.
     */
    private void setupDeviceList() {
        deviceNameStore = new PreferenceStore(this);


        // Runtime location permission exists only from API 23, and Bluetooth scanning needs it
        // there; older versions scan directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestLocationPermission();
        } else {
            startScan();
        }

        devices.clear();
        deviceAddresses.clear();
        deviceAdapter = new DeviceAdapter();
        deviceList.setAdapter(deviceAdapter);
    }

    private void setUpListeners() {
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                // Ignores taps while an attempt is under way. connecting stays true until the buzz
                // is sent, a failure event arrives or the tap deselects a row.
                if (connecting) {
                    return;
                }
                connecting = true;

                // The previous choice may still be connected. Stop its buzzing, then drop the GATT
                // link one second later, so the stop packet is sent before the link closes.
                if (selectedDevice != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            stopBuzzing();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    BluetoothController.disconnectGatt();
                                }
                            }, 1000);
                        }
                    };
                    handler.post(runnable);
                }

                // A checked box marks the current selection. Tapping a checked row therefore
                // deselects it and ends the attempt without connecting.
                CheckBox switc = arg1.findViewById(R.id.checkbox);
                if (switc.isChecked()) {
                    selectedDevice = null;
                    connecting = false;
                } else {
                    selectedDevice = devices.get(position).getDevice();
                }

                // Redraws the rows so that only the newly selected one shows as checked.
                deviceAdapter.notifyDataSetChanged();

                if (selectedDevice != null) {
                    // Copied to a final local so the task connects to the device that was tapped,
                    // whatever selectedDevice becomes later.
                    final BluetoothDevice device = selectedDevice;
                    progressDialog.show();
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // wait until the previous connection is gone
                            while (true) {
                                try {
                                    Thread.sleep(1 * 1000);
                                    Log.w("MBLight", "BleManager.isConnect " + BluetoothController.connected);
                                } catch (Exception e) {
                                }

                                // With nothing connected, the loop breaks after the first
                                // one-second sleep, so every tap waits at least a second before
                                // connecting.
                                if (!BluetoothController.connected) {
                                    break;
                                }
                            }
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.show();
                                    Log.w("MBLight", "connecting to device ");
                                    // The device tapped is connected, even if new results have
                                    // re-sorted the list since.
                                    bleManager.connect(device, null);
                                }
                            };
                            handler.post(runnable);
                        }
                    };
                    // The single-thread executor runs these waits one at a time, so a buzz wait
                    // queued later by receiveEvent starts only after this task has finished.
                    executor.execute(runnable);

                }
            }
        });

        deviceList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showRenameDialog(position);
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Needs a selected device and no attempt in progress. In the normal flow,
                // connecting was cleared when the buzz packet was sent.
                if ((selectedDevice != null) && !connecting) {

                    logLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            TextView tv = new TextView(ScanBluetoothActivity.this);
                            tv.setTextColor(0xffff8f96);
                            tv.setText("On connection...");
                            logLayout.addView(tv);

                            scrollLogToBottom();
                        }
                    });


                    connectButton.setVisibility(View.INVISIBLE);
                    deviceList.setVisibility(View.INVISIBLE);
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            // Stops the buzzing, then one second later calls receiveEvent with
                            // null. Only a non-null false counts as failure, so null takes the
                            // success branch; connecting is false here, so it skips the buzz,
                            // keeps the link and opens SettingActivity.
                            stopBuzzing();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    receiveEvent(null);
                                }
                            }, 1000);
                        }
                    };
                    handler.post(runnable);
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignores presses while a scan or decision is pending. handleMessage,
                // receiveEvent, a refused Bluetooth request and permission answers clear this
                // flag.
                if (scanning) {
                    return;
                }
                scanning = true;
                MyApplication.setDebugMode(false);

                try {
                    // Empties the list and drops any current link; the permission check then
                    // starts a fresh scan if location is granted.
                    deviceAdapter.notifyDataSetInvalidated();
                } catch (Exception e) {
                }

                devices.clear();
                deviceAddresses.clear();

                try {
                    deviceAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                }

                BluetoothController.disconnectGatt();
                checkLocationPermission();
            }
        });

        jumpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skips connecting. It opens SettingActivity with no device, resets mbLink201, and
                // stops receiving events before finishing.
                scanning = false;
                mbLink201=false;
                Intent intent = new Intent(ScanBluetoothActivity.this, SettingActivity.class);
                startActivity(intent);
                EventBus.getDefault().unregister(ScanBluetoothActivity.this);
                finish();
            }
        });
    }
    /**
     * Looks up the views the rest of the class uses and labels the version text from the package
     * info; a lookup failure is only logged.
     */
    private void initViews() {
        TextView textView = findViewById(R.id.version);
        try {
            String pkName = this.getPackageName();
            String versionName = this.getPackageManager().getPackageInfo(pkName, 0).versionName;
            textView.setText("version : " + versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("MBLink", e);
        }

        deviceList = findViewById(R.id.list_bluetooth);
        connectButton = findViewById(R.id.connect);
        noDeviceText = findViewById(R.id.nodevice);
        introText = findViewById(R.id.intro);

        RelativeLayout rel = findViewById(R.id.relative);


        searchButton = findViewById(R.id.search);
        jumpText = findViewById(R.id.tv_jump);

        logLayout = findViewById(R.id.scrollView);
        logScrollView = findViewById(R.id.sc_view);

    }

    /**
     * When OK is pressed, saves the typed name under the MAC address of the entry at position. The
     * name is keyed by device, not by row, so it stays with the device when the list re-sorts.
     */
    private void showRenameDialog(final int position) {
        final EditText input = new EditText(ScanBluetoothActivity.this);

        new AlertDialog.Builder(ScanBluetoothActivity.this)
                .setTitle(R.string.edit_name)
                .setView(input)
                .setPositiveButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                String newName = input.getText().toString();
                                deviceNameStore.putString(
                                        devices.get(position).getDevice().getAddress(),
                                        newName);
                                deviceAdapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Clears the list and drops any GATT link. It then either scans for ten seconds or, if
     * Bluetooth has not yet been confirmed on, asks the system to enable it and lets
     * onActivityResult call this method again.
     */
    private void startScan() {
        Log.w("MBLight", "scan device called!");
        try {
            MyApplication.setDebugMode(false);
            if (deviceList != null) {
                // The adapter notifications are posted to run later on the main thread. Their try
                // blocks swallow failures, such as the adapter not yet being set.
                deviceList.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            deviceAdapter.notifyDataSetInvalidated();
                        } catch (Exception e) {
                        }
                    }
                });
            }


            devices.clear();
            deviceAddresses.clear();
            if (deviceList != null) {
                deviceList.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            deviceAdapter.notifyDataSetChanged();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            BluetoothController.disconnectGatt();
        } catch (Exception e) {
            // A failure during the reset clears scanning, but the scan below is still attempted.
            scanning = false;
        }
        if (bluetoothEnabled) {

            logLayout.post(new Runnable() {
                @Override
                public void run() {
                    TextView tv = new TextView(ScanBluetoothActivity.this);
                    tv.setTextColor(0xffff8f96);
                    tv.setText("Searching now...");
                    logLayout.addView(tv);

                    scrollLogToBottom();
                }
            });
            // Scans for ten seconds. The fallback decision comes 2 s after the scan ends in
            // multiple-device mode (12,000 ms) and 0.5 s after it otherwise (10,500 ms), and
            // DataEvent replaces it whenever a result arrives.
            bleManager.startScan(10 * 1000);
            if (multipleDevicesSupported)
                handler.sendEmptyMessageDelayed(DECIDE, 10 * 1000 + 2000);
            else
                handler.sendEmptyMessageDelayed(DECIDE, 10 * 1000 + 500);
        } else {

            //Triggers a request to enable Bluetooth LE.
            Intent enableBtIntent = new Intent(
                    BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent,
                    REQUEST_ENABLE_BT);
        }
    }

    static final int REQUEST_ENABLE_BT = 808;
    // The decision message's what; posted runnables have what 0.
    static final int DECIDE = 1;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                // Only a confirmed enable sets bluetoothEnabled and rescans. A refusal clears
                // scanning so that search can be pressed again.
                if (resultCode == RESULT_OK) {
                    bluetoothEnabled = true;
                    startScan();
                } else {
                    bluetoothEnabled = false;
                    scanning = false;
                }
                break;
            // Routes this code to the same check that follows a permission answer.
            case REQUEST_ACCESS_LOCATION: {
                checkLocationPermission();
            }
            break;
        }
    }

    /**
     * Sends a fixed packet through BluetoothController. Both callers post it to the main thread
     * and wait one second after it before disconnecting or handing over.
     */
    private void stopBuzzing() {
        Log.w("MBLight", "Stop Buzzing device!");
        byte[] packet = new byte[]{
                (byte) 0xF0, (byte) 0x00, 0x00, 0x00,
                0x00, (byte) 0xEC
        };

        BluetoothController.sendPacket(packet);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scanbluetooth);

        // The controller and executor are created before setupDeviceList, because its scan and the
        // later taps use them.
        bleManager = BluetoothController.getInstance(this);
        executor = Executors.newSingleThreadExecutor();
        getSupportActionBar().hide();
        // Cannot be cancelled by touch or back, so only code closes it: the buzz, a failure event
        // or onPause.
        progressDialog = new ProgressDialog(ScanBluetoothActivity.this);
        progressDialog.setMessage("Please Wait");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(false);
        SharedPreferences sp =
                getSharedPreferences("mblink", MODE_PRIVATE);
        if (sp.getBoolean("support_multiple_devices", true)) {
            multipleDevicesSupported = true;
        } else {
            multipleDevicesSupported = true;
        }
        // Passes the multiple-device flag on to the controller as its scan-until-stopped setting.
        BluetoothController.getInstance(ScanBluetoothActivity.this).setScanUntilStopped(multipleDevicesSupported);

        // Registered before the scan starts so that result and outcome events reach this activity.
        // receiveEvent and the skip link unregister early when leaving.
        EventBus.getDefault().register(this);

        // initViews must run before setupDeviceList, which sets the adapter on the list view, and
        // setUpListeners needs both.
        initViews();
        setupDeviceList();
        setUpListeners();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // shutdownNow discards queued tasks, so no wait that has not yet started runs after the
        // activity is gone.
        executor.shutdownNow();
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void DataEvent(final DeviceInfo info) {
        Logger.logError("New device received! " + info.getDevice());
        if (deviceList != null) {
            deviceList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        deviceAdapter.notifyDataSetInvalidated();
                    } catch (Exception e) {

                    }
                }
            });
        }

        // contains and indexOf use DeviceInfo's equality. A match only gets the new RSSI; the rest
        // of the stored entry stays as it was.
        if (devices.contains(info)) {
            int index = devices.indexOf(info);
            devices.get(index).setRssi(info.getRssi());
        } else {
            devices.add(info);
        }



        // Sorts strongest first: RSSI -80, -60, -75 becomes -60, -75, -80. Collections.sort is
        // stable, so equal values keep their arrival order, and the automatic connect paths take
        // the first entry.
        Collections.sort(devices, new Comparator<DeviceInfo>() {

            @Override
            public int compare(DeviceInfo lhs, DeviceInfo rhs) {
                return lhs.getRssi() > rhs.getRssi() ? -1 : (lhs.getRssi() == rhs.getRssi() ? 0 : 1);
            }
        });
        if (deviceList != null) {
            deviceList.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        deviceAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                    }
                }
            });
        }
        Logger.logError("Device size in listener = " + devices.size());

        // Replaces any pending decision so it fires 3 s after the most recent result; runnables
        // posted to the handler stay.
        handler.removeMessages(DECIDE);
        handler.sendEmptyMessageDelayed(DECIDE, 3000);
    }

    public void click(View view) {
        try {
            // Shows the Instabug prompt; any exception it throws is ignored.
            Instabug.show();
        } catch (Exception e) {
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both location request codes go to checkLocationPermission, which scans on a grant or
        // explains a denial. Storage code 13 and any other code only clear scanning.
        switch (requestCode) {
            case REQUEST_ACCESS_LOCATION:
            case PERMISSION_REQUEST_COARSE_LOCATION:
                checkLocationPermission();
                break;
            case 13:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    int result = grantResults[1];

                }
                scanning = false;
                break;
            default:
                scanning = false;
        }
    }

    @Override
    public void onPause() {
        // Closes the progress dialog when the activity leaves the screen, so a visible dialog
        // never outlives the pause.
        if (progressDialog.isShowing())
            progressDialog.dismiss();
        super.onPause();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receiveEvent(final ToggleState state) {
        Log.w("MBLight", "receiveEvent Called!");
        if (state != null)
            Logger.logWarning("MBLight: " + state.getValue());
        // Any outcome ends the scan phase, which lets the search button start a scan again.
        scanning = false;
        if ((state != null) && (!state.getValue())) {
            // Failure during the buzz wait. Clearing the flag makes buzzDeviceWhenConnected
            // return, and that method clears connecting itself.
            if (waitingForConnection) {
                waitingForConnection = false;
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                return;
            }

            // Failure of a row-tap connection only re-enables taps; the list stays on screen for
            // another choice.
            if (connecting) {
                connecting = false;
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                return;
            }
            // Otherwise an automatic connection failed. The search controls come back and the list
            // is hidden.
            searchButton.setVisibility(View.VISIBLE);
            introText.setVisibility(View.VISIBLE);
            noDeviceText.setText(R.string.no_device_connected);
            deviceList.setVisibility(View.INVISIBLE);
            logLayout.post(new Runnable() {
                @Override
                public void run() {
                    TextView tv = new TextView(ScanBluetoothActivity.this);
                    tv.setTextColor(0xffff8f96);
                    // The message depends on whether the list is still on screen.
                    if (deviceList.getVisibility() == View.VISIBLE)
                        tv.setText(" Connection failed , Please retry!");
                    else
                        tv.setText(" Connection failed , Please rescan!");
                    logLayout.addView(tv);

                    scrollLogToBottom();
                }
            });


        } else {
            // In the multiple-device flow, a row tap's connection does not end here. The buzz wait
            // runs on the executor, and the connect button later completes the hand-over.
            if (multipleDevicesSupported && connecting) {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        buzzDeviceWhenConnected();
                    }
                };
                executor.execute(runnable);
                return;
            }
            // Stops the scan, then sets mbLink201 from the controller's current device name before
            // leaving.
            BluetoothController.getInstance(ScanBluetoothActivity.this).stopScan();

            if(BluetoothController.getInstance(ScanBluetoothActivity.this).deviceName.contains("MB LINK 201")){
                mbLink201 = true;
            }
            else{
                mbLink201 = false;
            }
            Intent intent = new Intent(ScanBluetoothActivity.this, SettingActivity.class);
            startActivity(intent);
            // Unregistered before finish so that no later event reaches this finishing activity;
            // onDestroy unregisters again.
            EventBus.getDefault().unregister(this);
            if (deviceList != null) {
                deviceList.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            deviceAdapter.notifyDataSetInvalidated();
                        } catch (Exception e) {
                        }
                    }
                });
            }
            if (devices != null) {
                devices.clear();
                deviceAddresses.clear();
                if (deviceList != null) {
                    deviceList.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                deviceAdapter.notifyDataSetChanged();
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }

            logLayout.post(new Runnable() {
                @Override
                public void run() {
                    TextView tv = new TextView(ScanBluetoothActivity.this);
                    tv.setTextColor(0xffff8f96);
                    tv.setText("Connection success !");
                    logLayout.addView(tv);

                    scrollLogToBottom();
                }
            });

            finish();
        }
    }

    /**
     * Binds rows straight from devices by position, so every change to that list must be followed
     * by a notify call.
     */
    private class DeviceAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return devices.size();
        }

        @Override
        public Object getItem(int position) {
            return devices.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row counts as selected when its address equals selectedDevice's address, so the
            // check stays on the same device after a re-sort.
            Boolean isselected = (selectedDevice != null) &&
                    selectedDevice.getAddress().equals(
                            devices.get(position).getDevice().getAddress()
                    );

            // Rows are recycled. The holder is built once per inflated view, and on reuse only the
            // rename tag is refreshed, so tapping the rename text opens the dialog for the
            // position currently bound.
            if (convertView == null) {
                convertView = LayoutInflater.from(ScanBluetoothActivity.this)
                        .inflate(R.layout.item_find_ble, null);

                holder = new ViewHolder();
                holder.nameText = convertView.findViewById(R.id.textview_ble_name);
                holder.macText = convertView.findViewById(R.id.textview_ble_mac);
                holder.checkBox = convertView.findViewById(R.id.checkbox);
                holder.signalImage = convertView.findViewById(R.id.signal);
                holder.renameText = convertView.findViewById(R.id.textview_rename);
                holder.renameText.setTag(position);
                holder.renameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int position = (int) v.getTag();
                        showRenameDialog(position);
                    }
                });
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                holder.renameText.setTag(position);
            }

            // A stored rename for the MAC address takes priority over the name the device reports.
            if (deviceNameStore.getString(devices
                    .get(position).getDevice().getAddress(), null) != null) {
                holder.nameText.setText(deviceNameStore.getString(devices
                        .get(position).getDevice().getAddress(), null));
            } else {
                holder.nameText.setText(devices.get(position).getDevice()
                        .getName());
            }
            holder.checkBox.setChecked(isselected);

            int rssi = devices.get(position).getRssi();
            // Maps RSSI in dBm to five bars: -70 and above shows bar5, above -86 bar4, above -100
            // bar3, above -110 bar2, and anything lower bar1. For example, -90 fails the first two
            // tests and shows bar3.
            int resource = rssi >= -70 ? R.mipmap.bar5 : (
                    rssi > -86 ? R.mipmap.bar4 : (
                            rssi > -100 ? R.mipmap.bar3 : (
                                    rssi > -110 ? R.mipmap.bar2 : R.mipmap.bar1
                            )
                    )
            );
            holder.signalImage.setImageResource(resource);

            holder.macText.setText(devices.get(position).getDevice().getAddress());
            return convertView;
        }

        class ViewHolder {
            TextView nameText;
            TextView macText;
            CheckBox checkBox;
            ImageView signalImage;
            TextView renameText;
        }
    }
}
