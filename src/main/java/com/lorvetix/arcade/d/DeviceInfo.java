/*
 * Pairs a Bluetooth device with its latest signal strength. rssi can be updated, but equality and
 * hash depend on the device alone, so one device stays one entry in hashed collections.
 */
package com.lorvetix.arcade.d;

import android.bluetooth.BluetoothDevice;

public class DeviceInfo {
	private BluetoothDevice device;
	private int rssi;
	
	public DeviceInfo(BluetoothDevice device, int rssi) {
		this.device = device;
		this.rssi = rssi;
	}

	public BluetoothDevice getDevice() {
		return device;
	}
	
	public int getRssi() {
		return rssi;
	}
	
	public void setRssi(int rssi) {
		this.rssi = rssi;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DeviceInfo) {
			DeviceInfo info = (DeviceInfo)o;
			// When both devices are null, this check passes and the identity test below returns
			// true.
			if (device == null && info.device != null) return false;
			return device == info.device || device.equals(info.device);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		return device.hashCode();
	}
}
