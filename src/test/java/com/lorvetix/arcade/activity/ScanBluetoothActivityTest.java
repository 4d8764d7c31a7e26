/*
 * Drives ScanBluetoothActivity against Robolectric's Bluetooth shadows. openAndAnswerBluetooth
 * grants location, builds the screen and answers the enable-Bluetooth request it starts.
 * startScanning then returns the single LE scan callback, into which tests feed toys with chosen
 * signal strengths. After 3 s of idling, a single accepted toy is connected directly, while two
 * are shown as a list whose rows connect on tap. Connections run through BluetoothController and
 * are completed by TestSupport.acceptConnection; some of the work happens off the main thread, so
 * waitFor polls while running the main looper, and log() gathers the status lines.
 */
package com.lorvetix.arcade.activity;

import static com.lorvetix.arcade.TestSupport.idleFor;
import static com.lorvetix.arcade.TestSupport.started;
import static com.lorvetix.arcade.TestSupport.toy;
import static com.lorvetix.arcade.TestSupport.waitFor;
import static com.lorvetix.arcade.TestSupport.written;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lorvetix.arcade.R;
import com.lorvetix.arcade.TestSupport;
import com.lorvetix.arcade.bluetooth.BluetoothController;
import com.lorvetix.arcade.e.ErrorDialogFragment;
import com.lorvetix.arcade.e.PreferenceStore;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScanBluetoothActivityTest {

    private ScanBluetoothActivity activity;
    private ActivityController<ScanBluetoothActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /** Opens the scan screen with location granted and answers the Bluetooth enable request. */
    private void openAndAnswerBluetooth(int answer) {
        // Granted up front, so the screen goes straight to asking for Bluetooth.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        activity = Robolectric.buildActivity(ScanBluetoothActivity.class).setup().get();
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        // RESULT_OK starts the scan; RESULT_CANCELED leaves no scan callback registered.
        shadowOf(activity).receiveResult(enable, answer, null);
    }

    private BluetoothAdapter.LeScanCallback startScanning() {
        openAndAnswerBluetooth(Activity.RESULT_OK);
        return shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
    }

    private String log() {
        LinearLayout log = activity.findViewById(R.id.scrollView);
        StringBuilder text = new StringBuilder();
        // Each status line is its own TextView child of the scrollView layout.
        for (int i = 0; i < log.getChildCount(); i++) text.append(((TextView) log.getChildAt(i)).getText()).append('\n');
        return text.toString();
    }

    @Test
    public void oneToyIsConnectedAndOpensSettings() throws Exception {
        BluetoothAdapter.LeScanCallback scan = startScanning();
        // The stronger result at -40 is passed over for the other one, so the name, not the
        // signal, decides what is connected.
        scan.onLeScan(toy("Speaker", "AA:00:00:00:00:01"), -40, new byte[0]);
        scan.onLeScan(toy("MB LINK 201", "AA:00:00:00:00:02"), -60, new byte[0]);
        idleFor(3000);

        assertEquals("AA:00:00:00:00:02", BluetoothController.connectedGatt.getDevice().getAddress());
        TestSupport.acceptConnection();
        // Accepting the connection moves on to settings and finishes the scan screen.
        assertEquals(Arrays.asList(SettingActivity.class.getName()), started(activity));
        assertTrue(activity.isFinishing());
        assertTrue(ScanBluetoothActivity.mbLink201);

        BluetoothController.sendPacket(new byte[]{(byte) 0xF0, 0, 0, 0, 0, (byte) 0xEC});
        // acceptConnection gave the gatt its fff6 characteristic, so sendPacket now reaches the
        // toy.
        assertEquals("f000000000ec", written());
    }

    /** Scans two supported toys, which show as a list. */
    private ListView listTwoToys() {
        BluetoothAdapter.LeScanCallback scan = startScanning();
        scan.onLeScan(toy("sync", "AA:00:00:00:00:01"), -80, new byte[0]);
        scan.onLeScan(toy("OhMiBod 2", "AA:00:00:00:00:02"), -60, new byte[0]);
        idleFor(3000);
        return activity.findViewById(R.id.list_bluetooth);
    }

    /** Taps the first row, lets its toy connect and waits for the packet it is sent. */
    private void identifyFirstToy(ListView list) throws InterruptedException {
        // Row 0 is the stronger toy after sorting.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Connecting happens after work off the main thread, so this polls while running the
        // looper.
        waitFor(() -> BluetoothController.connectedGatt != null);
        assertEquals("AA:00:00:00:00:02", BluetoothController.connectedGatt.getDevice().getAddress());
        TestSupport.acceptConnection();
        // The identify packet follows the accepted connection.
        waitFor(() -> written() != null);
        idleFor(100);
    }

    @Test
    public void severalToysAreListedStrongestFirstAndTheTappedOneIdentifiesItself() throws Exception {
        ListView list = listTwoToys();
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect).getVisibility());
        // Listing alone connects nothing.
        assertNull(BluetoothController.connectedGatt);
        View first = list.getChildAt(0);
        assertEquals("OhMiBod 2", ((TextView) first.findViewById(R.id.textview_ble_name)).getText().toString());
        assertEquals("AA:00:00:00:00:02", ((TextView) first.findViewById(R.id.textview_ble_mac)).getText().toString());
        assertEquals(R.mipmap.bar5, shadowOf(((ImageView) first.findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());
        // -60 shows five bars and -80 shows four.
        assertEquals(R.mipmap.bar4, shadowOf(((ImageView) list.getChildAt(1).findViewById(R.id.signal)).getDrawable()).getCreatedFromResId());

        identifyFirstToy(list);
        assertTrue(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        // The identify packet, with its checksum of bytes 1..14 at byte 15.
        assertEquals("ff981e020a2b1e0132470a02322bc8b6ec", written());
        // Identifying keeps the screen open; only the connect button moves on.
        assertTrue(started(activity).isEmpty());

        activity.findViewById(R.id.connect).performClick();
        idleFor(1000);
        // 1000 ms after the tap, the off packet has gone to the toy and settings are open.
        assertEquals("f000000000ec", written());
        assertEquals(Arrays.asList(SettingActivity.class.getName()), started(activity));
    }

    @Test
    public void theTappedToyIsConnectedWhileNewResultsReorderTheList() throws Exception {
        ListView list = listTwoToys();
        BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
        // Tapping row 0 picks the toy at -60 before the list changes.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Stronger than both listed toys, this result would take the top row.
        scan.onLeScan(toy("Lush12", "AA:00:00:00:00:03"), -30, new byte[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // The connect is posted once the executor's wait is over; a result arriving then leaves it.
        waitFor(() -> !shadowOf(Looper.getMainLooper()).isIdle(), false);
        scan.onLeScan(toy("MB Controller", "AA:00:00:00:00:04"), -90, new byte[0]);
        idleFor(100);
        // The tapped toy is still the one connected, not whatever row 0 now holds.
        assertEquals("AA:00:00:00:00:02", BluetoothController.connectedGatt.getDevice().getAddress());
    }

    @Test
    public void aConnectionLostWhileIdentifyingLeavesTheListUsable() throws Exception {
        ListView list = listTwoToys();
        identifyFirstToy(list);
        BluetoothGatt first = BluetoothController.connectedGatt;

        // Tapping the other row while the first toy is connected closes that gatt and connects the
        // new one.
        list.performItemClick(list.getChildAt(1), 1, 1);
        idleFor(1000);
        waitFor(() -> BluetoothController.connectedGatt != first);
        assertTrue(shadowOf(first).isClosed());
        BluetoothGatt second = TestSupport.acceptConnection();
        // The second toy drops off during its identify.
        shadowOf(second).notifyDisconnection(second.getDevice().getAddress());
        idleFor(100);
        // The wait for the identify polls once a second; its next poll ends it.
        Thread.sleep(2000);

        // Once the wait has ended, a tap on row 0 connects again, so the list was not left stuck.
        list.performItemClick(list.getChildAt(0), 0, 0);
        waitFor(() -> BluetoothController.connectedGatt != second);
        assertEquals("AA:00:00:00:00:02", BluetoothController.connectedGatt.getDevice().getAddress());
    }

    @Test
    public void tappingTheSelectedToyAgainDeselectsIt() throws Exception {
        ListView list = listTwoToys();
        identifyFirstToy(list);

        list.performItemClick(list.getChildAt(0), 0, 0);
        // After the checked row is tapped again, by 1100 ms the off packet has been sent and the
        // box is cleared.
        idleFor(1100);
        assertEquals("f000000000ec", written());
        assertFalse(((CheckBox) list.getChildAt(0).findViewById(R.id.checkbox)).isChecked());
        activity.findViewById(R.id.connect).performClick();
        idleFor(1000);
        // With nothing selected, connect opens no screen.
        assertTrue(started(activity).isEmpty());
    }

    @Test
    public void noToyAndAFailedConnectionAreReportedAndSearchScansAgain() throws Exception {
        startScanning();
        // Twelve seconds with no result report the missing device and no failed connection.
        idleFor(12000);
        assertTrue(log().contains("Device not found !"));
        assertFalse(log().contains("Connection failed"));

        activity.findViewById(R.id.search).performClick();
        // Search registers a scan callback again, which receives the new toy.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback()
                .onLeScan(toy("Lush12", "AA:00:00:00:00:03"), -70, new byte[0]);
        idleFor(3000);
        BluetoothGatt gatt = BluetoothController.connectedGatt;
        // acceptConnection was not called, so this is the app's own callback, told of a
        // disconnection with a non-zero status.
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
        idleFor(100);
        assertTrue(log().contains("Connection failed"));
        // After the failure, the search button is offered again.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search).getVisibility());
    }

    @Test
    public void aRenamedToyShowsItsStoredName() throws Exception {
        ListView list = listTwoToys();

        // Row 1 is renamed with its rename button, row 0 by a long press.
        list.getChildAt(1).findViewById(R.id.textview_rename).performClick();
        rename("Bedroom");
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        rename("Kitchen");

        assertEquals("Kitchen", ((TextView) list.getChildAt(0).findViewById(R.id.textview_ble_name)).getText().toString());
        assertEquals("Bedroom", ((TextView) list.getChildAt(1).findViewById(R.id.textview_ble_name)).getText().toString());
        // Names are stored under the toy's address.
        assertEquals("Bedroom", new PreferenceStore(activity).getString("AA:00:00:00:00:01", null));
    }

    private void rename(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
    }

    @Test
    public void skipOpensSettingsWithoutAToy() throws Exception {
        startScanning();
        activity.findViewById(R.id.tv_jump).performClick();
        // Skip opens settings with no toy connected and finishes the scan screen.
        assertEquals(Arrays.asList(SettingActivity.class.getName()), started(activity));
        assertTrue(activity.isFinishing());
    }

    /** Refuses the location request; the error dialog that follows is returned. */
    private androidx.appcompat.app.AlertDialog refuseLocation() {
        controller = Robolectric.buildActivity(ScanBluetoothActivity.class).setup();
        activity = controller.get();
        // Without granted permissions, the screen first asks for location.
        assertEquals(ScanBluetoothActivity.REQUEST_ACCESS_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Both permissions are refused; after the idle the error dialog shows, and started()
        // drains anything launched so far.
        activity.onRequestPermissionsResult(ScanBluetoothActivity.REQUEST_ACCESS_LOCATION,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idleFor(100);
        started(activity);
        // The error dialog is a DialogFragment tagged ErrorDialog that holds an appcompat
        // AlertDialog.
        DialogFragment error = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("ErrorDialog");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) error.getDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Ok", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        return dialog;
    }

    @Test
    public void refusedLocationPermissionOffersTheAppSettings() throws Exception {
        refuseLocation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        // With no rationale to show, Ok opens the app's details in the system settings.
        assertEquals(Arrays.asList(Settings.ACTION_APPLICATION_DETAILS_SETTINGS), started(activity));
    }

    @Test
    public void aRecreatedScreenShowsOnlyItsOwnNewErrorDialog() throws Exception {
        refuseLocation();
        controller.recreate();
        idleFor(100);
        // After recreation, the new fragment manager holds exactly one error dialog fragment.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ErrorDialogFragment).count());
    }

    @Test
    public void refusedLocationPermissionAsksAgainAfterExplaining() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // With a rationale due, Ok asks for coarse location again under a second request code.
        refuseLocation().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(100);
        assertEquals(ScanBluetoothActivity.PERMISSION_REQUEST_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        activity.onRequestPermissionsResult(ScanBluetoothActivity.PERMISSION_REQUEST_COARSE_LOCATION,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Once coarse location is granted, the screen goes on to ask for Bluetooth.
        assertTrue(started(activity).contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Test
    public void refusedBluetoothLeavesSearchUsable() throws Exception {
        openAndAnswerBluetooth(Activity.RESULT_CANCELED);
        // A refused Bluetooth request starts no scan.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());

        activity.findViewById(R.id.search).performClick();
        // Search asks to enable Bluetooth again.
        assertTrue(started(activity).contains(BluetoothAdapter.ACTION_REQUEST_ENABLE));
    }

    @Test
    public void reportAProblemOpensTheBugReporter() throws Exception {
        startScanning();
        activity.findViewById(R.id.report).performClick();
        // Report a problem shows the bug reporter, seen as a show message under its log tag.
        assertNotNull(ShadowLog.getLogsForTag("Instabug").stream().filter(l -> l.msg.equals("show")).findFirst().orElse(null));
    }
}
