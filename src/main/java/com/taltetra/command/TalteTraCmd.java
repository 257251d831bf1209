/*
 * Builds framed command packets for a Bluetooth card-reader device, exchanges them through a
 * shared ZFBluetoothManage, and turns the framed replies into status codes and filled caller
 * buffers. Every command method follows the same path: it fills a parameter block, frames it with
 * dealcmd, calls ZFBluetoothDataTrans, which blocks until the reply arrives, and trims the reply
 * to its reported length. It then validates the reply with analyze_revtype, copies any payload
 * past the two status bytes into the caller's arrays, and returns the first status byte.
 * Connecting works differently: the connection is asynchronous, and its result is posted to a
 * static Handler that invokes the caller's TalteTraCmdCallback. The instance, manager, target
 * address and packet sequence counter are all static, so getInstance, which constructs the
 * manager, must run before any command.
 */
package com.taltetra.command;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.taltetra.Bluetooth.DataDeal;
import com.taltetra.Bluetooth.ZFBluetoothManage;
import com.taltetra.Bluetooth.ZFBluetoothManageCallBack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Timer;

/** ZF mPos */
public class TalteTraCmd implements TalteTraCmdinf {
    public static final int HID_Write_Block = 250;
    public static final int HID_READ_BLOCK = 245;
    /** transaction type for an error */
    private static final int TRANS_TYPE_ERR = 0x6000;
    /** bundle key for the error value */
    private static final String TALTETRA_ACT_ERRCODE = "ErrCode";
    /** transaction type for a successful bluetooth connection */
    private static final int TRANS_TYPE_CONNECT_BLUETOOTH = 0x600a;
    /** transaction type the displayed message */
    private static final int TRANS_TYPE_SEND_MESSAGE = 0x600c;

    /** bundle key for the message */
    private static final String TALTETRA_ACT_SEND_MESSAGE = "SendMessage";

    /** response type byte (byte 5 of a packet starting 55 aa): success */
    private static final byte TYPEANSOK = 0x41;
    /** response type byte (byte 5 of a packet starting 55 aa): error */
    private static final byte TYPEANSERR = 0x45;
    /** connected bluetooth to obtain permission to operate the file / private key */
    public static final int TALTETRA_CMD_OPERAT_FILE = 0x8008;
    /** the result of the operation data anomalies */
    public static final int TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL = 0x8005;
    /** error parameter mode of operation */
    public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR = 0x04;
    public static final int MPOS_HASH_TYPE_MD5 = 0x01;  //MD5
    public static final int MPOS_HASH_TYPE_SHA1 = 0x02; //SHA1
    public static final int MPOS_FILE_ID_PRIKEY_FILE=0xb0; //private key
    public static final int MPOS_FILE_ID_PUBKEY_FILE=0xb1; //public key
    //operation results successfully
    public static final byte TALTETRA_OPERAT_SUC = 0x00;
    // Display card operation interface definition
    private static HashMap<String, String> m_TalteTraInterfaceHashMap;

    /** MAC address of the bluetooth device */
    private static String m_ZFBluetoothAddress = "";

    /**
     * Single instance handed out by getInstance, created on its first call.
     */
    private static TalteTraCmd mTalteTraCmd; // Instantiated mTalteTraCmd Objects

    private static boolean m_ZFBluetoothConnectState = false; // bluetooth connection status flag
    private static TalteTraCmd mPosCmd = null;
    private static final String TAG = "TalteTraCmd";
    /**
     * Rebuilt on every sendError or sendExecResult call, so it only ever holds the message posted
     * most recently.
     */
    Message m_TalteTraInterfaceMessage;
    Timer timer;

