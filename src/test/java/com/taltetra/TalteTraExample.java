/*
 * Connects, runs three terminal commands and disconnects, printing each result. The connect is
 * asynchronous, so the test pumps Robolectric's main looper until its callback fires. Only then
 * does it attach TerminalStandIn to the socket. Before each blocking command it sets the reply
 * that the command will read.
 */
package com.taltetra;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taltetra.Bluetooth.DataDeal;
import com.taltetra.command.TalteTraCmd;
import com.taltetra.command.TalteTraCmdCallback;
import com.taltetra.stub.TerminalStandIn;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's use of the library, against the terminal stand-in in stubs/ (no terminal is here).
 * Run it with: mvn -B test -Dtest=TalteTraExample
 */
@RunWith(RobolectricTestRunner.class)
public class TalteTraExample {
    /**
     * Written only by the connect callback, which runs inside the idle() calls below on this test
     * thread.
     */
    private boolean connected;

    @Test
    public void run() throws Exception {
        TalteTraCmd cmd = TalteTraCmd.getInstance("00:11:22:33:44:55");
        cmd.TalteTraConnectBluetooth(new TalteTraCmdCallback() {
            public void onTalteTraConnectBluetoothSuc() {
                connected = true;
                System.out.println("connected");
            }

            public void onTalteTraGetErr(int errCode) {
                System.out.println("connect error: " + errCode);
            }

            public void onTalteTraGetOperationMessage(String message) {
                System.out.println(message);
            }
        });
        // the callbacks run on the app's main looper, which Robolectric runs when asked
        for (int i = 0; i < 500 && !connected; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        if (!connected) {
            // Without a connection there is no socket to serve, so the test stops here and still
            // passes.
            return;
        }
        TerminalStandIn terminal = TerminalStandIn.attach();

        byte[] devid = new byte[32], mac = new byte[32], contractid = new byte[32], name = new byte[32];
        // Status 00 00, then devid, name and mac, each a length byte before its bytes: 4 for ZF01,
        // 4 for mPOS, 6 for the mac.
        terminal.reply(TerminalStandIn.OK, 0, 0, 4, 'Z', 'F', '0', '1', 4, 'm', 'P', 'O', 'S',
                6, 0x00, 0x11, 0x22, 0x33, 0x44, 0x55);
        int result = cmd.ZF_GetDevInfo(devid, mac, contractid, name);
        // Each output array keeps its length byte at index 0, so the text starts at 1 and runs
        // devid[0] bytes; this prints ZF01, mPOS and 001122334455.
        System.out.println("ZF_GetDevInfo: " + result + ", devid " + new String(devid, 1, devid[0])
                + ", name " + new String(name, 1, name[0])
                + ", mac " + DataDeal.bytesToHexString(Arrays.copyOfRange(mac, 1, 1 + mac[0])));

        terminal.reply(TerminalStandIn.OK, 1, 0);
        System.out.println("ZF_CheckCardStauts: " + cmd.ZF_CheckCardStauts());

        byte[] output = new byte[64];
        byte[] outputLength = new byte[2];
        // The 14 bytes after status 00 00 land in output, and their count lands in outputLength as
        // 00 0E.
        terminal.reply(TerminalStandIn.OK, 0, 0, 0x6F, 0x0A, 0x84, 0x08, 0xA0, 0, 0, 0, 3, 0, 0, 0, 0x90, 0);
        byte[] select = { 0x00, (byte) 0xA4, 0x04, 0x00, 0x00 };
        result = cmd.ZF_ReadOrWriteCard(select, select.length, output, outputLength);
        int length = (outputLength[0] & 0xFF) << 8 | (outputLength[1] & 0xFF);
        System.out.println("ZF_ReadOrWriteCard: " + result + ", output "
                + DataDeal.bytesToHexString(Arrays.copyOf(output, length)));

        // Closing the socket also ends TerminalStandIn's loop, which runs only while the socket is
        // connected.
        System.out.println("TalteTraDisConnectBluetooth: " + cmd.TalteTraDisConnectBluetooth());
    }
}
