/*
 * Splits a device-information reply into three fixed-width fields and keeps them for later
 * retrieval: a 24-byte serial number, then 20-byte hardware and firmware version numbers. The
 * getters return null until setResponseParameter succeeds.
 */
package com.taltetra.command;

import android.util.Log;

import com.taltetra.Bluetooth.DataDeal;

public class TalteTraParameterDeviceInfo {
    private byte[] DeviceSerialNumber;
    private byte[] HardwareVersionNumber;
    private byte[] FirmwareVersionNumber;

    public Boolean setResponseParameter(byte[] response) {
        Log.e("TalteTraParameterForGetVersion", "数据显示确认指令返回数据:" + DataDeal.bytesToHexString(response));
        // At least 95 bytes are required although only the first 64 are read; shorter input is
        // logged as hex and rejected, which leaves any earlier fields unchanged.
        if (response.length < 95) {
            Log.e("TalteTraParameterForGetVersion", "数据长度错误，数据显示确认指令返回数据:" + DataDeal.bytesToHexString(response));
            return false;
        }
        int iPosition = 0;
        DeviceSerialNumber = new byte[24];
        System.arraycopy(response, iPosition, DeviceSerialNumber, 0, 24);
        iPosition += 24;
        HardwareVersionNumber = new byte[20];
        System.arraycopy(response, iPosition, HardwareVersionNumber, 0, 20);
        iPosition += 20;
        FirmwareVersionNumber = new byte[20];
        System.arraycopy(response, iPosition, FirmwareVersionNumber, 0, 20);
        return true;
    }

    /**
     * Returns the stored array itself, so changes the caller makes alter the held value.
     */
    public byte[] GetDeviceSerialNumber() {
        return DeviceSerialNumber;
    }

    public byte[] GetHardwareVersionNumber() {
        return HardwareVersionNumber;
    }

    public byte[] GetFirmwareVersionNumber() {
        return FirmwareVersionNumber;
    }
}
