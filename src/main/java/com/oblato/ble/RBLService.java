/*
 * Holds one GATT connection to a BLE peripheral inside a bound Service and turns the GATT
 * callbacks into app broadcasts. A client binds, takes the instance from LocalBinder, and calls
 * initialize before connect. When the link comes up, the callback broadcasts it and starts service
 * discovery. After ACTION_GATT_SERVICES_DISCOVERED, getSupportedGattService can return the
 * shield's serial service, whose characteristics go to the read, write and notification methods.
 * Every broadcast carries only an action name, never a characteristic value. Unbinding closes the
 * connection.
 */
package com.oblato.ble;

import android.app.Service;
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
import android.os.Binder;
import android.os.IBinder;

import java.util.UUID;

/**
 * The vibrator's BLE link: a GATT connection to the BLE shield's serial service. Link and data
 * events are broadcast as ACTION_GATT_CONNECTED, ACTION_GATT_DISCONNECTED,
 * ACTION_GATT_SERVICES_DISCOVERED and ACTION_DATA_AVAILABLE.
 */
public class RBLService extends Service {
	/**
	 * The service that getSupportedGattService looks up; it is private, so callers reach TX and RX
	 * only through the returned service.
	 */
	private static final UUID UUID_BLE_SHIELD_SERVICE = UUID.fromString("713D0000-503E-4C75-BA94-3148F18D941E");
	/** The phone writes to TX. */
	public static final UUID UUID_BLE_SHIELD_TX = UUID.fromString("713D0003-503E-4C75-BA94-3148F18D941E");
	/** RX notifies. */
	public static final UUID UUID_BLE_SHIELD_RX = UUID.fromString("713D0002-503E-4C75-BA94-3148F18D941E");
	/**
	 * The standard Bluetooth Client Characteristic Configuration descriptor (0x2902), which
	 * setCharacteristicNotification writes to turn notifications on or off at the peripheral.
	 */
	private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Set by initialize; while it is null, connect returns false.
	 */
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Set by connect and cleared only by close; every GATT call below is skipped while it is null.
	 */
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery is started on connect, so a client should wait for
			// ACTION_GATT_SERVICES_DISCOVERED before asking for the serial service.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate("ACTION_GATT_CONNECTED");
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				broadcastUpdate("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery broadcasts nothing, so a client waiting for the discovered event
			// keeps waiting.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				broadcastUpdate("ACTION_DATA_AVAILABLE");
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Fires for notifications enabled through setCharacteristicNotification; the new value
			// stays on the characteristic, not in the intent.
			broadcastUpdate("ACTION_DATA_AVAILABLE");
		}
	};

	private void broadcastUpdate(String action) {
		// The intent has no extras, so receivers can tell events apart only by action.
		sendBroadcast(new Intent(action));
	}

	/**
	 * Hands in-process clients the running service itself, so they call its methods directly.
	 */
	public class LocalBinder extends Binder {
		public RBLService getService() {
			return RBLService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// The GATT link is released when the clients unbind, so it does not outlive them.
		close();
		return super.onUnbind(intent);
	}

	/**
	 * Returns false when the device has no Bluetooth manager or no adapter; connect depends on
	 * this having succeeded.
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * A true result only means the connection attempt started; the outcome arrives later as
	 * ACTION_GATT_CONNECTED or ACTION_GATT_DISCONNECTED.
	 */
	public boolean connect(String address) {
		if (mBluetoothAdapter == null || address == null) {
			return false;
		}
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		// Passing false for autoConnect makes this a direct connection attempt rather than a
		// background wait for the device.
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public void disconnect() {
		if (mBluetoothGatt != null) {
			// Keeps the GATT object, so close is still needed afterwards to release it.
			mBluetoothGatt.disconnect();
		}
	}

	public void close() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.readCharacteristic(characteristic);
		}
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.writeCharacteristic(characteristic);
		}
	}

	/** Also writes the client configuration descriptor, so the device starts notifying. */
	public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
		// A null characteristic, as getSupportedGattService can yield, is simply ignored.
		if (mBluetoothGatt == null || characteristic == null) {
			return;
		}
		// This only lets the phone deliver notifications; the descriptor write below asks the
		// peripheral to send them.
		mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);
		BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
		// A characteristic without the 0x2902 descriptor gets only the local enable.
		if (descriptor != null) {
			descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
					: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mBluetoothGatt.writeDescriptor(descriptor);
		}
	}

	public BluetoothGattService getSupportedGattService() {
		// Returns null before connect or after close, and also when the connected device has no
		// service with this UUID.
		return mBluetoothGatt == null ? null : mBluetoothGatt.getService(UUID_BLE_SHIELD_SERVICE);
	}
}
