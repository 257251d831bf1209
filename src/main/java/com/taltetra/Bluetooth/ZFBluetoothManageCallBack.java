/*
 * Three result hooks: connect success, an error code and, as an empty default, the bytes a
 * transfer got back.
 */
package com.taltetra.Bluetooth;

/**
 * Results of ZFBluetoothManage's asynchronous calls. A caller that only connects need not
 * override onZFBluetoothDataTransSuc.
 */
public interface ZFBluetoothManageCallBack {
	void onZFBluetoothConnectSuc();

	void onZFBluetoothGetErr(int errCode);

	default void onZFBluetoothDataTransSuc(byte[] arrGetData) {
	}
}