    private static int mCommand = 0;
    /**
     * Shared by every instance and replaced each time the constructor runs, so all commands go
     * through the manager created last.
     */
    private static ZFBluetoothManage m_ZFBluetoothManage;
    /**
     * Created with the no-argument Handler constructor, so it is bound to the Looper of the thread
     * that first loads this class, and the callbacks below run on that thread; each message
     * carries its TalteTraCmdCallback in obj.
     */
    private static Handler mHandler = new Handler() {
        public void handleMessage(Message message) {
            TalteTraCmdCallback mCallback = (TalteTraCmdCallback) message.obj;
            Bundle localBundle = message.getData();
            switch (message.what) {
            // Message types not listed here are dropped without calling back.
            default:
                return;
            case TRANS_TYPE_ERR:
                mCallback.onTalteTraGetErr(localBundle.getInt(TALTETRA_ACT_ERRCODE));
                return;

            case TRANS_TYPE_CONNECT_BLUETOOTH:
                mCallback.onTalteTraConnectBluetoothSuc();
                return;

            case TRANS_TYPE_SEND_MESSAGE:
                mCallback.onTalteTraGetOperationMessage(localBundle.getString(TALTETRA_ACT_SEND_MESSAGE));
                return;
            }
        }
    };

    // connected bluetooth device
    @Override
    public void TalteTraConnectBluetooth(final TalteTraCmdCallback mCallback) {
        // Returns at once; the manager reports the outcome later through this callback, which
        // records the flag and re-posts the result through mHandler. Uses whatever address the
        // most recent getInstance call stored.
        m_ZFBluetoothManage.ZFBluetoothConnect(m_ZFBluetoothAddress, new ZFBluetoothManageCallBack() {
                @Override
                public void onZFBluetoothConnectSuc() {
                    m_ZFBluetoothConnectState = true;
                    // Empty payload; the handler reads nothing from the bundle for this type.
                    sendExecResult(mCallback, TRANS_TYPE_CONNECT_BLUETOOTH, "");
                }

                @Override
                public void onZFBluetoothGetErr(int errCode) {
                    m_ZFBluetoothConnectState = false;
                    // The manager's error code is passed on unchanged under ErrCode.
                    sendError(mCallback, errCode);
                }
            });
    }

    // Error
    private void sendError(TalteTraCmdCallback mCallback, int errCode) {
        // A fresh Message per call: the error code travels in the bundle and the callback in obj,
        // for the handler to unpack.
        this.m_TalteTraInterfaceMessage = new Message();
        this.m_TalteTraInterfaceMessage.obj = mCallback;
        this.m_TalteTraInterfaceMessage.what = TRANS_TYPE_ERR;
        Bundle localBundle = new Bundle();
        localBundle.putInt(TALTETRA_ACT_ERRCODE, errCode);
        this.m_TalteTraInterfaceMessage.setData(localBundle);
        mHandler.sendMessage(this.m_TalteTraInterfaceMessage);
    }

    private void sendExecResult(TalteTraCmdCallback mCallback, int iTransType, String strSendData) {

        this.m_TalteTraInterfaceMessage = new Message();
        this.m_TalteTraInterfaceMessage.obj = mCallback;
        this.m_TalteTraInterfaceMessage.what = iTransType;
        String strtransType = "";
        // Only TRANS_TYPE_SEND_MESSAGE maps to a bundle key the handler reads; other types store
        // the string under a key the handler never looks up.
        switch (iTransType) {
        case TRANS_TYPE_SEND_MESSAGE:
            strtransType = TALTETRA_ACT_SEND_MESSAGE;
            break;
        default:
        }
        Bundle localBundle = new Bundle();
        localBundle.putString(strtransType, strSendData);
        this.m_TalteTraInterfaceMessage.setData(localBundle);
        mHandler.sendMessage(this.m_TalteTraInterfaceMessage);
    }

    // Disconnect the bluetooth
    public boolean TalteTraDisConnectBluetooth() {
        // Returns true only if the manager reports itself disconnected as soon as the disconnect
        // call returns; m_ZFBluetoothConnectState is left as it was.
        m_ZFBluetoothManage.ZFBluetoothDisConnect();
        return !ZFBluetoothManage.GetZFBluetoothConnectState();
    }

