/*
 * Parses a terminal's fixed-layout binary response into byte fields held on the instance, which
 * the getters then expose; the request side of this command writes no data. Until
 * setResponseParameter succeeds, the getters return null or zero. Each successful call replaces
 * every field with newly allocated arrays.
 */
package com.taltetra.command;

import android.util.Log;

import com.taltetra.Bluetooth.DataDeal;

public class TalteTraParameterForGetTerminalData
{
	private byte[] DeviceSerialNumber;//POS 终端SN		24个Asc码
	private byte[] HardwareVersionNumber;//硬件版本 	20个ASC码
	private byte[] FirmwareVersionNumber;//软件版本 	20个ASC码
	private byte[] TerminalNumber;//终端号 	8个ASC码
	private byte[] MerchantNo;//商户号 	15个ASC码
	private byte[] SerialNumber;//流水号  3个字节 
	private byte[] BatchNumber;//批次号   3个字节
	private byte IsWriteinMasterKey;//是否有密钥
	private byte IsUpLoadParameterAndPubKey;//是否需要上送公钥和参数
	private byte IsSigIn;//是否已经签到
	private byte[] SigInDate;//签到时间  3个字节
	
	
	
	/**
	 * Returns false without changing any field when fewer than 99 bytes arrive, and ignores any
	 * bytes beyond 99. Fields are read in wire order, with sLength as the running offset.
	 */
	public Boolean setResponseParameter(byte[] abResponseParameter)
	{
		int sLength = 0;
		Log.e("TalteTraParameterForGetVersion","数据显示确认指令返回数据:" + DataDeal.bytesToHexString(abResponseParameter));
		// 1 + 24 + 20 + 20 + 8 + 15 + 3 + 3 + 1 + 1 + 3 = 99 字节
		if(abResponseParameter.length < 99)
		{
			Log.e("TalteTraParameterForGetVersion","数据长度错误，数据显示确认指令返回数据:" + DataDeal.bytesToHexString(abResponseParameter));
			
			return false; 
		}
		// The master-key flag is first on the wire, at offset 0, ahead of the serial number, even
		// though it is declared later among the fields.
		IsWriteinMasterKey = abResponseParameter[sLength];
		sLength++;
		
		DeviceSerialNumber = new byte[24];
		System.arraycopy( abResponseParameter, sLength, DeviceSerialNumber,0,24); 
		sLength += 24;
		
		HardwareVersionNumber = new byte[20];
		System.arraycopy( abResponseParameter, sLength, HardwareVersionNumber,0,20);
		sLength += 20;
		
		FirmwareVersionNumber = new byte[20];
		System.arraycopy( abResponseParameter, sLength, FirmwareVersionNumber,0,20);
		sLength += 20;
		
		TerminalNumber = new byte[8];
		System.arraycopy( abResponseParameter, sLength, TerminalNumber,0,8);
		sLength += 8;
		
		MerchantNo = new byte[15];
		System.arraycopy( abResponseParameter, sLength, MerchantNo,0,15);
		sLength += 15;
		
		SerialNumber = new byte[3];
		System.arraycopy( abResponseParameter, sLength, SerialNumber,0,3);
		sLength += 3;
		
		BatchNumber = new byte[3];
		System.arraycopy( abResponseParameter, sLength, BatchNumber,0,3);
		sLength += 3;
		
		// The offset here is 1+24+20+20+8+15+3+3 = 94. So the two flags sit at offsets 94 and 95,
		// and the sign-in date at 96 to 98.
		IsUpLoadParameterAndPubKey = abResponseParameter[sLength];
		sLength ++;
		
		IsSigIn = abResponseParameter[sLength];
		sLength ++;
		
		SigInDate = new byte[3];
		System.arraycopy( abResponseParameter, sLength, SigInDate,0,3);
		sLength += 3;
		
		return true; 
	}
	
	/**
	 * 该指令无请求参数，不写入数据；
	 * @return
	 * int 长度，恒为 0
	 */
	public int GetRequestParameterData(byte[] arrRequestParameterData)
	{
		// arrRequestParameterData is never written, so the caller sends an empty parameter block.
		int iRequestParameterDataLength=0;
		
		return iRequestParameterDataLength;
		
	}
	/**
	 * Getters return the internal arrays themselves, so a caller that changes an array also
	 * changes this object's data.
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
	public byte[] GetTerminalNumber() {
		return TerminalNumber;
	}
	public byte[] GetMerchantNo() {
		return MerchantNo;
	}
	public byte GetIsWriteinMasterKey() {
		return IsWriteinMasterKey;
	}
	public byte GetIsUpLoadParameterAndPubKey() {
		return IsUpLoadParameterAndPubKey;
	}
	public byte GetIsSigIn() {
		return IsSigIn;
	}
	public byte[] GetSerialNumber() {
		return SerialNumber;
	}
	public byte[] GetBatchNumber() {
		return BatchNumber;
	}
	public byte[] GetSigInDate() {
		return SigInDate;
	}

	
	
}
