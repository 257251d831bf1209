/*
 * Drives a serial link over an RFCOMM Bluetooth socket to a device that speaks a small framed
 * protocol. ZFBluetoothConnect opens the socket on its own thread. Transfers split outgoing bytes
 * into frames of at most 512 payload bytes, each led by a two-byte header holding a 5-bit sequence
 * number, a final-frame bit and a 10-bit length, and then gather the device's reply frames until a
 * final one arrives. The asynchronous transfer runs on a worker thread watched by an optional
 * Timer and reports through a static Handler that calls the supplied callback, while the blocking
 * overload does the same exchange on the caller's thread and returns a code. initialize must run
 * before connecting, and a connect must succeed before any transfer.
 */
package com.taltetra.Bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * The socket, sequence counters, timer and Handler are static, so every instance works on the same
 * link and counters; the streams and the worker thread belong to each instance.
 */
public class ZFBluetoothManage implements  ZFBluetoothManageInterface {
	public static final byte TALTETRA_OPERAT_SUC = 0;
	public static final byte TALTETRA_PACKAGE_COMMUNICATION_ERR_CODE_PACKAGE_TYPE_NOT_RECOGNIZE = 1;
	public static final byte TALTETRA_PACKAGE_COMMUNICATION_ERR_CODE_CHECKSUM_ERROR = 2;
	public static final byte TALTETRA_PACKAGE_COMMUNICATION_ERR_CODE_REPEAT_PACKET_NUMBER = 3;
	public static final byte TALTETRA_PACKAGE_COMMUNICATION_ERR_CODE_CMD_NOT_RECOGNIZE = 4;
	/**
	 * These command codes reuse the values 1 to 4 of the packet codes above, so a value alone does
	 * not tell which group it comes from.
	 */
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_MASTERKEY_NOT_EXIST = 1;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_WORK_KEY_NOT_EXIST = 2;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_CHECKVALUE_ERROR = 3;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR = 4;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_VARIABLEDATA_LENGTH_ERROR = 5;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_FRAME_FORMAT_ERROR = 6;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_EXECUTION_EXCEPTION = 7;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_DATABASE_OPERATION_FAIL = 8;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_NO_PRINTER = 9;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_UNKNOWN_COMMAND = 10;
	public static final byte TALTETRA_CMD_OPERAT_ERR_CODE_LRC_CHECK_FAIL = 11;
	/**
	 * These three codes are above 255, so they never equal a byte code; the asynchronous path
	 * passes them to onZFBluetoothGetErr for a timeout, a failed connect and a lost link.
	 */
	public static final int TALTETRA_CMD_OPERAT_ERR_TIMEOUT = 32770;
	public static final int TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_CONNECT_FAIL = 32771;
	public static final int TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT = 32772;
	/**
	 * Service record UUID passed to createRfcommSocketToServiceRecord when each socket is made.
	 */
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final String TAG = "ZFBluetoothManage";
	
	private static final boolean m_ZFBluetoothDebugSwitch = true;
	/**
	 * Address from the last ZFBluetoothConnect call, read later by its connect thread.
	 */
	private static String m_ZFBluetoothAddress = "";
	/**
	 * Replaced on each connect attempt, with the earlier socket closed first.
	 */
	private static BluetoothSocket m_ZFBluetoothSocket = null;
	private BluetoothAdapter m_ZFBluetoothAdapter;
	private static boolean m_ZFBluetoothConnectState = false;
	private InputStream m_ZFBluetoothInputStream;
	private OutputStream m_ZFBluetoothOutputStream;
	private ZFBluetoothDataTransThread m_ZFBluetoothDataTransThread;
	
	/**
	 * Largest payload of one outgoing frame; receive buffers are this size plus the two header
	 * bytes.
	 */
	private final static int ZFBLUETOOTH_PACKAGE_MAX_LENGTH  = 512;
	/**
	 * Stamped into each outgoing frame and shared by both transfer methods; it counts 0 to 31 and
	 * then wraps to 1, so 0 appears only before the first wrap.
	 */
	private static byte m_ZFBluetoothSerialNum = 0;
	/**
	 * Number of the last received frame; a frame carrying the same number is rejected as a repeat.
	 * It starts at 0 and persists across transfers, so a first reply frame numbered 0 is also
	 * rejected.
	 */
	public static byte m_ZFBluetoothFrameNum = 0;
	