    // Reads the whole stream into a byte array and prints it as hex
    public static final byte[] input2byte(InputStream inStream)
        throws IOException {
        ByteArrayOutputStream swapStream = new ByteArrayOutputStream();
        byte[] buff = new byte[100];
        int rc = 0;
        // read returns -1 at end of stream, which ends the loop; each chunk of up to 100 bytes is
        // appended in order.
        while ((rc = inStream.read(buff, 0, 100)) > 0) {
            swapStream.write(buff, 0, rc);
        }
        byte[] in2b = swapStream.toByteArray();
        String strRevData = DataDeal.bytesToHexString(in2b);
        // The hex dump goes to standard output with no trailing newline, before the raw bytes are
        // returned.
        System.out.print(strRevData);
        return in2b;
    }

    /**
     * Sequence number written into byte 6 of every frame dealcmd builds; it is shared across all
     * instances.
     */
    private static byte packnum = 0;

    // package sequence number, wraps back to zero after 255; not thread-safe, lock the shared resources when calling this function

    // Send command to send a command parameters dealcmd
    public byte[] dealcmd(byte[] cmd, byte[] para, int poff, int plen) {
        // Frame layout: 55 AA, three zero bytes, type 0x51 at byte 5, sequence at byte 6, a
        // big-endian length at bytes 7-8 counting the two command bytes plus the parameters, the
        // command at 9-10 and parameters from byte 11, then one checksum byte and the trailer CC
        // 33, which gives 14 bytes of overhead. Example: plen 3 gives a 17-byte frame with length
        // 00 05, the checksum at 14 and CC 33 at 15-16.
        byte[] sendbuf = new byte[plen + 14];
        sendbuf[0] = 0x55;
        sendbuf[1] = (byte) 0xAA;
        sendbuf[2] = 0;
        sendbuf[3] = 0;
        sendbuf[4] = 0;
        sendbuf[5] = 0x51;
        sendbuf[6] = packnum;
        // Treated as unsigned: after 0xFF (byte -1) the next frame uses 0.
        if (packnum == -1) {
            packnum = 0;
        } else {
            packnum = (byte) (packnum + 1);
        }
        // Length is plen + 2 split into high and low bytes; e.g. plen 300 gives 302, written as 01
        // 2E.
        sendbuf[7] = (byte) ((plen + 2) / 256);
        sendbuf[8] = (byte) ((plen + 2) % 256);
        sendbuf[9] = cmd[0];
        sendbuf[10] = cmd[1];
        // With no parameters the checksum sits right after the command bytes at index 11, and para
        // is never read, so it may be null.
        if (plen == 0) {
            sendbuf[11] = DataDeal.xorbyte(sendbuf, 2, 12);
            sendbuf[12] = (byte) 0xCC;
            sendbuf[13] = 0x33;
        } else {
            // Copies plen bytes of para starting at poff, which lets a caller frame a slice of a
            // larger buffer, as ZF_WriteKey does with offset 2.
            System.arraycopy(para, poff, sendbuf, 11, plen);
            sendbuf[(11 + plen)] = DataDeal.xorbyte(sendbuf, 2, 12 + plen);
            sendbuf[(12 + plen)] = (byte) 0xCC;
            sendbuf[(13 + plen)] = 0x33;
        }
        return sendbuf;
    }

    // analysis commands returned by class bt_out
    private class bt_out {
        boolean is_suc; //determine whether a data analysis is successful bluetooth device returns
        byte[] revdata; // Designated by the bluetooth device callback function is returned data in the transaction process
        int err_type; // operation error type
        int err_code; //the result of the operation error codes
    }

