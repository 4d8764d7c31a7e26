package com.lorvetix.arcade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorvetix.arcade.activity.MainActivity;
import com.lorvetix.arcade.activity.ScanBluetoothActivity;
import com.lorvetix.arcade.bluetooth.BluetoothController;
import com.lorvetix.arcade.custom.CustomFragment;
import com.lorvetix.arcade.e.HexUtil;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/**
 * Robolectric keeps the app's static state from one test to the next in the same JVM; reset()
 * puts back what a new process has. The toy is Robolectric's Bluetooth shadow.
 */
public final class TestSupport {

    public static void reset() throws Exception {
        // Nulling the singletons makes the next getInstance or EventBus.getDefault build fresh
        // ones, so no subscriber from a finished activity stays registered.
        setStatic(BluetoothController.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
        BluetoothController.connected = false;
        BluetoothController.connecting = false;
        BluetoothController.connectedGatt = null;
        BluetoothController.connectedCharacteristic = null;
        MainActivity.maxPower = 11;
        MainActivity.recording = false;
        ScanBluetoothActivity.mbLink201 = false;
        MyApplication.setRunning(true);
        CustomFragment.buzzSending = false;
        CustomFragment.twirlSending = false;
        // The adapter shadow is shared state too; a test that turns Bluetooth off would leave it
        // off for every later test.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The target is a static field, so the receiver is null. The name must match exactly, or
     * getDeclaredField throws NoSuchFieldException.
     */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Each call makes a new shadow device. The name decides whether the scan screen accepts or
     * lists it, as the scan tests show.
     */
    public static BluetoothDevice toy(String name, String address) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        return device;
    }

    /** Gives the gatt being connected the toy's service fff0 with its writable characteristic fff6, then connects it. */
    public static BluetoothGatt acceptConnection() {
        // A connect() must already have run; before that connectedGatt is null.
        BluetoothGatt gatt = BluetoothController.connectedGatt;
        BluetoothGattService service = new BluetoothGattService(
                UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000fff6-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        // The service is added before the connection is announced, so a discovery started from the
        // connected callback finds fff0.
        shadowOf(gatt).addDiscoverableService(service);
        // This replaces the app's callback on the shadow. Only the two overridden callbacks ever
        // reach the app afterwards.
        shadowOf(gatt).setGattCallback(new DisconnectionLater(shadowOf(gatt).getGattCallback()));
        shadowOf(gatt).notifyConnection(gatt.getDevice().getAddress());
        return gatt;
    }

    /**
     * Android delivers a disconnection to the app's callback later, from another thread. Robolectric
     * calls it inside gatt.disconnect() while the gatt still counts as connected, so the app's own
     * disconnect in that callback would recurse; this posts it to the main looper instead.
     */
    private static class DisconnectionLater extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        DisconnectionLater(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // A connection passes straight through, so the test sees it at once. Every other
            // state, disconnecting included, waits until the main looper runs.
            if (newState == BluetoothProfile.STATE_CONNECTED) app.onConnectionStateChange(gatt, status, newState);
            else new Handler(Looper.getMainLooper()).post(() -> app.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            app.onServicesDiscovered(gatt, status);
        }
    }

    /** Connects a toy through BluetoothController as the scan screen does. */
    public static BluetoothGatt connectToy(String name) {
        // The address is fixed, so every connectToy targets the same device.
        BluetoothController.getInstance(RuntimeEnvironment.getApplication()).connect(toy(name, "00:11:22:33:44:55"), null);
        return acceptConnection();
    }

    /** Every activity the given one started since the last call, as class name or action. */
    public static List<String> started(Activity activity) {
        List<String> started = new ArrayList<>();
        // getNextStartedActivity removes each intent it returns, so a later call sees only newer
        // starts. Callers use this to drop earlier launches.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Explicit intents give their class name. Implicit ones, such as the Bluetooth enable
            // request or app settings, give their action.
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        return started;
    }

    /** The last packet the toy received, as hex. */
    public static String written() {
        byte[] bytes = shadowOf(BluetoothController.connectedGatt).getLatestWrittenBytes();
        // Null until something has been written to this gatt.
        return bytes == null ? null : HexUtil.bytesToHex(bytes);
    }

    /** Runs the main looper until the condition holds, for work that background threads post. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, true);
    }

    /** Waits until the condition holds, running the main looper between checks when asked to. */
    public static void waitFor(BooleanSupplier condition, boolean runLooper) throws InterruptedException {
        // The limit is ten seconds of wall-clock time, not looper time, because background threads
        // run in real time.
        long end = System.currentTimeMillis() + 10000;
        // If the condition already holds, this returns without sleeping or running the looper.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
            // With runLooper false, work posted from background threads piles up unrun, so a test
            // can catch it while it is pending.
            if (runLooper) shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * This advances the fake clock and runs the delayed messages that fall due. Real background
     * threads do not speed up.
     */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
