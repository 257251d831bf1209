package com.taltetra.command;

/** The asynchronous part of TalteTraCmd */
public interface TalteTraCmdinf {
    // connects the bluetooth device; the result reaches mCallback on the main thread
    void TalteTraConnectBluetooth(TalteTraCmdCallback mCallback);
}
