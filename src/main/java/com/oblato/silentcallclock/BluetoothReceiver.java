/*
 * Handles Bluetooth broadcasts. Any event from a device named "AcTek", or "AlarmDock Sound"
 * ignoring case, is first forwarded with its action string to
 * LogicCenter.connectActivity.updateSpeakerConnectState. A toast then reports whichever action
 * matches in the chain below. btMessage keeps the latest status text for this receiver instance.
 */
package com.oblato.silentcallclock;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class BluetoothReceiver extends BroadcastReceiver {
	private String btMessage = "";

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Read before the action is checked, so each branch below uses the same device object.
		BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

		// getName() may be null for devices without a known name
		if ("AcTek".equals(device.getName()) || "AlarmDock Sound".equalsIgnoreCase(device.getName())) {
			// Runs before and apart from the toast chain, so the speaker state sees every action
			// from these devices, including ones with no branch below.
			LogicCenter.connectActivity.updateSpeakerConnectState(action);
		}

		// The branches are tested in order and at most one runs; any other action gets no toast.
		if (BluetoothDevice.ACTION_FOUND.equals(action)) {
			Toast.makeText(context, device.getName() + " >>> aa设备已发现", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + " >>> aa设备已发现";
		} else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
			Toast.makeText(context, device.getName() + "设备已连接", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + "设备已连接";
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
			Toast.makeText(context, device.getName() + "蓝牙连接已请求断开", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + "蓝牙连接已请求断开";
		} else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
			Toast.makeText(context, device.getName() + "蓝牙连接已断开", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + "蓝牙连接已断开";
		} else if (action.equals(BluetoothAdapter.STATE_OFF)) {
			Toast.makeText(context, "蓝牙关闭", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + "蓝牙连接已断开";
		} else if (action.equals(BluetoothAdapter.STATE_ON)) {
			Toast.makeText(context, "蓝牙打开", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + "蓝牙连接已断开";
		} else if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
			Toast.makeText(context, "蓝牙连接状态变化", Toast.LENGTH_LONG).show();
			btMessage = device.getName() + "蓝牙连接已断开";
		}
	}
}
