package com.oblato.silentcallclock;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.oblato.ble.RBLService;
import com.oblato.database.AlarmModel;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.litepal.crud.DataSupport;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.Timer;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Starts the app as the launcher and the tab host would, and stands in for the devices.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected RootActivity root;
	protected ConnectActivity connect;
	private final TimeZone zone = TimeZone.getDefault();

	@Before
	public void newProcess() throws Exception {
		// LogicCenter is a process-wide singleton: each test starts as a new process would.
		field(LogicCenter.class, "instance").set(null, null);
		RootActivity.mDevices.clear();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
	}

	@After
	public void stopTimers() throws Exception {
		TimeZone.setDefault(zone);
		endLogicCenter();
		if (connect != null && field(ConnectActivity.class, "timer").get(connect) != null)
			((Timer) field(ConnectActivity.class, "timer").get(connect)).cancel();
		if (root != null) {
			// RootActivity's timers outlive the test: let none of them reach a later one.
			root.handler = new Handler(Looper.getMainLooper());
			if (field(RootActivity.class, "scanTimer").get(root) != null)
				((Timer) field(RootActivity.class, "scanTimer").get(root)).cancel();
		}
	}

	/** Stops the process-wide LogicCenter's runner and forgets it, as the end of the process would. */
	protected static void endLogicCenter() throws Exception {
		Object center = field(LogicCenter.class, "instance").get(null);
		if (center != null)
			((Timer) field(LogicCenter.class, "timer").get(center)).cancel();
		field(LogicCenter.class, "instance").set(null, null);
	}

	/** The alarms as stored, in time order. */
	protected static List<AlarmModel> storedAlarms() {
		return DataSupport.order("triggerTime asc").find(AlarmModel.class);
	}

	/**
	 * RootActivity as the launcher starts it, with the Connect tab's activity created after it and
	 * resumed with it, as the tab host does.
	 */
	protected void startApp() {
		ActivityController<RootActivity> controller = Robolectric.buildActivity(RootActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		root = controller.create().get();
		ActivityController<ConnectActivity> tab = Robolectric.buildActivity(ConnectActivity.class).create();
		connect = tab.get();
		controller.start().postCreate(null).resume();
		tab.start().postCreate(null).resume().visible();
		controller.visible();
	}

	protected <T extends Activity> T open(Class<T> screen) {
		return Robolectric.buildActivity(screen).setup().get();
	}

	protected <T extends Activity> T open(Intent intent, Class<T> screen) {
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** The activity that the given one started, opened as the system would. */
	protected <T extends Activity> T next(Activity from, Class<T> screen) {
		return open(shadowOf(from).getNextStartedActivity(), screen);
	}

	/** Drags a picker by the given number of items; a positive count moves to earlier items. */
	protected static void drag(Activity activity, int pickerId, float items) {
		View picker = activity.findViewById(pickerId);
		float y = picker.getHeight() / 2f;
		float dy = items * 0.35f * picker.getHeight();
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y + dy, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y + dy, 0));
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** No one-second tick reaches the handler any more. */
	protected static void assertTicksStopped(Handler handler) throws InterruptedException {
		idle();
		Thread.sleep(1100);
		assertFalse(handler.hasMessages(1));
	}

	protected static BluetoothDevice device(String address, String name) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		return device;
	}

	protected static void broadcast(String action, BluetoothDevice device) {
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		idle();
	}

	protected void connectSpeaker() {
		broadcast(BluetoothDevice.ACTION_ACL_CONNECTED, device("00:11:22:33:44:55", "AlarmDock Sound"));
	}

	/** Lets bindService reach a real RBLService. */
	protected static void hostRBLService() {
		RBLService service = Robolectric.setupService(RBLService.class);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(RuntimeEnvironment.getApplication(), RBLService.class),
				new ComponentName(RuntimeEnvironment.getApplication(), RBLService.class), service.onBind(null));
	}

	/** The vibrator's side of the link once RootActivity has asked for it: it serves the serial service. */
	protected BluetoothGatt acceptVibrator(BluetoothDevice device) throws Exception {
		idle();
		BluetoothGatt gatt = (BluetoothGatt) field(RBLService.class, "mBluetoothGatt").get(
				field(RootActivity.class, "mBluetoothLeService").get(root));
		BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E"),
				BluetoothGattService.SERVICE_TYPE_PRIMARY);
		service.addCharacteristic(new BluetoothGattCharacteristic(RBLService.UUID_BLE_SHIELD_TX,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
		service.addCharacteristic(new BluetoothGattCharacteristic(RBLService.UUID_BLE_SHIELD_RX,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PERMISSION_READ));
		shadowOf(gatt).addDiscoverableService(service);
		shadowOf(gatt).notifyConnection(device.getAddress());
		idle();
		return gatt;
	}

	protected BluetoothGatt connectVibrator() throws Exception {
		BluetoothDevice device = device("AA:BB:CC:DD:EE:FF", "AlarmDock Vibe");
		hostRBLService();
		root.setupRBLService(device);
		return acceptVibrator(device);
	}

	/** Moves the local clock to the given weekday (Calendar.SUNDAY ...) and time of day. */
	protected static void setClock(int weekday, int hour, int minute, int second) {
		long now = System.currentTimeMillis();
		Calendar want = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		want.setTimeInMillis(now);
		want.set(Calendar.HOUR_OF_DAY, hour);
		want.set(Calendar.MINUTE, minute);
		want.set(Calendar.SECOND, second);
		want.add(Calendar.DAY_OF_MONTH, weekday - want.get(Calendar.DAY_OF_WEEK));
		TimeZone.setDefault(new SimpleTimeZone((int) (want.getTimeInMillis() - now), "test"));
	}

	/** One tick of LogicCenter's one-second runner. */
	protected static void tick() {
		Message message = Message.obtain();
		message.what = 1;
		LogicCenter.getInstance().handler.handleMessage(message);
	}

	protected static AlarmModel alarm(String name, int triggerTime, int repeat) {
		AlarmModel alarm = new AlarmModel();
		alarm.setUniqueId(triggerTime * 1000L + repeat);
		alarm.setName(name);
		alarm.setTriggerTime(triggerTime);
		alarm.setRepeat(repeat);
		alarm.save();
		LogicCenter.getInstance().addAlarm(alarm);
		return alarm;
	}

	protected static Field field(Class<?> owner, String name) throws NoSuchFieldException {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
