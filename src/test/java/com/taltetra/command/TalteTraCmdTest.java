/*
 * Checks dealcmd's framing and checksum, that its frame number rises by one per call, and that
 * input2byte drains a stream whole.
 */
package com.taltetra.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TalteTraCmdTest {
    @Test
    public void dealcmdFramesTheCommandWithItsChecksum() {
        TalteTraCmd cmd = TalteTraCmd.getInstance("00:11:22:33:44:55");
        // Offset 1 and length 3 take 0 2 0 from the parameters, so P is 2 command bytes + 3 = 5.
        byte[] packet = cmd.dealcmd(new byte[] { 9, 1 }, new byte[] { 7, 0, 2, 0 }, 1, 3);
        byte pn = packet[6];
        // the checksum at 9+P is the XOR of bytes 2 to 8+P (P = 5 here)
        byte checksum = (byte) (0x51 ^ pn ^ 0x05 ^ 0x09 ^ 0x01 ^ 0x02);
        assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 0, 0, 0, 0x51, pn, 0, 5, 9, 1, 0, 2, 0,
                checksum, (byte) 0xCC, 0x33 }, packet);

        // Null parameters with length 0 leave only the command: P is 2 and the packet 14 bytes.
        byte[] bare = cmd.dealcmd(new byte[] { 9, 16 }, null, 0, 0);
        byte pn2 = bare[6];
        assertArrayEquals(new byte[] { 0x55, (byte) 0xAA, 0, 0, 0, 0x51, pn2, 0, 2, 9, 16,
                (byte) (0x51 ^ pn2 ^ 0x02 ^ 0x09 ^ 0x10), (byte) 0xCC, 0x33 }, bare);
        assertEquals((byte) (pn + 1), pn2);
    }

    @Test
    public void input2byteReturnsTheWholeStream() throws Exception {
        byte[] data = new byte[250];
        for (int i = 0; i < data.length; i++) {
            // Varied values, so a dropped or reordered byte shows.
            data[i] = (byte) (i * 7);
        }
        assertArrayEquals(data, TalteTraCmd.input2byte(new ByteArrayInputStream(data)));
    }
}
