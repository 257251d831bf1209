/*
 * Two non-blocking calls, connect by address and send bytes with a timeout, each reporting through
 * the callback passed with it.
 */
package com.taltetra.Bluetooth;

/**
 * The asynchronous side of ZFBluetoothManage: each result reaches the callback on the main
 * thread.
 */
public interface ZFBluetoothManageInterface {
	void ZFBluetoothConnect(String Address, ZFBluetoothManageCallBack mCallback);

	void ZFBluetoothDataTrans(byte[] arrSendData, int iTimeOut, ZFBluetoothManageCallBack mCallback);
}
