/*
 * Keeps one process-wide Bluetooth LE controller that scans for devices whose names match a fixed
 * list, connects to one chosen device and finds a characteristic to write packets to. Scan results
 * go out as DeviceInfo events on EventBus. Connection changes arrive in gattCallback, which starts
 * service discovery on connect; subscribeServices then stores the matching characteristic, enables
 * notifications and sends any packet given to connect. The client, characteristic and flags are
 * static, so the static sendPacket and other classes reach them directly. A BluetoothDevice from a
 * scan must be passed to connect before sendPacket can write anything.
 */
package com.lorvetix.arcade.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.lorvetix.arcade.custom.CustomFragment;
import com.lorvetix.arcade.d.DeviceInfo;
import com.lorvetix.arcade.d.ToggleState;
import com.lorvetix.arcade.e.HexUtil;
import com.lorvetix.arcade.e.Logger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class BluetoothController {

    private BluetoothManager bluetoothManager;
    private BluetoothAdapter bluetoothAdapter;
    public String deviceAddress;
    public String deviceName;
    /**
     * Compared with characters 4 to 7 of a service UUID string; for
     * 0000fff0-0000-1000-8000-00805f9b34fb the first group is 0000fff0, which gives fff0.
     */
    public String shortServiceUuid = "fff0";
    public String shortCharacteristicUuid = "fff6";
    /**
     * Replaced on every connect and used by sendPacket, writeToGatt and the callbacks.
     */
    public static BluetoothGatt connectedGatt;
    public static BluetoothGattCharacteristic connectedCharacteristic;
    /**
     * Set true only when the callback reports STATE_CONNECTED, and false on any other state.
     */
    public static boolean connected = false;
    /**
     * Keyed by the device name from connect; a null or repeated name makes the later entry replace
     * the earlier one.
     */
    public static HashMap<String, BluetoothGatt> gattByName = new HashMap<>();
    public static HashMap<String, BluetoothGattCharacteristic> characteristicByName = new HashMap<>();
    /**
     * Blocks a second connect while one attempt is pending.
     */
    public static boolean connecting;
    private Context context;
    /**
     * Set by connect and written after a characteristic is found and after each descriptor write;
     * nothing here resets it to null.
     */
    private byte[] pendingData;
    /**
     * Addresses already posted in the current scan, so each device is reported once; cleared when
     * a scan starts and when the client is closed or disconnected.
     */
    private static List<String> foundAddresses = new ArrayList<>();
    private static BluetoothController instance;

    private boolean scanning;
    private Handler handler = new Handler();
    /**
     * When true, startScan sets no timeout and onLeScan may post a known device again.
     */
    private boolean scanUntilStopped = false;

    /**
     * These prefixes are compared with the upper-cased UUID string, so they must stay upper case.
     */
    public String serviceUuidPrefixBB03 = "F000BB03";
    public String serviceUuidPrefix6E400001 ="6E400001";
    public String serviceUuidPrefix53300001 ="53300001";
    public String serviceUuidPrefixA0D70001 = "A0D70001";
    public String characteristicUuidPrefixA0D70002 ="A0D70002";
    public String characteristicUuidPrefixF000="F000";
    public String characteristicUuidPrefix53300002 ="53300002";
    public String characteristicUuidPrefix6E400002 ="6E400002";


    /**
     * time for each device added.
     */
    private static long lastScanTime;


    /**
     * A missing LE feature only shows a toast; the adapter is still fetched and may be null, which
     * connect and startScan check. The context kept here is the one from the first getInstance
     * call, and requestBluetoothEnable casts it to Activity.
     */
    private BluetoothController(Context context) {
        PackageManager pm = context.getPackageManager();
        if (!pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(context, "Device does not support Bluetooth4.0", Toast.LENGTH_LONG).show();
        }

        this.context = context;

        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
    }

    /**
     * Closes the current client and clears the found addresses so that a new scan reports every
     * device again.
     */
    public static void closeGatt(){
        if(connectedGatt !=null && foundAddresses != null){
            connectedGatt.close();
            foundAddresses.clear();
        }
    }

    /**
     * Called from the callback on any state other than connected.
     */
    public static void disconnectGatt(){
        if(connectedGatt != null && foundAddresses != null){
            connectedGatt.disconnect();
            foundAddresses.clear();
        }
    }

    /**
     * Accepts a service whose 16-bit part equals shortServiceUuid or whose UUID starts with one of
     * four prefixes, then tests each of its characteristics against shortCharacteristicUuid and
     * four prefixes. For each match it stores the characteristic, posts the connection state,
     * turns on notifications and writes ENABLE_NOTIFICATION_VALUE to every descriptor. When
     * several match, the last one stays in connectedCharacteristic, except that a match starting
     * with F000 ends the loop over that service.
     */
    private void subscribeServices(List<BluetoothGattService> services) {
        if (services == null) {
            return;
        }
        for (BluetoothGattService service : services) {
            // UUID.toString always gives eight hex digits in the first group, so substring(4)
            // keeps the last four.
            String serviceId = service.getUuid().toString().split("-")[0].substring(4);
            if (serviceId.equalsIgnoreCase(shortServiceUuid) ||
                    service.getUuid().toString().toUpperCase().startsWith(serviceUuidPrefixBB03) ||
                    service.getUuid().toString().toUpperCase().startsWith(serviceUuidPrefix6E400001) ||
                    service.getUuid().toString().toUpperCase().startsWith(serviceUuidPrefix53300001) ||
                    service.getUuid().toString().toUpperCase().startsWith(serviceUuidPrefixA0D70001)
            ) {
                Log.e("devtrace",  "进入 "+shortServiceUuid+"     "+service.getUuid().toString());
                List<BluetoothGattCharacteristic> characteristics =
                        service.getCharacteristics();
                for (BluetoothGattCharacteristic c : characteristics) {
                    String charId = c.getUuid().toString().split("-")[0].substring(4);

                    if (charId.equalsIgnoreCase(shortCharacteristicUuid) ||
                            c.getUuid().toString().toUpperCase().startsWith(characteristicUuidPrefixA0D70002) ||
                            c.getUuid().toString().toUpperCase().startsWith(characteristicUuidPrefixF000) ||
                            c.getUuid().toString().toUpperCase().startsWith(characteristicUuidPrefix53300002) ||
                            c.getUuid().toString().toUpperCase().startsWith(characteristicUuidPrefix6E400002)


                    ) {
                        connectedCharacteristic = c;
                        // connected is true here, because discovery is started only after
                        // STATE_CONNECTED.
                        EventBus.getDefault().post(new ToggleState(connected));
                        characteristicByName.put(deviceName, connectedCharacteristic);
                        Log.e("devtrace",  connectedCharacteristic.getUuid().toString());
                        boolean con = connectedGatt.setCharacteristicNotification(connectedCharacteristic,true);
                        Log.e("devtrace",  "订阅通知  :"+con );
                        boolean describing = false;
                        for (BluetoothGattDescriptor descriptor : connectedCharacteristic.getDescriptors()) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            // The write is evaluated before the OR, so every descriptor is written
                            // even after one succeeds; describing ends true if any write was
                            // accepted.
                            describing = connectedGatt.writeDescriptor(descriptor) || describing;
                        }

                        // 如果有需要发送的二进制数据则发送
                        // With a descriptor write outstanding, onDescriptorWrite sends it instead.
                        if (pendingData != null && !describing) {
                            this.writeToGatt(connectedGatt, pendingData);
                        }


                        if(c.getUuid().toString().toUpperCase().startsWith(characteristicUuidPrefixF000)) {
                            break;
                        }
                    }


                }
            }
        }
    }

    /**
     * Creates the instance on the first call; the context passed to later calls is ignored.
     */
    public static BluetoothController getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothController(context);
        }
        return instance;
    }

    /**
     * Refreshes the cache based on reflection
     * @param gatt
     * @return true if the data was refreshed
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt){
        // Looks up the refresh method by reflection; getMethod throws when it is absent, and every
        // failure is logged and gives false.
        try {
            BluetoothGatt localBluetoothGatt = gatt;
            Method localMethod = localBluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                boolean bool = ((Boolean) localMethod.invoke(localBluetoothGatt,new Object[0]))
                        .booleanValue();
                return bool;
            }
        } catch (Exception e) {
            Log.e("MBLight", "An exception occured while refreshing device");
        }
        return false;
    }

    /**
     * Writes only when connected and a characteristic is known; otherwise the packet is dropped.
     * After a write, a packet equal to buzzOffPacket clears buzzSending, one equal to
     * twirlOffPacket clears twirlSending, and one equal to stopAllPacket clears both.
     */
    public static void sendPacket(byte[] packet) {
        Log.w("MBLight", "writing to device! isConnect =" +connected);
        if(connected == true && connectedCharacteristic != null) {
            connectedCharacteristic.setValue(packet);
            connectedGatt.writeCharacteristic(connectedCharacteristic);
            Logger.logMessage("MBLight"+" "+ HexUtil.bytesToHex(packet));

            // The first byte is compared before any later index is read, so the four-byte stop
            // packet fails the first two tests at index 0 and never reaches index 4.
            if(packet[0] == (byte) 0xF0 && packet[1] == 0x00 && packet[2] == 0x00 && packet[3] == 0x00 && packet[4] == 0x00 && packet[5] == (byte) 0xEC){
                CustomFragment.buzzSending = false;
            }else if(packet[0] == (byte) 0xA0 && packet[1] == 0x00 && packet[2] == 0x00 && packet[3] == 0x00 && packet[4] == 0x00 && packet[5] == (byte) 0xEC){
                CustomFragment.twirlSending = false;
            }else if(packet[0] == (byte) 0x1F && packet[1] == 0x00 && packet[2] == 0x00 && packet[3] == (byte) 0xEC){
                CustomFragment.buzzSending = false;
                CustomFragment.twirlSending = false;
            }
        }
    }

    /**
     * Returns true only when a connection was started. It returns false when an attempt is pending
     * or when the device or adapter is missing. The result of the connection arrives later through
     * gattCallback.
     */
    public boolean connect(BluetoothDevice mdevice, byte[] packet) {
        Log.d("MBLink", "Connect state =" + connecting);
        // Only one connection attempt is allowed at a time. connecting is cleared by the
        // connection-state callback, or at once when there is no device or adapter.
        if(!connecting) {
            connecting = true;
            // save packet for use after services are discovered
            this.pendingData = packet;
            if (bluetoothAdapter == null
                    || mdevice == null) {
                Log.d("MBLight", "mBluetoothAdapter =" + bluetoothAdapter+" mdevice ="+mdevice);
                connecting = false;
                return false;
            }
            if (deviceAddress != null
                    && mdevice.getAddress().equals(deviceAddress)) {

            }
            // May be null; it keys both maps.
            this.deviceName = mdevice.getName();
            // The previous client is closed, as it is replaced. autoConnect is false, for a direct
            // connection. The result is assigned before the callback can fire so that the
            // callbacks use connectedGatt.
            if (connectedGatt != null)
                connectedGatt.close();
            connectedGatt = mdevice.connectGatt(context, false, gattCallback);
            refreshDeviceCache(connectedGatt);
            gattByName.put(deviceName, connectedGatt);
            this.deviceAddress = mdevice.getAddress();
            Log.d("MBLight", "connect returning true");
            return true;
        } else {
            Log.d("MBLight", "connect returning false");
        }
        return false;
    }

    /**
     * Works only when the stored context is an Activity; 808 is the request code that activity
     * receives in onActivityResult.
     */
    public void requestBluetoothEnable() {
        Intent eintent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        ((Activity) context).startActivityForResult(eintent, 808);
    }

    /**
     * Returns without scanning when there is no adapter, when Bluetooth is off (after asking to
     * enable it), or while a scan runs. For a timed scan, a delayed task stops it after scanPeriod
     * milliseconds; stopScan removes that task.
     */
    public void startScan(final long scanPeriod) {

        if (bluetoothAdapter == null)
            return;
        if (!bluetoothAdapter.isEnabled()) {
            requestBluetoothEnable();
            return;
        }
        if (scanning)
            return;
        if (!scanUntilStopped) {
            // Stops scanning after a pre-defined scan period.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    bluetoothAdapter.stopLeScan(scanCallback);
                    scanning = false;
                }
            }, scanPeriod);
        }
        scanning = true;
        // Together with the clear below, this makes every matching device be posted afresh.
        lastScanTime = 0;
        foundAddresses.clear();

        bluetoothAdapter.startLeScan(scanCallback);
    }

    /**
     * Read by the next startScan and by every scan result, so set it before starting a scan.
     */
    public void setScanUntilStopped(Boolean set) {
        this.scanUntilStopped = set;
    }

    /**
     * Stop scanning for BLE devices.
     */
    public void stopScan() {
        // Passing null removes every pending task and message on this handler, including the scan
        // timeout.
        handler.removeCallbacksAndMessages(null);
        bluetoothAdapter.stopLeScan(scanCallback);
        scanning = false;
    }

    /**
     * Skips devices with no name or a name outside the fixed list. A new address is recorded and
     * posted. A known address is only logged, unless scanUntilStopped is set and at least ten
     * seconds have passed since the last post of any device; then it is posted again with its
     * current RSSI. Example: posts at 0 s and 4 s leave lastScanTime at 4 s, so a repeat at 12 s
     * (8 s later) is only logged and one at 15 s (11 s later) is posted.
     */
    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

            if (device == null
                    || device.getName() == null)
                return;
            Logger.logMessage("Bluetooth Device:"+device.getName() +"  "+device.getAddress()+" RSSI ="+rssi);
            // Matching is case-sensitive except for the equalsIgnoreCase test and the lower-cased
            // last test.
            if (device.getName().equals("MB Controller")
                    || device.getName().contains("MB Controller")
                    || device.getName().equals("MB LINK 201")
                    || device.getName().equalsIgnoreCase("sync")
                    || device.getName().contains("OhMiBod")
                    || device.getName().contains("DfuTarg")
                    || device.getName().contains("Lush12")
                    || device.getName().toLowerCase().contains("chorus")) {
                if (!foundAddresses.contains(device.getAddress())) {
                    Logger.logMessage("Device Match:" + device.getName());
                    foundAddresses.add(device.getAddress());
                    //send device event eventbus
                    EventBus.getDefault().post(new DeviceInfo(device,rssi));
                    lastScanTime = System.currentTimeMillis();
                } else if (!scanUntilStopped || (scanUntilStopped && (System.currentTimeMillis() - lastScanTime < 10000L))) {
                        Logger.logMessage("Device already added! - " + device.getName() + " " + device.getAddress());
                } else {
                    Logger.logMessage("Device RSSI Update:" + device.getName() + " RSSI =" + rssi);
                    EventBus.getDefault().post(new DeviceInfo(device,rssi));
                    lastScanTime = System.currentTimeMillis();
                }

            }

        }

    };

    /**
     * Runs on a binder thread, not the main thread, and writes the static flags that sendPacket
     * and CustomFragment read.
     */
    private BluetoothGattCallback gattCallback =new BluetoothGattCallback(){

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.d("MBLight","onConnectionStateChange STATE_CONNECTED true");
                // connecting is cleared in both branches, so connect can be called again.
                connecting = false;
                lastScanTime = 0;
                connected = true;
                // Discovery starts on connectedGatt, the client from the latest connect, not on
                // the gatt argument.
                connectedGatt.discoverServices();
                gattByName.put(deviceName, connectedGatt);
            } else {

                Log.d("MBLink","onConnectionStateChange STATE_CONNECTED false");
                lastScanTime = 0;
                connecting = false;
                connected = false;
                Logger.logMessage("发送连接断开的消息");
                // Only a disconnect posts the state here; the connected state is posted by
                // subscribeServices once a characteristic matches.
                EventBus.getDefault().post(new ToggleState(connected));
                // This also clears foundAddresses, so the next scan reports this device again.
                disconnectGatt();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                subscribeServices(gatt.getServices());

            } else {
                Log.e("devtrace",  "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Runs after each descriptor write, so pendingData is written once for every
            // descriptor whose write completes.
            if (pendingData != null) {
                writeToGatt(connectedGatt, pendingData);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        }
    };

    /**
     * Same write as sendPacket without the flag updates; the parameter hides the static field of
     * the same name, and callers pass connectedGatt.
     */
    public void writeToGatt(BluetoothGatt connectedGatt, byte[] packet) {
        Log.w("MBLight", "writing to device! isConnect =" + connected);
        if (connected == true && connectedCharacteristic != null) {
            connectedCharacteristic.setValue(packet);
            connectedGatt.writeCharacteristic(connectedCharacteristic);
            Logger.logMessage(HexUtil.bytesToHex(packet));
        }

    }
}