    // The function used to analyze the data and return
    private bt_out analyze_revtype(byte[] revfrombt) {
        // Checks a reply in a fixed order (size, header, byte 2, length field, checksum, type
        // byte) and returns at the first failure, so each later check can index bytes that earlier
        // checks proved present.
        byte checksum = 0;
        int packagelen = 0;
        bt_out outbuf = new bt_out();
        // 13 bytes is the least the fixed reads below need, up to the checksum at index 12 in the
        // length-2 case.
        if (revfrombt.length < 13) {
            return abnormal_revtype(outbuf);
        }
        // Analyze each packet header is correct.
        if ((revfrombt[0] != 0x55) || (revfrombt[1] != (byte) 0xAA)) {
            outbuf.is_suc = false;
            outbuf.err_type = 0;
            outbuf.revdata = new byte[2];
            outbuf.revdata[0] = 0;
            outbuf.revdata[1] = 4;
            outbuf.err_code = 4;
            return outbuf;
        }
        // Byte bi [2] must be 0.
        if (revfrombt[2] != 0) {
            outbuf.is_suc = false;
            outbuf.err_type = 0;
            outbuf.revdata = new byte[2];
            outbuf.revdata[0] = 0;
            outbuf.revdata[1] = 4;
            outbuf.err_code = 4;
            return outbuf;
        }
        byte revchecksum;
        //Judging checksum and data are correct if a length of bi [7-8] equal to 2, the test is correct and data from bi [2] is xor bi [10], with the
        //bi checksum value [12] is equal, the default is correct. (Special for invalid commands design)
        packagelen = ((revfrombt[7] & 0xFF) * 256 + (revfrombt[8] & 0xFF));
        // The checksum byte sits at index 9 + packagelen and must lie inside the array; e.g.
        // packagelen 5 puts it at index 14, so an array of 14 bytes or fewer is rejected.
        if ((packagelen < 2) || (11 + packagelen - 2 >= revfrombt.length)) {
            return abnormal_revtype(outbuf);
        }
        // A length of exactly 2 means command bytes only; its checksum is read from byte 12 rather
        // than from 9 + packagelen.
        if (packagelen == 2) {
            checksum = DataDeal.xorbyte(revfrombt, 2, 10);
            revchecksum = revfrombt[12];
        } else {
            checksum = DataDeal.xorbyte(revfrombt, 2, packagelen + 9 - 2);
            revchecksum = revfrombt[(11 + packagelen - 2)];
        }
        if (checksum != revchecksum) {
            outbuf.is_suc = false;
            outbuf.err_type = 0;
            outbuf.revdata = new byte[2];
            outbuf.revdata[0] = 0;
            outbuf.revdata[1] = 2;
            outbuf.err_code = 2;
            return outbuf;
        }
        // Byte 5 separates a success reply, an error reply and anything else, which is reported as
        // code 3.
        if (revfrombt[5] == TYPEANSOK) //correctly packaged
        {
            // A success reply must carry at least two bytes past the command, because callers read
            // revdata[0] and copy from revdata[2].
            if (packagelen < 4) {
                return abnormal_revtype(outbuf);
            }
            outbuf.is_suc = true;
            // The payload is bytes 11 through 8 + packagelen, i.e. packagelen - 2 bytes; e.g.
            // packagelen 6 yields the 4 bytes at indexes 11 to 14.
            outbuf.revdata = new byte[packagelen - 2];
            System.arraycopy(revfrombt, 11, outbuf.revdata, 0,
                    packagelen - 2);
        } else if (revfrombt[5] == TYPEANSERR) //Wrong package
        {
            outbuf.is_suc = false; // false
            // The device's error category comes from bytes 9-10 and its code from byte 11; revdata
            // stays null here, so callers must test is_suc before touching it.
            outbuf.err_type = (revfrombt[9] * 256 + revfrombt[10]);
            outbuf.err_code = revfrombt[11];
        } else //All other packaged it
        {
            outbuf.is_suc = false; // false
            outbuf.err_type = 0;
            outbuf.revdata = new byte[2];
            outbuf.err_code = 3;
        }
        return outbuf;
    }