	/**
	 * Message.what values posted to mHandler; ZFBLUETOOTH_COMMAND_CONNECT falls to the default
	 * case there.
	 */
	private static final int ZFBLUETOOTH_COMMAND_CONNECT = 1; /**< 蓝牙连接 */
	private static final int ZFBLUETOOTH_COMMAND_CONNECT_SUC = 2; /**< 蓝牙连接成功 */
	private static final int ZFBLUETOOTH_COMMAND_EXEC_FAIL = 3; /**< 执行数据错误 */
	private static final int ZFBLUETOOTH_COMMAND_DATA_TRANS_SUC = 4; /**< 传输数据成功 */
	
	/**
	 * Bundle keys for the error code and the received bytes.
	 */
	private static final String ZFBLUETOOTH_ACT_ERRCODE = "ErrCode"; 
	private static final String ZFBLUETOOTH_ACT_DATA_TRANS = "DataTrans";
	/**
	 * Expected in the fourth byte of a 7-byte acknowledgement; analyze_ack returns one of these
	 * two or 0x01.
	 */
	private final static byte TYPEACK = 'X';
	private final static byte TYPENAK = 'Y';
	
	private static boolean isack = false;
	/**
	 * Timeout timer of the current asynchronous transfer; the Handler cancels and clears it when a
	 * result or error is delivered.
	 */
	private static Timer m_ZFBluetoothTimer;
	private static boolean m_ZFBluetoothTimeOut = false;
	
	/**
	 * True after a successful connect, until ZFBluetoothDisConnect closes the socket without an
	 * exception.
	 */
	public static synchronized boolean GetZFBluetoothConnectState() {
		return m_ZFBluetoothConnectState;
	}
	
	public BluetoothSocket GetBluetoothSocket() {
		return m_ZFBluetoothSocket;
	}
	
	public static synchronized void SetBluetoothTimeOutFlag(boolean bTimeOut){
		m_ZFBluetoothTimeOut = bTimeOut;
	}
	
	/**
	 * Must run before ZFBluetoothConnect; returns false when the device has no Bluetooth adapter.
	 */
	public boolean initialize() {
		m_ZFBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_ZFBluetoothAdapter == null) {
			Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
			return false;
		}

