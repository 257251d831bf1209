/*
 * Drives each TalteTraCmd command against TerminalStandIn and checks both directions: the command
 * and parameter bytes that reach the socket, and how a reply becomes a result. Every test starts
 * connected with a fresh TerminalStandIn attached and ends by disconnecting. TerminalStandIn
 * answers every request with the last reply set, so each test sets a reply before the blocking
 * call it serves. The asynchronous tests pump the main looper through waitFor, and the low-level
 * tests give ZFBluetoothManage packets built by dealcmd.
 */
package com.taltetra.command;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltetra.Bluetooth.ZFBluetoothManage;
import com.taltetra.Bluetooth.ZFBluetoothManageCallBack;
import com.taltetra.stub.TerminalStandIn;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every TalteTraCmd job, through a connected socket that the terminal stand-in serves. */
@RunWith(RobolectricTestRunner.class)
public class TalteTraCmdTerminalTest {
    /**
     * Error codes from both callback kinds, in order; tests compare the whole list, so one extra
     * error fails them.
     */
    private final List<Integer> errors = new ArrayList<>();
    private boolean connected;
    private TalteTraCmd cmd;
    private TerminalStandIn terminal;

    private final TalteTraCmdCallback callback = new TalteTraCmdCallback() {
        public void onTalteTraGetErr(int errCode) {
            errors.add(errCode);
        }

        public void onTalteTraConnectBluetoothSuc() {
            connected = true;
        }

        public void onTalteTraGetOperationMessage(String message) {
        }
    };

