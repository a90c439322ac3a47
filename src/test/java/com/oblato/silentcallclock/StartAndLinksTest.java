/*
 * Checks RootActivity's start (five tabs, the settings and timer rows, the permission request and
 * the BLE scan), the speaker link through ACL broadcasts and the A2DP proxy, the vibrator link
 * through the LE scan, the GATT and the bound service, and the clock panel on the connect screen.
 * Scanning and binding begin after real-time delays, so await polls the wall clock while idling
 * the main looper.
 */
package com.oblato.silentcallclock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.flyco.tablayout.CommonTabLayout;
import com.oblato.database.SettingModel;
import com.oblato.database.TimerModel;

import org.junit.Test;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The start, the speaker and vibrator links and the Connect screen's clock. */
public class StartAndLinksTest extends AppTestBase {

	/**
	 * Reads a label on the connect screen that startApp opened.
	 */
	private String text(int id) {
		return ((TextView) connect.findViewById(id)).getText().toString();
	}

	/** Waits, running the main looper, until the condition holds; returns the milliseconds taken. */
	private static long await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 20 ms for up to 15 seconds, idling the looper on each pass; on timeout the
		// final assertion fails instead of hanging.
		long start = System.currentTimeMillis();
		while (!condition.getAsBoolean() && System.currentTimeMillis() - start < 15000) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
		return System.currentTimeMillis() - start;
	}

	/**
	 * A scan is running while the adapter shadow holds at least one LE scan callback.
	 */
	private static boolean scanning() {
		return !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty();
	}

	@Test
	public void startOpensFiveTabsCreatesRowsAsksPermissionsAndDetects() throws Exception {
		startApp();
		CommonTabLayout tabs = (CommonTabLayout) root.findViewById(R.id.tabLayout);
		assertEquals(5, tabs.getChildCount());
		assertEquals("Setting", tabs.getTitleView(4).getText().toString());
		assertNotNull(DataSupport.findFirst(SettingModel.class, true));
		assertNotNull(DataSupport.findFirst(TimerModel.class, true));
		// The request must include these three permissions; it may ask for others as well.
		assertTrue(Arrays.asList(shadowOf(root).getLastRequestedPermission().requestedPermissions).containsAll(
				Arrays.asList(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA,
						Manifest.permission.WRITE_EXTERNAL_STORAGE)));
		await(StartAndLinksTest::scanning);
		assertEquals("Connecting", text(R.id.conn_vibe_text));
		// Exactly one callback means the start launched a single scan.
		assertEquals(1, shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().size());
	}

	@Test
	public void speakerFollowsAclBroadcastsAndTheProxyAndItsRowOpensSettings() {
		startApp();
		assertEquals("Not Connected", text(R.id.conn_speaker_text));
		// An ACL connect from a device with another name and address leaves the speaker Not
		// Connected; only connectSpeaker's device counts.
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("01:02:03:04:05:06", "Some Phone"));
		assertEquals("Not Connected", text(R.id.conn_speaker_text));
		connectSpeaker();
		assertEquals("Connected", text(R.id.conn_speaker_text));
		assertTrue(root.isDeviceConn());
		// An ACL disconnect for the speaker's address and name clears both the label and
		// isDeviceConn.
		broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED, device("00:11:22:33:44:55", "AlarmDock Sound"));
		assertEquals("Not Connected", text(R.id.conn_speaker_text));
		assertTrue(!root.isDeviceConn());

		// The proxy route: A2DP is set connected and the proxy lists one device with no name and
		// one with a name; detectDeviceConnect plus idle finds the speaker through it.
		final List<BluetoothDevice> connected = Arrays.asList(device("00:11:22:33:44:77", null),
				device("00:11:22:33:44:66", "AcTek"));
		final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		shadowOf(adapter).setProfileConnectionState(BluetoothProfile.A2DP, BluetoothProfile.STATE_CONNECTED);
		shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, new BluetoothProfile() {
			public List<BluetoothDevice> getConnectedDevices() { return connected; }
			public List<BluetoothDevice> getDevicesMatchingConnectionStates(int[] states) { return connected; }
			public int getConnectionState(BluetoothDevice device) { return STATE_CONNECTED; }
			public BluetoothAdapter getAdapter() { return adapter; }
			public void onServiceConnected(android.os.IBinder service) { }
			public void onServiceDisconnected() { }
		});
		root.detectDeviceConnect();
		idle();
		assertEquals("Connected", text(R.id.conn_speaker_text));

		// Tapping the speaker row opens the system Bluetooth settings.
		connect.findViewById(R.id.conn_speaker_section).performClick();
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(connect).getNextStartedActivity().getAction());
	}

	@Test
	public void vibratorIsConnectedOnceAfterTheScanAndDropsAndRescans() throws Exception {
		// Taken before startApp so the delay until the service is set can be measured; it must be
		// at least 7 seconds.
		long started = System.currentTimeMillis();
		startApp();
		hostRBLService();
		await(StartAndLinksTest::scanning);
		BluetoothAdapter.LeScanCallback scan = shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback();
		BluetoothDevice vibe = device("AA:BB:CC:DD:EE:FF", "AlarmDock Vibe");
		// A scan result with another name is ignored, and the vibrator reported twice with
		// different RSSI is listed only once.
		scan.onLeScan(device("AA:BB:CC:DD:EE:00", "Speaker"), -50, new byte[0]);
		scan.onLeScan(vibe, -50, new byte[0]);
		scan.onLeScan(vibe, -40, new byte[0]);
		assertEquals(Collections.singletonList(vibe), RootActivity.mDevices);
		await(() -> ReflectionHelpers.getField(root, "mBluetoothLeService") != null);
		assertTrue(System.currentTimeMillis() - started >= 7000);
		// One more second of idling must not bind again: exactly one service connection stays
		// bound.
		Thread.sleep(1000);
		idle();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
		BluetoothGatt gatt = acceptVibrator(vibe);
		assertEquals("Connected", text(R.id.conn_vibe_text));
		// This write must give the same bytes as the vibrator write checked while an alarm rings.
		root.writeCmdBegin(5, 0);
		assertArrayEquals(new byte[]{(byte) 0xFE, 3, 5, 0, 1}, shadowOf(gatt).getLatestWrittenBytes());

		// A GATT disconnection sets the label to Not Connected and the state to
		// CONNECT_STATE_ERROR.
		shadowOf(gatt).notifyDisconnection(vibe.getAddress());
		idle();
		assertEquals("Not Connected", text(R.id.conn_vibe_text));
		assertEquals(RootActivity.CONNECT_STATE_ERROR, root.getVibratorConn());

		// Tapping the vibrator row clears mDevices and shows Connecting; with no device found, the
		// rescan ends in the error state again.
		connect.findViewById(R.id.conn_vibe_section).performClick();
		assertEquals("Connecting", text(R.id.conn_vibe_text));
		assertTrue(RootActivity.mDevices.isEmpty());
		await(() -> root.getVibratorConn() == RootActivity.CONNECT_STATE_ERROR);
		assertEquals("Not Connected", text(R.id.conn_vibe_text));
	}

	@Test
	public void clockPanelTicksWithABlinkingColonAfterTheFullScreenClockCloses() throws Exception {
		// At 19:05, tab 0 shows the device panel with the clock hidden; tapping the full-screen
		// clock closes it and brings the clock panel up on tab 0.
		setClock(Calendar.WEDNESDAY, 19, 5, 0);
		startApp();
		((CommonTabLayout) root.findViewById(R.id.tabLayout)).getChildAt(0).performClick();
		assertEquals(View.VISIBLE, connect.findViewById(R.id.conn_devices).getVisibility());
		assertEquals(View.INVISIBLE, connect.findViewById(R.id.conn_clock_screen).getVisibility());

		open(ClockScreenActivity.class).onClockScreenClick(null);
		idle();
		assertEquals(View.VISIBLE, connect.findViewById(R.id.conn_clock_screen).getVisibility());
		assertEquals(0, root.getTabHost().getCurrentTab());

		Message tick = Message.obtain();
		tick.what = 1;
		// One tick in 12-hour format gives "7:05"; after the switch, another tick gives "19:05".
		connect.handler.handleMessage(tick);
		assertEquals("7:05", text(R.id.conn_screen_time));
		assertTrue(text(R.id.conn_screen_info).startsWith("Wednesday, "));
		int colon = colonColor();
		connect.handler.handleMessage(tick);
		assertTrue(colon != colonColor());

		LogicCenter.getInstance().getSettings().setTimeFormat12(false);
		connect.handler.handleMessage(tick);
		assertEquals("19:05", text(R.id.conn_screen_time));

		// A second ConnectActivity is built and destroyed only to check that destroy stops its own
		// tick handler.
		ActivityController<ConnectActivity> again = Robolectric.buildActivity(ConnectActivity.class).setup();
		again.destroy();
		assertTicksStopped(again.get().handler);
	}

	/**
	 * Takes the first ForegroundColorSpan over index 1 to 2 of the time text, which in "7:05" is
	 * the colon.
	 */
	private int colonColor() {
		TextView time = (TextView) connect.findViewById(R.id.conn_screen_time);
		SpannableStringBuilder text = new SpannableStringBuilder(time.getText());
		return text.getSpans(1, 2, ForegroundColorSpan.class)[0].getForegroundColor();
	}
}