    // Marks a received package whose length fields do not fit its data
    private bt_out abnormal_revtype(bt_out outbuf) {
        // Shared failure result for replies that are too short or whose length field does not fit
        // the data; it uses the same 0x8005 code that callers return when a payload is too large
        // for their buffer.
        outbuf.is_suc = false;
        outbuf.err_type = 0;
        outbuf.revdata = new byte[2];
        outbuf.err_code = TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
        return outbuf;
    }

    public static TalteTraCmd getInstance(String Address) {
        // The address is overwritten on every call, even when the instance already exists, and
        // TalteTraConnectBluetooth connects to the latest value.
        m_ZFBluetoothAddress = Address;
        if (mTalteTraCmd == null) {
            mTalteTraCmd = new TalteTraCmd();
        }
        return mTalteTraCmd;
    }

    public TalteTraCmd() {
        // Each construction replaces the static manager, so calling this public constructor
        // directly also changes the manager used by the existing instance.
        m_ZFBluetoothManage = new ZFBluetoothManage();
        m_ZFBluetoothManage.initialize();

    }

    // Obtains the current connection status of the bluetooth device

    public static boolean GetZFBluetoothConnectState() {
        // Reports the manager's own state, not the m_ZFBluetoothConnectState flag set by the
        // connect callbacks.
        return ZFBluetoothManage.GetZFBluetoothConnectState();
    }
    //----------------------Add Public API for MagCard and ICCard---------------------------