    /** runs the main looper's callbacks until done holds, for 5 seconds at most */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Fails once 500 rounds, about 5 seconds of sleeping, pass without done becoming true.
        assertTrue(done.getAsBoolean());
    }

    /** asserts the command bytes and parameters of the next request the terminal received */
    private void assertReceived(int... commandAndParameters) throws InterruptedException {
        // A request that never came gives null, and the test then fails with a
        // NullPointerException.
        byte[] request = terminal.takeRequest();
        byte[] expected = new byte[commandAndParameters.length];
        for (int i = 0; i < expected.length; i++) {
            expected[i] = (byte) commandAndParameters[i];
        }
        // Bytes 0 to 8 are the header (55 AA, three zero bytes, type, frame number, two length
        // bytes) and the last three are the checksum and CC 33, so only the command and parameters
        // are compared.
        assertArrayEquals(expected, Arrays.copyOfRange(request, 9, request.length - 3));
    }

    @Before
    public void connect() throws InterruptedException {
        cmd = TalteTraCmd.getInstance("00:11:22:33:44:55");
        cmd.TalteTraConnectBluetooth(callback);
        waitFor(() -> connected);
        // Attached after the connect, because it serves the socket that exists at that moment.
        terminal = TerminalStandIn.attach();
    }

    @After
    public void disconnect() {
        // Closing the socket also stops this test's TerminalStandIn thread, which loops only while
        // the socket is connected.
        cmd.TalteTraDisConnectBluetooth();
    }

    @Test
    public void connectReportsSuccessAndAMalformedAddressFails() throws InterruptedException {
        assertTrue(TalteTraCmd.GetZFBluetoothConnectState());
        // The good connect reported no error, so the list must end up holding exactly this one
        // CONNECT_FAIL.
        TalteTraCmd.getInstance("not an address").TalteTraConnectBluetooth(callback);
        waitFor(() -> !errors.isEmpty());
        assertEquals(Arrays.asList(ZFBluetoothManage.TALTETRA_CMD_OPERAT_ERR_BLUETOOTH_CONNECT_FAIL), errors);
    }

    @Test
    public void disconnectClosesTheSocket() {
        assertTrue(cmd.TalteTraDisConnectBluetooth());
        assertFalse(TalteTraCmd.GetZFBluetoothConnectState());
        assertFalse(new ZFBluetoothManage().GetBluetoothSocket().isConnected());
    }

    @Test
    public void readOrWriteCardCmdSendsTheParametersAndReturnsTheData() throws InterruptedException {
        // Status 00 00, then data 90 00; only the data reaches the output array.
        terminal.reply(TerminalStandIn.OK, 0, 0, 0x90, 0x00);
        byte[] data = new byte[8];
        byte[] length = new byte[2];
        assertEquals(0, cmd.TalteTraReadOrWriteCardCMD(new byte[] { 1, 2, 3 }, data, length));
        // Command 9 0x12, then 0 0 0 3, whose last byte matches the data length, then the three
        // data bytes.
        assertReceived(9, 0x12, 0, 0, 0, 3, 1, 2, 3);
        assertArrayEquals(new byte[] { (byte) 0x90, 0 }, Arrays.copyOf(data, 2));
        assertArrayEquals(new byte[] { 0, 2 }, length);
    }

    @Test
    public void writeKeySendsTheKey() throws InterruptedException {
        terminal.reply(TerminalStandIn.OK, 0, 0);
        byte[] key = new byte[16];
        for (int i = 0; i < key.length; i++) {
            key[i] = (byte) (0xA0 + i);
        }
        assertEquals(0, cmd.ZF_WriteKey(key, 16));
        byte[] request = terminal.takeRequest();
        // Command 9 24, then 0 0 and the key length 16, with the key right after.
        assertArrayEquals(new byte[] { 9, 24, 0, 0, 16 }, Arrays.copyOfRange(request, 9, 14));
        assertArrayEquals(key, Arrays.copyOfRange(request, 14, 30));
        // 12 bytes of header and trailer plus a payload of 2 command, 3 parameter and 16 key
        // bytes: 12 + 21 = 33.
        assertEquals(33, request.length);
    }

    @Test
    public void getDevInfoFillsEachFieldWithItsLength() throws InterruptedException {
        byte[] devid = new byte[8], mac = new byte[8], contractid = new byte[8], name = new byte[8];
        // After status 00 00 come three length-prefixed fields, in the order devid, name, mac.
        terminal.reply(TerminalStandIn.OK, 0, 0, 2, 'I', 'D', 3, 'P', 'O', 'S', 1, 0x5A);
        assertEquals(0, cmd.ZF_GetDevInfo(devid, mac, contractid, name));
        assertReceived(9, 1, 0, 2, 0);
        assertArrayEquals(new byte[] { 2, 'I', 'D' }, Arrays.copyOf(devid, 3));
        assertArrayEquals(new byte[] { 3, 'P', 'O', 'S' }, Arrays.copyOf(name, 4));
        assertArrayEquals(new byte[] { 1, 0x5A }, Arrays.copyOf(mac, 2));

        terminal.reply(TerminalStandIn.OK, 0, 0, 2, 'I', 'D', 3, 'P', 'O', 'S', 6, 0x5A);
        // The mac claims 6 bytes but only one follows, so the parse fails with DATA_ABNORMAL.
        assertEquals(TalteTraCmd.TALTETRA_CMD_OPERAT_ERR_DATA_ABNORMAL, cmd.ZF_GetDevInfo(devid, mac, contractid, name));
        // A null output array gives PARAMETER_ERROR.
        assertEquals(TalteTraCmd.TALTETRA_CMD_OPERAT_ERR_CODE_PARAMETER_ERROR, cmd.ZF_GetDevInfo(devid, null, contractid, name));
    }

    @Test
    public void extAuthDevSendsTheRandomAndReturnsTheCiphertext() throws InterruptedException {
        terminal.reply(TerminalStandIn.OK, 0, 0, 0x11, 0x22, 0x33, 0x44);
        byte[] cryrest = new byte[8];
        byte[] outlen = new byte[2];
        assertEquals(0, cmd.ZF_ExtAuthDev(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, 8, cryrest, outlen));
        // The 8 random bytes follow their length 8; the four data bytes after the status come back
        // with outlen 00 04.
        assertReceived(9, 22, 0, 0, 8, 1, 2, 3, 4, 5, 6, 7, 8);
        assertArrayEquals(new byte[] { 0x11, 0x22, 0x33, 0x44 }, Arrays.copyOf(cryrest, 4));
        assertArrayEquals(new byte[] { 0, 4 }, outlen);
    }

    @Test
    public void intAuthDevSendsTheDataAndItsMac() throws InterruptedException {
        terminal.reply(TerminalStandIn.OK, 0, 0);
        assertEquals(0, cmd.ZF_IntAuthDev(new byte[] { 5, 6 }, 2, new byte[] { 1, 2, 3, 4 }));
        // The length 6 counts the 2 data bytes and the 4 mac bytes, which follow the data.
        assertReceived(9, 23, 0, 0, 6, 5, 6, 1, 2, 3, 4);
    }

    @Test
    public void readOrWriteCardReturnsTheDataAndMaps6982() throws InterruptedException {
        terminal.reply(TerminalStandIn.OK, 0, 0, 0x6F, 0x10);
        byte[] output = new byte[8];
        byte[] outputLength = new byte[2];
        assertEquals(0, cmd.ZF_ReadOrWriteCard(new byte[] { 0x00, (byte) 0xA4 }, 2, output, outputLength));
        // Same command 9 18 (0x12) as TalteTraReadOrWriteCardCMD, but with a first parameter byte
        // of 1 instead of 0.
        assertReceived(9, 18, 1, 0, 0, 2, 0x00, 0xA4);
        assertArrayEquals(new byte[] { 0x6F, 0x10 }, Arrays.copyOf(output, 2));
        assertArrayEquals(new byte[] { 0, 2 }, outputLength);

        terminal.reply(TerminalStandIn.OK, 0x69, 0x82);
        // Status 69 82 comes back as 1101, not as the raw bytes.
        assertEquals(1101, cmd.ZF_ReadOrWriteCard(new byte[] { 0x00, (byte) 0xA4 }, 2, output, outputLength));
    }

    @Test
    public void checkCardStautsReturnsTheStatus() throws InterruptedException {
        terminal.reply(TerminalStandIn.OK, 1, 0);
        assertEquals(1, cmd.ZF_CheckCardStauts());
        assertReceived(9, 20, 1, 0, 0);
    }

    @Test
    public void cardReaderRebootSendsItsCommand() throws InterruptedException {
        terminal.reply(TerminalStandIn.OK, 0, 0);
        assertEquals(0, cmd.ZF_CardReaderReboot());
        assertReceived(9, 16, 1, 0, 0);
    }

    /** a transfer callback that records the replies, and the errors with the others */
    private ZFBluetoothManageCallBack transferCallback(final List<byte[]> replies) {
        return new ZFBluetoothManageCallBack() {
            public void onZFBluetoothConnectSuc() {
            }

            public void onZFBluetoothGetErr(int errCode) {
                errors.add(errCode);
            }

            public void onZFBluetoothDataTransSuc(byte[] data) {
                replies.add(data);
            }
        };
    }

    @Test
    public void blockingTransferSkipsTheAckAndTakesALongFrameWhole() {
        // Command 9 20 with parameters 1 0 0 gives P 5, so the packet is 12 + 5 = 17 bytes.
        byte[] request = cmd.dealcmd(new byte[] { 9, 20 }, new byte[] { 1, 0, 0 }, 0, 3);
        // An ACK packet arrives first in a frame of its own, and the call must pass over it to
        // reach the real reply.
        terminal.acknowledge();
        // 400 zero data bytes make P 402 and the packet 414 bytes, more than one length byte
        // holds, so the frame header carries the high bits.
        terminal.reply(TerminalStandIn.OK, new int[400]);
        byte[] data = new byte[2048];
        byte[] length = new byte[2];
        assertEquals(0, new ZFBluetoothManage().ZFBluetoothDataTrans(request, request.length, data, length));
        // 414 is 0x019E: the whole reply packet, header and trailer included, is returned.
        assertArrayEquals(new byte[] { 1, (byte) 0x9E }, length);
        assertEquals(TerminalStandIn.OK, data[5]);
    }

    @Test
    public void asynchronousTransferDeliversTheReply() throws InterruptedException {
        List<byte[]> replies = new ArrayList<>();
        byte[] request = cmd.dealcmd(new byte[] { 9, 20 }, new byte[] { 1, 0, 0 }, 0, 3);
        terminal.acknowledge();
        terminal.reply(TerminalStandIn.OK, new int[400]);
        // The result arrives only through the callback, run on the main looper by waitFor.
        new ZFBluetoothManage().ZFBluetoothDataTrans(request, 5000, transferCallback(replies));
        waitFor(() -> !replies.isEmpty());
        assertArrayEquals(request, terminal.takeRequest());
        byte[] reply = replies.get(0);
        assertEquals(414, reply.length);
        assertEquals(TerminalStandIn.OK, reply[5]);
        // The command bytes 9 20 are echoed, followed by the first two zero data bytes.
        assertArrayEquals(new byte[] { 9, 20, 0, 0 }, Arrays.copyOfRange(reply, 9, 13));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void asynchronousTransferWithoutAReplyTimesOutAndTheLinkServesOn() throws InterruptedException {
        // No reply is set on this fresh TerminalStandIn, so it takes the request and never answers
        // it.
        byte[] request = cmd.dealcmd(new byte[] { 9, 20 }, new byte[] { 1, 0, 0 }, 0, 3);
        new ZFBluetoothManage().ZFBluetoothDataTrans(request, 200, transferCallback(new ArrayList<byte[]>()));
        // The timeout of 200 runs out within waitFor's 5 seconds, posting TIMEOUT to the main
        // looper.
        waitFor(() -> !errors.isEmpty());
        assertArrayEquals(request, terminal.takeRequest());
        // the timed-out worker reads no more, so the next reply reaches the next command
        terminal.reply(TerminalStandIn.OK, 1, 0);
        assertEquals(1, cmd.ZF_CheckCardStauts());
        // Runs any callback the timed-out worker might still post, so the exact-list check below
        // would catch a second error.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(ZFBluetoothManage.TALTETRA_CMD_OPERAT_ERR_TIMEOUT), errors);
    }

    @Test
    public void aNewAsynchronousTransferReplacesThePendingOne() throws InterruptedException {
        ZFBluetoothManage manage = new ZFBluetoothManage();
        List<byte[]> replies = new ArrayList<>();
        byte[] request = cmd.dealcmd(new byte[] { 9, 20 }, new byte[] { 1, 0, 0 }, 0, 3);
        manage.ZFBluetoothDataTrans(request, 200, transferCallback(replies));
        manage.ZFBluetoothDataTrans(request, 5000, transferCallback(replies));
        // Outlasts the first transfer's 200, so had it not been replaced its TIMEOUT would be
        // posted by now; waitFor idles the looper before the check below, so that callback would
        // run.
        Thread.sleep(400);
        // Only now is a reply set; the two earlier requests were read and left unanswered.
        terminal.reply(TerminalStandIn.OK, 0, 0);
        manage.ZFBluetoothDataTrans(request, 5000, transferCallback(replies));
        waitFor(() -> !replies.isEmpty());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void errorRepliesReturnTheirCode() throws InterruptedException {
        // An ERROR packet whose single data byte, 7, becomes the result.
        terminal.reply(TerminalStandIn.ERROR, 7);
        assertEquals(7, cmd.ZF_CheckCardStauts());

        // a ZF_CheckCardStauts reply whose checksum should be 0x58
        terminal.replyPacket(new byte[] { 0x55, (byte) 0xAA, 0, 0, 0, 0x41, 0, 0, 4, 9, 20, 0, 0, 0x59,
                (byte) 0xCC, 0x33 });
        // The XOR of bytes 2 to 12 is 41 ^ 04 ^ 09 ^ 14 = 58, so the 59 sent fails the check.
        assertEquals(ZFBluetoothManage.TALTETRA_PACKAGE_COMMUNICATION_ERR_CODE_CHECKSUM_ERROR, cmd.ZF_CheckCardStauts());

        // the same reply with 01 for its third byte, which must be 00
        terminal.replyPacket(new byte[] { 0x55, (byte) 0xAA, 1, 0, 0, 0x41, 0, 0, 4, 9, 20, 0, 0, 0x58,
                (byte) 0xCC, 0x33 });
        // Byte 2 now makes the XOR 59 while the packet still holds 58, so expecting
        // CMD_NOT_RECOGNIZE means byte 2 is checked before the checksum.
        assertEquals(ZFBluetoothManage.TALTETRA_PACKAGE_COMMUNICATION_ERR_CODE_CMD_NOT_RECOGNIZE, cmd.ZF_CheckCardStauts());
    }
}
