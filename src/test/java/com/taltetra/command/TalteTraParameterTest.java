/*
 * Checks fixed-offset parsing of the two reply layouts: each field is a slice at a set position. A
 * reply shorter than the full layout is refused and leaves the getters null.
 */
package com.taltetra.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalteTraParameterTest {
    /** bytes 0, 1, 2, ... so that each field shows where it was read from */
    private static byte[] counting(int length) {
        byte[] b = new byte[length];
        for (int i = 0; i < length; i++) {
            // (byte) i stays positive below 128, so a one-byte field reads back as its own index.
            b[i] = (byte) i;
        }
        return b;
    }

    @Test
    public void deviceInfoReadsSerialHardwareAndFirmwareFromTheStart() {
        // 95 is the shortest accepted reply; 24 + 20 + 20 = 64 of its bytes are checked here.
        byte[] reply = counting(95);
        TalteTraParameterDeviceInfo info = new TalteTraParameterDeviceInfo();
        assertTrue(info.setResponseParameter(reply));
        assertArrayEquals(Arrays.copyOfRange(reply, 0, 24), info.GetDeviceSerialNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 24, 44), info.GetHardwareVersionNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 44, 64), info.GetFirmwareVersionNumber());

        TalteTraParameterDeviceInfo shortInfo = new TalteTraParameterDeviceInfo();
        // One byte short of 95 is refused.
        assertFalse(shortInfo.setResponseParameter(new byte[94]));
        assertNull(shortInfo.GetDeviceSerialNumber());
    }

    @Test
    public void terminalDataReadsEveryFieldInItsPlace() {
        // 99 = 1 flag + 24 + 20 + 20 + 8 + 15 + 3 + 3 + 2 flags + 3 date bytes.
        byte[] reply = counting(99);
        TalteTraParameterForGetTerminalData data = new TalteTraParameterForGetTerminalData();
        assertTrue(data.setResponseParameter(reply));
        assertEquals(0, data.GetIsWriteinMasterKey());
        assertArrayEquals(Arrays.copyOfRange(reply, 1, 25), data.GetDeviceSerialNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 25, 45), data.GetHardwareVersionNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 45, 65), data.GetFirmwareVersionNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 65, 73), data.GetTerminalNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 73, 88), data.GetMerchantNo());
        assertArrayEquals(Arrays.copyOfRange(reply, 88, 91), data.GetSerialNumber());
        assertArrayEquals(Arrays.copyOfRange(reply, 91, 94), data.GetBatchNumber());
        assertEquals(94, data.GetIsUpLoadParameterAndPubKey());
        assertEquals(95, data.GetIsSigIn());
        assertArrayEquals(Arrays.copyOfRange(reply, 96, 99), data.GetSigInDate());

        TalteTraParameterForGetTerminalData shortData = new TalteTraParameterForGetTerminalData();
        // 98 bytes, one short, is refused.
        assertFalse(shortData.setResponseParameter(new byte[98]));
        assertNull(shortData.GetDeviceSerialNumber());
    }
}
