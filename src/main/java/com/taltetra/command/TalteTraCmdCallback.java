package com.taltetra.command;

/** The app's callback for TalteTraCmd's asynchronous results, called on the main thread */
public interface TalteTraCmdCallback {
    // an error code, such as ZFBluetoothManage.TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_CONNECT_FAIL
    void onTalteTraGetErr(int errCode);

    // the bluetooth device is connected
    void onTalteTraConnectBluetoothSuc();

    // a message for the app to show
    void onTalteTraGetOperationMessage(String message);
}