    /**************************************************************************
     * <p>
     * Description: Magnetic card or IC card operations
     * </p>
     *
     * @param arrPara In, magnetic stripe or IC card operation parameters
     * @param arrReturnData Out, output data
     * @param arrReturnDataLength Out, size of output
     * @return int result of the magnetic card or IC card operation
     * @see {@link #ZF_CheckCardStauts()}
     * @see {@link #ZF_CardReaderReboot()}
     **************************************************************************/
    public int TalteTraReadOrWriteCardCMD(byte[] arrPara, byte[] arrReturnData, byte[] arrReturnDataLength) {
        // Sends command 09 12, the same code ZF_ReadOrWriteCard uses. Its parameters are 00 00, a
        // two-byte length of arrPara produced by DataDeal.intToBytes, and then arrPara itself;
        // e.g. a 5-byte arrPara gives 9 parameter bytes.
        byte[] cmd = { 0x09, 0x12 };
        byte[] arrSendData = new byte[arrPara.length + 4];
        arrSendData[0] = 0x00;
        arrSendData[1] = 0x00;
        byte[] arrSendDataLength = new byte[2];
        DataDeal.intToBytes(arrPara.length, arrSendDataLength);
        System.arraycopy(arrSendDataLength, 0, arrSendData, 2, arrSendDataLength.length);
        System.arraycopy(arrPara, 0, arrSendData, 4, arrPara.length);
        byte[] outbuf = dealcmd(cmd, arrSendData, 0, arrSendData.length);
        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        // Blocking exchange: the manager fills the 256-byte arrGetData with the reply and
        // arrGetDataLength with its big-endian length. Its result code is checked only after the
        // trim below.
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf, outbuf.length, arrGetData, arrGetDataLength);
        // The masks stop sign extension, so bytes 00 90 decode to 144 rather than -112.
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8) | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                // The first two payload bytes are status bytes and only the rest is handed back;
                // if the caller's buffer is too small, 0x8005 is returned and nothing is copied.
                int iRevDataLength = stuout.revdata.length - 2;
                if (iRevDataLength > arrReturnData.length) {
                    return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                }
                System.arraycopy(stuout.revdata, 2, arrReturnData, 0, iRevDataLength);
                // Writes the length big-endian into however many bytes the caller supplied; e.g.
                // 300 into a 2-byte array gives 01 2C.
                for (int i = 0; i < arrReturnDataLength.length; i++) {
                    arrReturnDataLength[i] = (byte) ((iRevDataLength >> (arrReturnDataLength.length - i - 1) * 8) & 0xFF);
                }
                // The first status byte is the result; being a signed byte, values 0x80 and above
                // come back negative.
                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }
    }

    /**************************************************************************
     * <p>
     * exported functions -- device authentication write key
     * </p>
     *
     * @param newkey Key
     * @param newkeyLen Length of key
     * @return result code, {@link #TALTETRA_OPERAT_SUC} on success
     *
     **************************************************************************/
    public int ZF_WriteKey(byte[] newkey, int newkeyLen) {
        /** get parameters legitimacy */
        if (newkey == null) {
            return TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR;
        }
        // cmd serves as both command and parameters: bytes 0-1 hold command 09 18, and bytes from
        // 2 on hold the format, index, key length and key, which are framed by passing offset 2
        // and length 3 + newkeyLen.
        byte[] cmd = new byte[5 + newkeyLen];
        cmd[0] = 9;
        cmd[1] = 24;
        cmd[2] = 0; // Key Format
        cmd[3] = 0; // Key Index
        // The key length must fit in one byte; newkeyLen is also the number of bytes copied from
        // newkey, so newkey must hold at least that many.
        cmd[4] = (byte) newkeyLen;
        System.arraycopy(newkey, 0, cmd, 5, newkeyLen);
        byte[] outbuf = dealcmd(cmd, cmd, 2, 3 + newkeyLen);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf, outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8) | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                // Only the status byte is reported; any further payload is ignored.
                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }

    }

    /**************************************************************************
     * <p>
     * exported functions -- Gets device information
     * </p>
     *
     * @param devid device ID (1 length byte + content)
     * @param mac bluetooth MAC address (1 length byte + content)
     * @param contractid contract equipment ID
     * @param bluetoothName bluetooth device name (1 length byte + content)
     * @return result code, {@link #TALTETRA_OPERAT_SUC} on success
     *
     **************************************************************************/
    public int ZF_GetDevInfo(byte[] devid, byte[] mac, byte[] contractid,
            byte[] bluetoothName) {
        /** get parameters legitimacy */
        if ((devid == null) || (mac == null) || (contractid == null)
                || (bluetoothName == null)) {
            return TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR;
        }
        // Command 09 01 with parameters 00 02 00; para has 128 bytes, but only the first 3 are
        // framed.
        byte[] cmd = new byte[2];
        cmd[0] = 9;
        cmd[1] = 1;
        byte[] para = new byte[128];
        para[0] = 0; // Components: 0
        para[1] = 2; // Component Index: 2 device information
        para[2] = 0; // control field: 0
        byte[] outbuf = dealcmd(cmd, para, 0, 3);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf, outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8) | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                //Parsing device ID
                if (stuout.revdata.length < 3) {
                    return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                }
                // After the two status bytes the payload holds three length-prefixed fields, in
                // the order device ID, Bluetooth name, MAC; each output array receives the length
                // byte followed by the content. Example: an ID length of 4 copies revdata[2..6]
                // into devid, and the name length is then read from revdata[7].
                int iIDLength = stuout.revdata[2];
                // Requires the byte after the ID, which holds the name length, to exist, and devid
                // to fit the length byte plus the content.
                if ((iIDLength < 0) || (3 + iIDLength >= stuout.revdata.length)
                        || (iIDLength + 1 > devid.length)) {
                    return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                }
                System.arraycopy(stuout.revdata, 2, devid, 0, iIDLength + 1);
                //Parse the device name
                int iNameLength = stuout.revdata[3 + iIDLength];
                // Same rule as for the ID: the MAC length byte after the name must exist, and
                // bluetoothName must fit the length byte plus the name.
                if ((iNameLength < 0)
                        || (3 + iIDLength + 1 + iNameLength >= stuout.revdata.length)
                        || (iNameLength + 1 > bluetoothName.length)) {
                    return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                }
                System.arraycopy(stuout.revdata, 3 + iIDLength, bluetoothName, 0,
                        iNameLength + 1);
                //Analytical MAC address
                int iMacLength = stuout.revdata[3 + iIDLength + 1
                        + iNameLength];
                // This check uses > rather than >= because no further length byte has to follow
                // the MAC; only its last byte must lie inside revdata.
                if ((iMacLength < 0)
                        || (3 + iIDLength + 1 + iNameLength + iMacLength + 1 > stuout.revdata.length)
                        || (iMacLength + 1 > mac.length)) {
                    return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                }
                System.arraycopy(stuout.revdata, 3 + iIDLength + 1 + iNameLength, mac, 0, iMacLength + 1);

                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }
    }

    /**************************************************************************
     * <p>
     * exported functions -- external authentication
     * </p>
     *
     * @param random incoming random
     * @param randomLen random length
     * @param cryrest returned ciphertext
     * @param outlen returned ciphertext length
     * @return result code
     *
     **************************************************************************/
    public int ZF_ExtAuthDev(byte[] random, int randomLen, byte[] cryrest,
            byte[] outlen) {
        /** get parameters legitimacy */
        if ((random == null) || (cryrest == null) || (outlen == null)) {
            return TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR;
        }
        byte[] cmd = new byte[2];
        cmd[0] = 9;
        cmd[1] = 22;
        // Command 09 16 with bag number 0, key index 0 and mechanism 8, followed by the random
        // from para[3].
        byte[] para = new byte[128];
        para[0] = 0; // Bag number
        para[1] = 0; // Key Index
        para[2] = 8; // Mechanism
        System.arraycopy(random, 0, para, 3, randomLen);
        // Always frames 11 parameter bytes, i.e. the 3-byte header plus 8 bytes starting at the
        // random; if randomLen is shorter, the rest is the array's zero fill.
        byte[] outbuf = dealcmd(cmd, para, 0, 11);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf,
                outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8)
                | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                // The ciphertext is the payload past the two status bytes; it is copied to
                // cryrest, and its length is written big-endian into outlen.
                int iRevDataLength = stuout.revdata.length - 2;
                if (iRevDataLength > cryrest.length) {
                    return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                }
                System.arraycopy(stuout.revdata, 2, cryrest, 0, iRevDataLength);
                for (int i = 0; i < outlen.length; i++) {
                    outlen[i] = (byte) ((iRevDataLength >> (outlen.length - i - 1)
                            * 8) & 0xFF);
                }
                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }
    }

    /**************************************************************************
     * <p>
     * exported functions -- internal authentication
     * </p>
     *
     * @param src incoming data
     * @param srcLen data length
     * @param mac 4-byte MAC
     *
     **************************************************************************/
    public int ZF_IntAuthDev(byte[] src, int srcLen, byte[] mac) {
        /** get parameters legitimacy */
        if ((src == null) || (mac == null)) {
            return TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR;
        }
        // Command 09 17; only the status byte of the reply is returned.
        byte[] cmd = new byte[2];
        cmd[0] = 9;
        cmd[1] = 23;
        byte[] para = new byte[128];
        para[0] = 0; // Bag number
        para[1] = 0; // Key Index
        // The data length counts src plus the 4-byte MAC; e.g. srcLen 8 gives 12 here and a framed
        // parameter length of 15. The 128-byte para caps srcLen at 121.
        para[2] = (byte) (srcLen + 4); // Data Length
        System.arraycopy(src, 0, para, 3, srcLen);
        // Exactly 4 bytes are taken from mac, so it must hold at least 4.
        System.arraycopy(mac, 0, para, 3 + srcLen, 4);
        byte[] outbuf = dealcmd(cmd, para, 0, 3 + srcLen + 4);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf,
                outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8)
                | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }
    }

    /**************************************************************************
     * <p>
     * exported functions -- read and write cards API entries
     * </p>
     *
     * @param inputData operating command parameters
     * @param inputDataLength operating command parameters length
     * @param outputData output data
     * @param outputDataLength output data length
     *
     **************************************************************************/
    public int ZF_ReadOrWriteCard(byte[] inputData, int inputDataLength,
            byte[] outputData, byte[] outputDataLength) {
        /** get parameters legitimacy */
        if (inputData == null) {
            return TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR;
        }

        byte[] cmd = new byte[2];
        cmd[0] = 9;
        cmd[1] = 18;
        // Parameters are pack count 1, index 0, the big-endian inputDataLength and then the data;
        // e.g. 260 bytes of input give the header 01 00 01 04.
        byte[] para = new byte[4 + inputDataLength];
        // parameters inputData to para
        para[0] = 1; // Pack Count
        para[1] = 0; // Package Index
        para[2] = (byte) ((inputDataLength >> 8) & 0xFF); // inputDataLength high byte
        para[3] = (byte) (inputDataLength & 0xFF); // inputDataLength low byte
        System.arraycopy(inputData, 0, para, 4, inputDataLength);
        byte[] outbuf = dealcmd(cmd, para, 0, 4 + inputDataLength);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf,
                outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8)
                | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                // Status bytes 69 82 map to the fixed result 1101 before anything is copied;
                // revdata has at least two bytes here because analyze_revtype requires packagelen
                // of at least 4 for a success reply.
                if ((stuout.revdata[0] == 0x69) && (stuout.revdata[1] == (byte) 0x82)) {
                    return 1101;
                } else {
                    int iRevDataLength = stuout.revdata.length - 2;
                    if (iRevDataLength > outputData.length) {
                        return TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL;
                    }
                    System.arraycopy(stuout.revdata, 2, outputData, 0,
                            iRevDataLength);
                    for (int i = 0; i < outputDataLength.length; i++) {
                        outputDataLength[i] = (byte) ((iRevDataLength >> (outputDataLength.length
                                - i - 1) * 8) & 0xFF);
                    }
                    return stuout.revdata[0];
                }
            }
        } else {
            return iResult;
        }
    }

    /**************************************************************************
     * <pre>
     *     Query the card machine state
     * <pre>
     *
     **************************************************************************/
    public int ZF_CheckCardStauts() {
        // Command 09 14 with pack count 1, index 0 and a data length of 0; only the status byte of
        // the reply is returned.
        byte[] cmd = new byte[2];
        cmd[0] = 9;
        cmd[1] = 20;
        byte[] para = new byte[128];
        para[0] = 1; // Pack Count
        para[1] = 0; // Package Index
        para[2] = 0; // Data length
        byte[] outbuf = dealcmd(cmd, para, 0, 3);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf,
                outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8)
                | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }
    }

    /**************************************************************************
     * <p>
     * exported functions
     * </p>
     *
     * <pre>
     *    Reset card reader
     * <pre>
     **************************************************************************/
    public int ZF_CardReaderReboot() {
        byte[] cmd = new byte[2];

        // Command 09 10, with the same three-byte parameter block and status handling as
        // ZF_CheckCardStauts.
        cmd[0] = 9;
        cmd[1] = 16;
        byte[] para = new byte[128];
        para[0] = 1; // Pack Count
        para[1] = 0; // Package Index
        para[2] = 0; // Data length
        byte[] outbuf = dealcmd(cmd, para, 0, 3);

        //Main functions of the bluetooth device data transmission
        byte[] arrGetData = new byte[256];
        byte[] arrGetDataLength = new byte[2];
        int iResult = m_ZFBluetoothManage.ZFBluetoothDataTrans(outbuf,
                outbuf.length, arrGetData, arrGetDataLength);
        int iGetDataLength = ((arrGetDataLength[0] & 0x0FF) << 8)
                | (arrGetDataLength[1] & 0x0FF);
        byte[] arrGetDataNew = new byte[iGetDataLength];
        System.arraycopy(arrGetData, 0, arrGetDataNew, 0, iGetDataLength);
        //Analysis of clearance for client receives data
        if (iResult == TALTETRA_OPERAT_SUC) {
            bt_out stuout = analyze_revtype(arrGetDataNew);
            if (stuout.is_suc == false) {
                return stuout.err_code;
            } else {
                return stuout.revdata[0];
            }
        } else {
            return iResult;
        }
    }

}