		return true;
	}
	
	
	/**
	 * Needs at least four bytes. Checks the prefix 0x55 0xAA 0x00 and returns the fourth byte only
	 * when it is TYPEACK or TYPENAK; for example 55 AA 00 58 yields 'X'. Anything else yields
	 * 0x01, which callers treat as neither and skip.
	 */
	private byte analyze_ack(byte[] revfrombt) {
		if(revfrombt[0] != 0x55||revfrombt[1] != (byte)0xAA)
		{
			return 0x01;
		}
		if(revfrombt[2] != 0x00)
		{
			return 0x01;
		}
		if(revfrombt[3] != TYPEACK && revfrombt[3] != TYPENAK)
		{
			return 0x01;
		}
		return revfrombt[3];
	}
	
	/**
	 * Made with no Looper argument, so it binds to the Looper of the thread that initializes the
	 * class, and every callback runs on that thread. msg.obj carries the callback; the error and
	 * data cases also stop and clear the timeout timer so it does not fire after a result has been
	 * delivered.
	 */
	private static Handler mHandler = new Handler(){       
        public void handleMessage(Message msg) {     
            ZFBluetoothManageCallBack mCallback = (ZFBluetoothManageCallBack)msg.obj;
            Bundle bl=msg.getData(); 
            switch(msg.what){   
                case ZFBLUETOOTH_COMMAND_CONNECT_SUC:
                	mCallback.onZFBluetoothConnectSuc();
                	break;   
                case ZFBLUETOOTH_COMMAND_EXEC_FAIL:
                	if(m_ZFBluetoothTimer != null){
        				m_ZFBluetoothTimer.cancel();
        				m_ZFBluetoothTimer = null;
        			}
                	mCallback.onZFBluetoothGetErr(bl.getInt(ZFBLUETOOTH_ACT_ERRCODE));
                	break;
                case ZFBLUETOOTH_COMMAND_DATA_TRANS_SUC:
                	if(m_ZFBluetoothTimer != null){
        				m_ZFBluetoothTimer.cancel();
        				m_ZFBluetoothTimer = null;
        			}
                	mCallback.onZFBluetoothDataTransSuc(bl.getByteArray(ZFBLUETOOTH_ACT_DATA_TRANS));
                	break;
                default :
                		 break;
            }    
        }    
    };
	
    
    
    /**
     * Errors go through mHandler rather than straight to the callback, so errors from the connect
     * thread, the worker and the timer all reach the callback on the Handler's thread.
     */
    private void ZFBluetoothSendError(int errcode,ZFBluetoothManageCallBack mCallback){
    	
		Message message = new Message();
		message.obj = mCallback;
		message.what = ZFBLUETOOTH_COMMAND_EXEC_FAIL;
		Bundle localBundle = new Bundle();
		localBundle.putInt(ZFBLUETOOTH_ACT_ERRCODE, errcode);
		message.setData(localBundle);
		mHandler.sendMessage(message);
	}
    
	/**
	 * Returns at once; the outcome arrives later as onZFBluetoothConnectSuc or as
	 * onZFBluetoothGetErr with TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_CONNECT_FAIL.
	 */
	@Override
	public void ZFBluetoothConnect(String Address,final ZFBluetoothManageCallBack mCallback) {
		m_ZFBluetoothAddress = Address;
		new Thread(new Runnable() {
			@Override  
			public void run() {
				BluetoothSocket mBluetoothSocket = null;
				try {

					// A malformed address makes getRemoteDevice throw, and a missing initialize
					// leaves the adapter null; both end in the outer catch and are reported as a
					// connect failure.
					BluetoothDevice mBluetoothDevice = m_ZFBluetoothAdapter
							.getRemoteDevice(m_ZFBluetoothAddress);
					Log.e(TAG, "connect to: " + mBluetoothDevice);
					mBluetoothSocket = mBluetoothDevice
							.createRfcommSocketToServiceRecord(MY_UUID);
					Log.e(TAG, "createRfcommSocketToService");
					if (m_ZFBluetoothSocket != null) {
						m_ZFBluetoothSocket.close();
					}
					m_ZFBluetoothSocket = mBluetoothSocket;
					// Discovery is stopped first because a running discovery slows the connect.
					m_ZFBluetoothAdapter.cancelDiscovery();
					// Make a connection to the BluetoothSocket
					try {
						// This is a blocking call and will only return on a
						// successful connection or an exception
						m_ZFBluetoothSocket.connect();
						Log.e(TAG, "socket connect...");
						// The state and streams are set before success is posted, so the callback
						// can start a transfer at once.
						m_ZFBluetoothConnectState = true;
						m_ZFBluetoothInputStream = m_ZFBluetoothSocket
								.getInputStream();
						m_ZFBluetoothOutputStream = m_ZFBluetoothSocket
								.getOutputStream();
						Message message = new Message();
						message.obj = mCallback;
						message.what = ZFBLUETOOTH_COMMAND_CONNECT_SUC;
						mHandler.sendMessage(message);
					} catch (IOException e) {
						Log.e(TAG, "connect Failed!");    
						ZFBluetoothSendError(TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_CONNECT_FAIL,mCallback);
						// Unable to connect; close the socket and get out
						try {
							// The error has already been posted, so the callback may run before
							// this close completes.
							m_ZFBluetoothSocket.close();
							Log.e(TAG, "socket connect err", e);
						} catch (IOException e2) {
							Log.e(TAG,
									"unable to close() socket during connection failure",
									e2);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "create() failed", e);
					ZFBluetoothSendError(TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_CONNECT_FAIL,mCallback);
				}

			}
		}).start();
	}

	/**
	 * Asynchronous transfer: the reply or an error reaches mCallback through mHandler.
	 */
	@Override
	public void ZFBluetoothDataTrans(byte[] arrSendData, int iTimeOut,
			final ZFBluetoothManageCallBack mCallback) {
		// iTimeOut is in milliseconds. A value of zero or less schedules no timer, and the worker
		// then waits for data or an error. A pending timer of the previous transfer is cancelled.
		if(m_ZFBluetoothTimer != null){
			m_ZFBluetoothTimer.cancel();
		}
		if(iTimeOut>0){
			m_ZFBluetoothTimer = new Timer();
			// When the timer fires, it interrupts the worker, which then returns without posting,
			// and it posts TALTETRA_CMD_OPERAT_ERR_TIMEOUT instead; with iTimeOut 3000 and no
			// reply, the timeout error comes after about three seconds.
			m_ZFBluetoothTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (null != m_ZFBluetoothDataTransThread) {
						m_ZFBluetoothDataTransThread.cancel();
						m_ZFBluetoothDataTransThread = null;
					}
					ZFBluetoothSendError(TALTETRA_CMD_OPERAT_ERR_TIMEOUT,mCallback);
				}
			}, iTimeOut);
		}
		
		// The running worker is interrupted, so it returns at its next wait rather than competing
		// with the new worker for reply bytes.
		if (null != m_ZFBluetoothDataTransThread) {
			m_ZFBluetoothDataTransThread.cancel();
			m_ZFBluetoothDataTransThread = null;
		}
		m_ZFBluetoothDataTransThread = new ZFBluetoothDataTransThread(mCallback,
				arrSendData);
		m_ZFBluetoothDataTransThread.start();
	}

	/**
	 * Requires that a connect attempt has set m_ZFBluetoothSocket; the state flag is cleared only
	 * when close succeeds.
	 */
	public void ZFBluetoothDisConnect() {
		try {
			m_ZFBluetoothSocket.close();
			m_ZFBluetoothConnectState = false;
		} catch (IOException e) {
			Log.e(TAG, "close() of connect socket failed", e);
		}
	}

	
	/**
	 * Blocking variant of the transfer. It returns TALTETRA_OPERAT_SUC, BLUETOOTH_DISCONNECT, or
	 * ZFBLUETOOTH_COMMAND_EXEC_FAIL (3) for framing problems. iSendDataLength must not exceed
	 * arrSendData.length, or arraycopy throws.
	 */
	public int ZFBluetoothDataTrans(byte[] arrSendData,int iSendDataLength,byte[] arrGetData,byte[] arrGetDataLength){
		// The copy serves only for its length: each chunk starts at length minus remaining, so
		// 1100 bytes go out as 512 from offset 0, 512 from 512, then 76 from 1024.
		byte[] arrSendDataTemp = new byte[iSendDataLength];
		System.arraycopy(arrSendData, 0, arrSendDataTemp, 0, iSendDataLength);
		try {
			Log.e(TAG, "mBluetoothSocket is " + m_ZFBluetoothSocket);
			m_ZFBluetoothInputStream = m_ZFBluetoothSocket
					.getInputStream();
			m_ZFBluetoothOutputStream = m_ZFBluetoothSocket
					.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "temp sockets not created", e);
			ZFBluetoothDisConnect();
			return TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT;
		}
		while(iSendDataLength > 0){
			try {
				if(iSendDataLength > ZFBLUETOOTH_PACKAGE_MAX_LENGTH){
					byte[] writebuf = new byte[ZFBLUETOOTH_PACKAGE_MAX_LENGTH + 2];
					//添加序列号和帧头   byte 0 是帧头（1bit） 和  序列号 （5bit） 两部分
					writebuf[0] = (byte)((m_ZFBluetoothSerialNum << 2) & 0b01111100);
					writebuf[0] = (byte)(writebuf[0] + 2);
					writebuf[1] = 0x00;
					System.arraycopy(arrSendData, arrSendDataTemp.length - iSendDataLength, writebuf, 2,  ZFBLUETOOTH_PACKAGE_MAX_LENGTH);
					m_ZFBluetoothOutputStream.write(writebuf);
					Log.e(TAG,"write success");
					
					iSendDataLength = iSendDataLength - ZFBLUETOOTH_PACKAGE_MAX_LENGTH;
				}else{
					byte[] writebuf = new byte[iSendDataLength + 2];
					//添加序列号和帧头   byte 0 是帧头（1bit） 和  序列号 （5bit） 两部分
					writebuf[0] = (byte)((m_ZFBluetoothSerialNum << 2) & 0b11111100);
					writebuf[0] = (byte)(writebuf[0] + (iSendDataLength / 256));
					writebuf[0] = (byte)(writebuf[0] | 0x80);
					writebuf[1] = (byte)(iSendDataLength % 256);
					System.arraycopy(arrSendData, arrSendDataTemp.length - iSendDataLength, writebuf, 2,  iSendDataLength);
					m_ZFBluetoothOutputStream.write(writebuf);

					iSendDataLength = 0;
				}
			} catch (IOException e) {
				e.printStackTrace();
				ZFBluetoothDisConnect();
				return TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT;
			}
			// The counter advances after each frame; after 31 it goes to 1.
			m_ZFBluetoothSerialNum++;
			if(m_ZFBluetoothSerialNum == 32){
				m_ZFBluetoothSerialNum = 1;
			}
		}
		Log.e(TAG,"write suc!!");
		
		// Each read is taken as one whole frame: only its final bit and number are examined, not
		// its length bits, and the payload after the two header bytes is appended to a 2048-byte
		// buffer.
		byte[] arrRevData = new byte[ZFBLUETOOTH_PACKAGE_MAX_LENGTH + 2];
		int iRevDataLength = 0;
		byte[] arrTotalRevData = new byte[2048];
		int iTotalRevDataLength = 0;
		byte[] arrTempBuf;
		while (true) { 
			// Read from the InputStream
			try {
				Log.i(TAG, "listen remote device"); 
				iRevDataLength = m_ZFBluetoothInputStream.read(arrRevData);
				// A read of -1 at end of stream, or of a single byte, is handled like a lost link.
				if(iRevDataLength < 2){
					throw new IOException("connection closed or incomplete frame");
				}
				// For example, with 2000 bytes gathered, a 100-byte read adds 98 and exceeds 2048,
				// so the exchange fails.
				if(iTotalRevDataLength + iRevDataLength - 2 > arrTotalRevData.length){
					return ZFBLUETOOTH_COMMAND_EXEC_FAIL;
				}
				// The frame number comes from bits 2 to 6; byte 0x95 gives 0x14 / 4 = 5.
				int iFrameNum = (arrRevData[0] & 0b01111100)/4;
				if((byte)iFrameNum == m_ZFBluetoothFrameNum){
					return ZFBLUETOOTH_COMMAND_EXEC_FAIL;
				}else if((arrRevData[0] & 0x80) == 0x80){
					m_ZFBluetoothFrameNum = (byte)iFrameNum;
					System.arraycopy(arrRevData, 2, arrTotalRevData, iTotalRevDataLength,iRevDataLength-2);
					iTotalRevDataLength += iRevDataLength-2;
					
					arrTempBuf = new byte[iTotalRevDataLength];
					System.arraycopy(arrTotalRevData, 0, arrTempBuf, 0, iTotalRevDataLength);
					// A 7-byte total is read as a device ACK or NAK. After an ACK, reading goes on
					// for the actual reply, which starts afresh.
					if(arrTempBuf.length == 7){
						iTotalRevDataLength = 0;
						if(analyze_ack(arrTempBuf) == TYPEACK){
							isack = true;
							continue;
						}else if(analyze_ack(arrTempBuf) == TYPENAK){
							isack = false;
							return ZFBLUETOOTH_COMMAND_EXEC_FAIL;
						}else{
							continue;
						}
					}else{
						// A final frame whose total is not 7 bytes ends the reply.
						break;
					}
					
					
				}else{
					// A non-final frame is appended and reading goes on.
					m_ZFBluetoothFrameNum = (byte)iFrameNum;
					System.arraycopy(arrRevData, 2, arrTotalRevData, iTotalRevDataLength,iRevDataLength-2);
					iTotalRevDataLength += iRevDataLength-2;
					isack = true;
					continue;
				}
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
				ZFBluetoothDisConnect();
				return TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT;
			}
		}
		// arrGetData must hold the whole reply, or nothing is copied.
		if(iTotalRevDataLength > arrGetData.length){
			return ZFBLUETOOTH_COMMAND_EXEC_FAIL;
		}
		// Writes the total length big-endian into the array: 300 in two bytes gives 0x01, 0x2C;
		// with one byte only the low 8 bits remain.
		for(int i = 0; i < arrGetDataLength.length; ++i){
			arrGetDataLength[i] = (byte)((iTotalRevDataLength >> ((arrGetDataLength.length - i - 1) * 8)) & 0xFF);
		}
		System.arraycopy(arrTotalRevData, 0, arrGetData, 0, iTotalRevDataLength);
		return TALTETRA_OPERAT_SUC;
	}
	
	/**
	 * Worker for one asynchronous transfer. It sends the frames, gathers the reply, and posts
	 * exactly one result or error, unless it is interrupted first.
	 */
	private class ZFBluetoothDataTransThread extends Thread {
		private ZFBluetoothManageCallBack m_ThreadCallBack;
		private byte[] m_ThreadSendData;
		private int m_ThreadSendDataLength = 0;
		private byte[] m_ThreadGetData;
		public ZFBluetoothDataTransThread(ZFBluetoothManageCallBack mCallBack,
				byte[] arrSendData) {
			m_ThreadCallBack = mCallBack;
			// The array is held, not copied, so changing it before the thread has sent it changes
			// what goes out.
			m_ThreadSendData = arrSendData;
			m_ThreadSendDataLength = arrSendData.length;
		}

		public void run() {

			try {
				Log.e(TAG, "mBluetoothSocket is " + m_ZFBluetoothSocket);
				m_ZFBluetoothInputStream = m_ZFBluetoothSocket
						.getInputStream();
				m_ZFBluetoothOutputStream = m_ZFBluetoothSocket
						.getOutputStream();
			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
				ZFBluetoothDisConnect();
				// The timer is cancelled here so it does not also post a timeout for this
				// transfer.
				if(m_ZFBluetoothTimer != null){
					m_ZFBluetoothTimer.cancel();
				}
				ZFBluetoothSendError(TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT,m_ThreadCallBack);
				return;
			}
			while(m_ThreadSendDataLength > 0){
				try {
					if(m_ThreadSendDataLength > ZFBLUETOOTH_PACKAGE_MAX_LENGTH){
						byte[] writebuf = new byte[ZFBLUETOOTH_PACKAGE_MAX_LENGTH + 2];
						//添加序列号和帧头   byte 0 是帧头（1bit） 和  序列号 （5bit） 两部分
						writebuf[0] = (byte)((m_ZFBluetoothSerialNum << 2) & 0b01111100);
						writebuf[0] = (byte)(writebuf[0] + 2);
						writebuf[1] = 0x00;
						System.arraycopy(m_ThreadSendData, m_ThreadSendData.length - m_ThreadSendDataLength, writebuf, 2,  ZFBLUETOOTH_PACKAGE_MAX_LENGTH);
						m_ZFBluetoothOutputStream.write(writebuf);
						Log.e(TAG,"write success");
						
						m_ThreadSendDataLength = m_ThreadSendDataLength - ZFBLUETOOTH_PACKAGE_MAX_LENGTH;
					}else{
						byte[] writebuf = new byte[m_ThreadSendDataLength + 2];
						//添加序列号和帧头   byte 0 是帧头（1bit） 和  序列号 （5bit） 两部分
						writebuf[0] = (byte)((m_ZFBluetoothSerialNum << 2) & 0b11111100);
						writebuf[0] = (byte)(writebuf[0] + (m_ThreadSendDataLength / 256));
						writebuf[0] = (byte)(writebuf[0] | 0x80);
						writebuf[1] = (byte)(m_ThreadSendDataLength % 256);
						System.arraycopy(m_ThreadSendData, m_ThreadSendData.length - m_ThreadSendDataLength, writebuf, 2,  m_ThreadSendDataLength);
						m_ZFBluetoothOutputStream.write(writebuf);

						m_ThreadSendDataLength = 0;
					}
				} catch (IOException e) {
					e.printStackTrace();
					ZFBluetoothDisConnect();
					ZFBluetoothSendError(TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT,m_ThreadCallBack);
					return;
				}
				m_ZFBluetoothSerialNum++;
				if(m_ZFBluetoothSerialNum == 32){
					m_ZFBluetoothSerialNum = 1;
				}
			}
			Log.e(TAG,"write suc!!");
			
			byte[] arrRevData = new byte[ZFBLUETOOTH_PACKAGE_MAX_LENGTH + 2];
			int iRevDataLength = 0;
			byte[] arrTotalRevData = new byte[2048];
			int iTotalRevDataLength = 0;
			byte[] arrTempBuf;
			// A blocking read does not end on the interrupt that cancel() sets, so the worker waits
			// for data in short sleeps, which the interrupt ends, and reads only what is there.
			// available() fails once the socket is closed, but not when the device drops the link,
			// which then shows only as the timeout.
			while (!this.isInterrupted()) { 
				// Read from the InputStream
				try {
					Log.i(TAG, "listen remote device"); 
					while (m_ZFBluetoothInputStream.available() == 0) {
						Thread.sleep(10);
					}
					iRevDataLength = m_ZFBluetoothInputStream.read(arrRevData);
					if(iRevDataLength < 2){
						throw new IOException("connection closed or incomplete frame");
					}
					// The error code posted here is ZFBLUETOOTH_COMMAND_EXEC_FAIL (3), the same
					// value the blocking overload returns.
					if(iTotalRevDataLength + iRevDataLength - 2 > arrTotalRevData.length){
						if(m_ZFBluetoothTimer != null){
							m_ZFBluetoothTimer.cancel();
						}
						ZFBluetoothSendError(ZFBLUETOOTH_COMMAND_EXEC_FAIL,m_ThreadCallBack);
						return;
					}
					int iFrameNum = (arrRevData[0] & 0b01111100)/4;
					// A repeated frame number ends the transfer with an error, after the timer is
					// stopped.
					if((byte)iFrameNum == m_ZFBluetoothFrameNum){
						
						if(m_ZFBluetoothTimer != null){
							m_ZFBluetoothTimer.cancel();
						}
						ZFBluetoothSendError(ZFBLUETOOTH_COMMAND_EXEC_FAIL,m_ThreadCallBack);
						return;
					}else if((arrRevData[0] & 0x80) == 0x80){
						m_ZFBluetoothFrameNum = (byte)iFrameNum;
						System.arraycopy(arrRevData, 2, arrTotalRevData, iTotalRevDataLength,iRevDataLength-2);
						iTotalRevDataLength += iRevDataLength-2;
						
						arrTempBuf = new byte[iTotalRevDataLength];
						System.arraycopy(arrTotalRevData, 0, arrTempBuf, 0, iTotalRevDataLength);
						// A 7-byte total is read as an acknowledgement: an ACK clears the buffer
						// and waits for the real reply, a NAK ends with an error, and anything
						// else is dropped.
						if(arrTempBuf.length == 7){
							iTotalRevDataLength = 0;
							if(analyze_ack(arrTempBuf) == TYPEACK){
								isack = true;
								continue;
							}else if(analyze_ack(arrTempBuf) == TYPENAK){
									isack = false;
									if(m_ZFBluetoothTimer != null){
										m_ZFBluetoothTimer.cancel();
									}
									ZFBluetoothSendError(ZFBLUETOOTH_COMMAND_EXEC_FAIL,m_ThreadCallBack);
									return;
							}else{
								continue;
							}
						}else{
							// The reply is copied into a buffer of its exact size, and that buffer
							// is handed over in the Bundle.
							m_ThreadGetData = new byte[iTotalRevDataLength];
							System.arraycopy(arrTotalRevData, 0, m_ThreadGetData, 0, iTotalRevDataLength);
							Message message = new Message();
							message.obj = m_ThreadCallBack;
							message.what = ZFBLUETOOTH_COMMAND_DATA_TRANS_SUC;
							Bundle localBundle = new Bundle();
							localBundle.putByteArray(ZFBLUETOOTH_ACT_DATA_TRANS, m_ThreadGetData);
							message.setData(localBundle);
							mHandler.sendMessage(message);
							return;
						}
						
						
					}else{
						m_ZFBluetoothFrameNum = (byte)iFrameNum;
						System.arraycopy(arrRevData, 2, arrTotalRevData, iTotalRevDataLength,iRevDataLength-2);
						iTotalRevDataLength += iRevDataLength-2;
						isack = true;
						continue;
					}
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
					ZFBluetoothDisConnect();
					ZFBluetoothSendError(TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_DISCONNECT,m_ThreadCallBack);
					return;
				} catch (InterruptedException e) {
					// Cancelled: a timeout or a new transfer has taken over.
					return;
				}
			}
		}
		
		/**
		 * Only sets the interrupt flag. A worker inside read or write carries on until that call
		 * returns, and it then stops at its next sleep or at the loop check.
		 */
		public void cancel(){
			this.interrupt();
		}
	}
	
}
